/*
 * Command result echoing a stream name together with the status code from CmdResult.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class DeleteStreamCmdResult extends CmdResult{
    public String streamName;

    public DeleteStreamCmdResult(int value, String streamName) {
        super(value);
        this.streamName = streamName;
    }
}
