/*
 * Camera command result carrying snapshot data as a String, with value 3 checked by
 * isScreenshotNotFound.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetSnapshotCmdResult extends CameraCmdResult {
    public int cameraId;
    public String data;

    public GetSnapshotCmdResult(int value, int cameraId, String data){
        super(value);
        this.cameraId = cameraId;
        this.data = data;
    }

    public boolean isScreenshotNotFound(){
        return this.value == 3;
    }
}
