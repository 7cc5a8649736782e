/*
 * Request payload with a username, password and centralId, carrying no session ID, unlike the
 * camera request types.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetGVData extends Data {
    public String username;
    public String password;
    public String centralId;

    public GetGVData(String username, String password, String centralId){
        this.username = username;
        this.password = password;
        this.centralId = centralId;
    }
}
