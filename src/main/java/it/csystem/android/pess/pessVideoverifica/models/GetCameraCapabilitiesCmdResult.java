/*
 * Camera command result that adds three capability flags, for PTZ, audio input and recording, and
 * inherits the offline check for value 2.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetCameraCapabilitiesCmdResult extends CameraCmdResult {
    public boolean ptz;
    public boolean audioInput;
    public boolean recording;

    public GetCameraCapabilitiesCmdResult(int value, boolean ptz, boolean audioInput, boolean recording) {
        super(value);
        this.ptz = ptz;
        this.audioInput = audioInput;
        this.recording = recording;
    }
}
