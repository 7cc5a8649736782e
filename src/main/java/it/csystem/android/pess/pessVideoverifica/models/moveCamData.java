/*
 * Camera request payload with pan, tilt and zoom as doubles, adding no range checks on them.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class moveCamData extends CameraData {
    public double pan;

    public double tilt;

    public double zoom;

    public moveCamData(String sessionId, int cameraId, double pan, double tilt, double zoom) {
        super(sessionId, cameraId);
        this.pan = pan;
        this.tilt = tilt;
        this.zoom = zoom;

    }
}
