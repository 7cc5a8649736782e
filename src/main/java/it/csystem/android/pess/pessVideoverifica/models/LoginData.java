/*
 * Request payload with a gvId and an access code, sent without any session ID.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class LoginData extends Data {
    public String gvId;
    public String accessCode;

    public LoginData(String gvId, String accessCode){
        this.gvId = gvId;
        this.accessCode = accessCode;
    }
}
