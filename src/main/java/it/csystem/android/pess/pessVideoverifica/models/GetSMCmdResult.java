/*
 * Command result holding an smName and smHost string beside the inherited status code.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetSMCmdResult extends CmdResult {
    public String smName;
    public String smHost;

    public GetSMCmdResult(int value, String smName, String smHost) {
        super(value);
        this.smName = smName;
        this.smHost = smHost;
    }
}
