/*
 * Request payload with a gvId, username, password and token, and no session ID, unlike the
 * CameraData requests.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class RegisterToStreamData extends Data {
    public String gvId;
    public String username;
    public String password;
    public String token;

    public RegisterToStreamData(String gvId, String username, String password, String token){
        this.gvId = gvId;
        this.username = username;
        this.password = password;
        this.token = token;
    }
}
