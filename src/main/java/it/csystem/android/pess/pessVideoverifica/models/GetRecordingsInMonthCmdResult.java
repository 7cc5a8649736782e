/*
 * Camera command result listing day numbers that have recordings; the list is stored as given, not
 * copied.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import java.util.List;

public class GetRecordingsInMonthCmdResult extends CameraCmdResult {
    public List<Integer> daysWithRecordings;

    public GetRecordingsInMonthCmdResult(int value, List<Integer> daysWithRecordings){
        super(value);
        this.daysWithRecordings = daysWithRecordings;
    }
}
