/*
 * Request payload naming a calendar day by separate day, month and year ints plus a timezone
 * offset, with optional camera ID and start point.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetRecordingsInDayData extends CameraData {
    public int day;
    public int month;
    public int year;
    public long timezoneOffset;
    public long startPoint;

    /**
     * Both cameraId and startPoint stay 0 with this constructor.
     */
    public GetRecordingsInDayData(String sessionId, int day, int month, int year, long timezoneOffset) {
        super(sessionId);
        this.day = day;
        this.month = month;
        this.year = year;
        this.timezoneOffset = timezoneOffset;
    }

    public GetRecordingsInDayData(String sessionId, int cameraId, int day, int month, int year, long timezoneOffset) {
        super(sessionId, cameraId);
        this.day = day;
        this.month = month;
        this.year = year;
        this.timezoneOffset = timezoneOffset;
    }

    /**
     * Delegates to the six-argument constructor first, then sets startPoint, which the other two
     * constructors leave at 0.
     */
    public GetRecordingsInDayData(String sessionId, int cameraId, long startPoint, int day, int month, int year, long timezoneOffset) {
        this(sessionId, cameraId, day, month, year, timezoneOffset);
        this.startPoint = startPoint;
    }
}
