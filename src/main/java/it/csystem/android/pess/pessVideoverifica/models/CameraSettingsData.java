/*
 * Request payload with a camera's name, address, credentials and xaddr, built with or without a
 * camera ID.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class CameraSettingsData extends CameraData {
    public String cameraName;
    public String address;
    public String username;
    public String password;
    public String xaddr;

    /**
     * Without a camera ID, cameraId stays at 0 through the one-argument CameraData constructor.
     */
    public CameraSettingsData(String sessionId, String cameraName, String address, String username, String password, String xaddr) {
        super(sessionId);
        this.cameraName = cameraName;
        this.address = address;
        this.username = username;
        this.password = password;
        this.xaddr = xaddr;
    }

    /**
     * Passes the camera ID up to CameraData; the remaining fields are assigned the same way as in
     * the other constructor.
     */
    public CameraSettingsData(String sessionId, int cameraId, String cameraName, String address, String username, String password, String xaddr) {
        super(sessionId, cameraId);
        this.cameraName = cameraName;
        this.address = address;
        this.username = username;
        this.password = password;
        this.xaddr = xaddr;
    }
}
