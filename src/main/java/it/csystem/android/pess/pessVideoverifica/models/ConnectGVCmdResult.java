/*
 * Command result that adds a cloud URL string to the status code.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class ConnectGVCmdResult extends CmdResult{
    public String gvCloudUrl;

    public ConnectGVCmdResult(int value, String gvCloudUrl) {
        super(value);
        this.gvCloudUrl = gvCloudUrl;
    }
}
