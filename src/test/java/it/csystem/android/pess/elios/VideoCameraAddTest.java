/*
 * Drives the camera screen to add one camera by hand and one picked from discovery, checking the
 * outcome toast and the record the gateway then holds for each. `commit` notes the toast count
 * before tapping, so its wait ends only on a toast the tap produced. `stored` flattens a stored
 * camera into one space-separated line, so a single assertion covers every field. The hand-added
 * camera is stored with no device-service address, while the discovered one gets one built from
 * its address.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.GvStandIn;

@Config(qualifiers = "w360dp-h2000dp")
public class VideoCameraAddTest extends WithGateway {
    /**
     * Casts without a check, so it must only be given TextViews or their subclasses, such as
     * EditText.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Fills the form's credentials, taps its button and waits for the toast that tells the outcome. */
    static String commit(PessCameraEditActivity form, String username, String password) {
        // Taken before the click so the wait below ends only on a new toast; reading the latest
        // toast alone could return one left by an earlier step.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) form.findViewById(R.id.camera_username)).setText(username);
        ((EditText) form.findViewById(R.id.camera_password)).setText(password);
        form.findViewById(R.id.camera_edit_commit_button).performClick();
        AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    static String stored(GvStandIn.Camera camera) {
        // Unset fields print as "null", which is how the expected strings show that a field was
        // never filled.
        return camera.cameraId + " " + camera.cameraName + " " + camera.address + " " + camera.xaddr + " " + camera.username + " " + camera.password;
    }

    @Test
    public void aCameraIsAddedByHandAndFromDiscovery() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        cameras.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        PessCameraEditActivity form = AppDriver.next(cameras, PessCameraEditActivity.class);
        ((EditText) form.findViewById(R.id.camera_name)).setText("Cortile");
        ((EditText) form.findViewById(R.id.camera_ip)).setText("192.168.1.40");
        assertEquals("Camera added", commit(form, "admin", "cortile40"));
        // Index 5 is where the new record is expected: appended after the cameras already held,
        // with the next id, 6, and a null device-service address.
        assertEquals("6 Cortile 192.168.1.40 null admin cortile40", stored(gv.state.cameras.get(5)));

        cameras.onOptionsItemSelected(new RoboMenuItem(R.id.action_discovery));
        PessCamerasDiscoveryActivity discovery = AppDriver.next(cameras, PessCamerasDiscoveryActivity.class);
        // The recycler view may not exist yet and its rows bind later, so both checks sit inside
        // the wait; exactly two found devices are expected.
        AppDriver.idleUntil(() -> discovery.findViewById(R.id.discovery_recycler_view) != null
                && ((RecyclerView) discovery.findViewById(R.id.discovery_recycler_view)).getChildCount() == 2);
        View found = ((RecyclerView) discovery.findViewById(R.id.discovery_recycler_view)).getChildAt(1);
        assertEquals("Speed Dome 2MP 192.168.1.32", text(found.findViewById(R.id.camera_model)) + " " + text(found.findViewById(R.id.camera_ip)));
        ((RecyclerView) discovery.findViewById(R.id.discovery_recycler_view)).getChildAt(0).performClick();
        // Tapping the first found device opens the form already filled with that device's model as
        // the name and its address.
        form = AppDriver.next(discovery, PessCameraEditActivity.class);
        assertEquals("Turret 4MP 192.168.1.31", text(form.findViewById(R.id.camera_name)) + " " + text(form.findViewById(R.id.camera_ip)));
        assertEquals("Camera added", commit(form, "admin", "turret31"));
        // Unlike the hand-added camera, the discovered one is stored with a device-service URL
        // built from its address and port 80.
        assertEquals("7 Turret 4MP 192.168.1.31 http://192.168.1.31:80/onvif/device_service admin turret31", stored(gv.state.cameras.get(6)));
    }
}
