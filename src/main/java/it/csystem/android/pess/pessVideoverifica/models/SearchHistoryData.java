/*
 * Camera request payload that adds a zone and a start and end time as java.util.Date objects.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import java.util.Date;

public class SearchHistoryData extends CameraData {
    public int zone;
    public Date startTime;
    public Date endTime;

    public SearchHistoryData(String sessionId, int cameraId, int zone, Date startTime, Date endTime) {
        super(sessionId, cameraId);
        this.zone = zone;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
