/*
 * Request payload naming a month and year, with or without a camera ID.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetRecordingsInMonthData extends CameraData {
    public int month;
    public int year;

    /**
     * Without a camera ID, cameraId keeps the int default 0 from the one-argument CameraData
     * constructor.
     */
    public GetRecordingsInMonthData(String sessionId, int month, int year){
        super(sessionId);
        this.month = month;
        this.year = year;
    }

    public GetRecordingsInMonthData(String sessionId, int cameraId, int month, int year){
        super(sessionId, cameraId);
        this.month = month;
        this.year = year;
    }
}
