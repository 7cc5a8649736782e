/*
 * Command result with a gvId, cloud URL and cloud port, the port kept as a string.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetGVCmdResult extends CmdResult{
    public String gvId;
    public String gvCloudUrl;
    public String gvCloudPort;

    public GetGVCmdResult(int value, String gvId, String gvCloudUrl, String gvCloudPort){
        super(value);
        this.gvId = gvId;
        this.gvCloudUrl = gvCloudUrl;
        this.gvCloudPort = gvCloudPort;
    }

    /**
     * Counts as OK only when the status is 200 and both gvId and gvCloudUrl are non-null;
     * gvCloudPort is not checked.
     */
    @Override
    public boolean isOk(){
        return super.isOk() && gvId != null && gvCloudUrl != null;
    }
}
