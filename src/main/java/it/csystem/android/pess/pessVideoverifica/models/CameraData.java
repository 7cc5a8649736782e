/*
 * Base request payload carrying a session ID and, optionally, a camera ID.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class CameraData extends Data {
    public String sessionId;
    public int cameraId;

    /**
     * Leaves cameraId at the int default 0 for requests that name no camera.
     */
    public CameraData(String sessionId){
        this.sessionId = sessionId;
    }

    public CameraData(String sessionId, int cameraId){
        this.sessionId = sessionId;
        this.cameraId = cameraId;
    }
}
