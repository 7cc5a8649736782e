/*
 * Opens the second camera's settings and checks that the form shows its stored name, address and
 * user, and that the button offers to save. It then renames the camera, changes its credentials,
 * and checks that the gateway kept the id, address and device-service URL while updating the rest.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoCameraEditTest extends WithGateway {
    @Test
    public void aCameraIsEditedFromItsSettings() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 1) != null);
        AppDriver.cameraRow(cameras, 1).findViewById(R.id.camera_settings).performClick();
        PessCameraEditActivity form = AppDriver.next(cameras, PessCameraEditActivity.class);
        // Each field's text is followed by a space, so the expected string ends with a space after
        // the button label.
        String shown = "";
        for (int field : new int[]{R.id.camera_name, R.id.camera_ip, R.id.camera_username, R.id.camera_edit_commit_button})
            shown += VideoCameraAddTest.text(form.findViewById(field)) + " ";
        assertEquals("Garage 192.168.1.22 admin Save camera ", shown);
        ((EditText) form.findViewById(R.id.camera_name)).setText("Garage nord");
        assertEquals("Camera updated", VideoCameraAddTest.commit(form, "operator", "nord22"));
        assertEquals("2 Garage nord 192.168.1.22 http://192.168.1.22:8080/onvif/device_service operator nord22",
                VideoCameraAddTest.stored(gv.state.cameras.get(1)));
    }
}
