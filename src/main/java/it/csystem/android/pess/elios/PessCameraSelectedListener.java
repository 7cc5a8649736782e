/*
 * Callback used by the camera list adapter to report the id of a tapped camera.
 */
package it.csystem.android.pess.elios;

import java.util.EventListener;

public interface PessCameraSelectedListener extends EventListener
{
    public void cameraSelected(int cameraId);
}
