/*
 * Checks how the camera list treats a camera that is offline. Row 2 is offline from the start. Row
 * 1 turns offline when the gateway's state marks it so, and the app learns this only from a later
 * snapshot poll. Both rows must then read Offline, hide the live button and answer a tap with a
 * toast instead of starting an activity.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoOfflineCameraTest extends WithGateway {
    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.cameraStatus)).getText().toString();
    }

    /** The row shows the camera offline, and a tap gives the message instead of opening the live. */
    private static void assertOffline(PessVideoActivity cameras, View row) {
        assertEquals("Offline", status(row));
        assertEquals(View.GONE, row.findViewById(R.id.camera_play_live).getVisibility());
        row.findViewById(R.id.clickableArea).performClick();
        assertEquals("The camera is offline", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cameras).getNextStartedActivity());
    }

    @Test
    public void anOfflineCameraAndACameraTheGatewayLosesGiveTheOfflineMessage() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        // Waiting for row 1's snapshot bitmap, as well as for row 2, makes sure a first poll has
        // come back before the state is changed.
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 2) != null
                && ((ImageView) AppDriver.cameraRow(cameras, 1).findViewById(R.id.camera_snapshot)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) AppDriver.cameraRow(cameras, 1).findViewById(R.id.camera_snapshot)).getDrawable()).getBitmap() != null);
        // Row 2 is offline in the gateway's initial state.
        assertOffline(cameras, AppDriver.cameraRow(cameras, 2));

        // The gateway no longer reaches the garage camera: its next snapshot poll answers "offline".
        assertEquals("Online", status(AppDriver.cameraRow(cameras, 1)));
        gv.state.cameras.get(1).online = false;
        AppDriver.runUntil(() -> "Offline".equals(status(AppDriver.cameraRow(cameras, 1))));
        assertOffline(cameras, AppDriver.cameraRow(cameras, 1));
    }
}
