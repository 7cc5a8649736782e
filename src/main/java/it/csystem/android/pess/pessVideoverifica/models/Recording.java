/*
 * Describes one recording with its camera, zone, file path and three long timestamps for start,
 * end and event.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class Recording {
    public int recordingId;
    public int cameraId;
    public String cameraName;
    public String filePath;
    public int zone;
    public long startTime;
    public long endTime;
    public long eventTime;
    public String eventMsg;

    /**
     * Parameter order differs from field order: filePath comes last, after eventMsg, so callers
     * must match this signature rather than the field list.
     */
    public Recording(int recordingId, int cameraId, String cameraName, int zone, long startTime, long endTime, long eventTime, String eventMsg, String filePath) {
        this.recordingId = recordingId;
        this.cameraId = cameraId;
        this.cameraName = cameraName;
        this.zone = zone;
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventTime = eventTime;
        this.eventMsg = eventMsg;
        this.filePath = filePath;
    }
}
