/*
 * Camera request payload giving a start time as a long and a recording ID.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class StartPlaybackData extends CameraData {
    public long startTime;
    public int recordingId;

    public StartPlaybackData(String sessionId, int cameraId, long startTime, int recordingId) {
        super(sessionId, cameraId);
        this.startTime = startTime;
        this.recordingId = recordingId;
    }
}
