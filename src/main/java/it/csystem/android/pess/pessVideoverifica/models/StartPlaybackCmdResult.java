/*
 * Stream start result reused for playback, with checks mapping value 44 to not found and 51 to
 * unsupported; value 2 still means camera offline.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class StartPlaybackCmdResult extends StartStreamCmdResult {

    public StartPlaybackCmdResult(int value, String streamServerUrl, String streamServerAppPort, String token) {
        super(value, streamServerUrl, streamServerAppPort, token);
    }

    public boolean isNotFound(){
        return this.value == 44;
    }

    public boolean isUnsupported(){
        return this.value == 51;
    }
}
