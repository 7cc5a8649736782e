/*
 * Camera command result giving a stream server URL, its app port as a string and a token;
 * StartPlaybackCmdResult extends it.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class StartStreamCmdResult extends CameraCmdResult {
    public String streamServerUrl;
    public String streamServerAppPort;
    public String token;

    public StartStreamCmdResult(int value, String streamServerUrl, String streamServerAppPort, String token) {
        super(value);
        this.streamServerUrl = streamServerUrl;
        this.streamServerAppPort = streamServerAppPort;
        this.token = token;
    }
}
