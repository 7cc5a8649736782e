/*
 * Request payload carrying a username, password and gvId, with no session ID unlike the CameraData
 * family.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class ConnectGVData extends Data {
    public String username;
    public String password;
    public String gvId;

    public ConnectGVData(String username, String password, String gvId){
        this.username = username;
        this.password = password;
        this.gvId = gvId;
    }
}
