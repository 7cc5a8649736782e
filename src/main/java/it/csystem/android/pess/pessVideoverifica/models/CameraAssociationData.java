/*
 * Request payload extending CameraData with a zone number, pairing a session's camera with that
 * zone.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class CameraAssociationData extends CameraData {
    public int zone;

    public CameraAssociationData(String sessionId, int cameraId, int zone){
        super(sessionId, cameraId);
        this.zone = zone;
    }
}
