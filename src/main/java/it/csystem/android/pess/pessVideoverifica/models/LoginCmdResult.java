/*
 * Command result returning a session ID string alongside the status code.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class LoginCmdResult extends CmdResult {
    public String sessionId;

    public LoginCmdResult(int value, String sessionId){
        super(value);
        this.sessionId = sessionId;
    }
}
