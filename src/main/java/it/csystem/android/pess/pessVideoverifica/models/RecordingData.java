/*
 * Request payload naming one recording by ID within a session, outside the CameraData hierarchy.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class RecordingData extends Data {
    public String sessionId;
    public int recordingId;

    public RecordingData(String sessionId, int recordingId) {
        this.sessionId = sessionId;
        this.recordingId = recordingId;
    }
}
