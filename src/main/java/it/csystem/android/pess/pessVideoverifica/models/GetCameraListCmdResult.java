/*
 * Command result listing cameras, with checks that map value 81 to no cameras and 82 to no new
 * cameras.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import java.util.List;

public class GetCameraListCmdResult extends CmdResult {
    public List<Camera> cameras;

    public GetCameraListCmdResult(int value, List<Camera> cameras) {
        super(value);
        this.cameras = cameras;
    }

    public boolean hasNoCameras(){
        return this.value == 81;
    }

    public boolean hasNoNewCameras(){
        return this.value == 82;
    }
}
