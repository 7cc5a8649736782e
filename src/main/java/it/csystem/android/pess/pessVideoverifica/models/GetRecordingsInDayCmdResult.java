/*
 * Camera command result with a list of Interval entries, an isCompleted flag and a long endPoint;
 * the offline check for value 2 is inherited.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import java.util.List;

public class GetRecordingsInDayCmdResult extends CameraCmdResult {
    public List<Interval> recordings;
    public boolean isCompleted;
    public long endPoint;

    public GetRecordingsInDayCmdResult(int value, List<Interval> recordings, boolean isCompleted, long endPoint) {
        super(value);
        this.recordings = recordings;
        this.isCompleted = isCompleted;
        this.endPoint = endPoint;
    }
}
