/*
 * Adds public camera, recording, start time and zone fields to those of ParametersModel.
 */
package it.csystem.android.pess.elios.push;

class RecordingParametersModel extends ParametersModel {
    public int cameraId;
    public String cameraName;
    public int recordingId;
    public long startTime;
    public int zone;
}
