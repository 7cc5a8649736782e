/*
 * Command result returning a stream name and token alongside the status code, both stored exactly
 * as passed.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class CreateStreamCmdResult extends CmdResult {
    public String streamName;
    public String token;

    public CreateStreamCmdResult(int value, String streamName, String token){
        super(value);
        this.streamName = streamName;
        this.token = token;
    }
}
