/*
 * Pairs a start time with an end time as public, mutable fields, with no check that start comes
 * before end.
 */
package it.csystem.android.pess.pessVideoverifica.models;

/**
 * A recorded interval of a day, in the same time units as Recording.
 */
public class Interval {
    public long startTime;
    public long endTime;

    public Interval(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
