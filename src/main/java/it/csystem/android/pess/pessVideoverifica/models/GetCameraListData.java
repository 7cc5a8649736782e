/*
 * Request payload holding only a session ID, without extending CameraData.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GetCameraListData extends Data {
    public String sessionId;

    public GetCameraListData(String sessionId){
        this.sessionId = sessionId;
    }
}
