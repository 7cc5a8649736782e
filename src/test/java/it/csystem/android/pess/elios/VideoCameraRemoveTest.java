/*
 * Removes cameras through each row's remove button and its confirmation dialog, first with the
 * gateway refusing and then accepting. Taking the first camera out of the gateway's state before
 * the tap makes that removal fail. The camera is put back at the same index afterwards, so later
 * indices and ids stay as the assertions expect. After the second row's camera is removed, the
 * test checks the stored ids, scrolls through every row to read its name, and checks that
 * snapshots are cached under the ids of the cameras the rows now show.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GvStandIn;

/** On this short screen the rows after the second are bound only when scrolled into view. */
@Config(qualifiers = "w360dp-h640dp")
public class VideoCameraRemoveTest extends WithGateway {
    /** Taps the row's remove button, confirms, and waits for the toast. */
    private static void remove(PessVideoActivity cameras, int row, String toast) {
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, row) != null);
        AppDriver.cameraRow(cameras, row).findViewById(R.id.remove_camera).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the confirmed removal is under way before the
        // wait for its toast.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits on the toast's exact text rather than on a count, so the refusal toast cannot end
        // the later wait for "Camera removed".
        AppDriver.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRemovedCameraLeavesTheGatewayAndTheList() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        // A removal that the gateway refuses keeps the row and its remove button.
        GvStandIn.Camera ingresso;
        // Both changes to the shared state are made while holding gv's lock, so other code that
        // takes the same lock does not see them halfway.
        synchronized (gv) {
            ingresso = gv.state.cameras.remove(0);
        }
        remove(cameras, 0, "The camera could not be removed");
        synchronized (gv) {
            gv.state.cameras.add(0, ingresso);
        }
        View row = AppDriver.cameraRow(cameras, 0);
        // After the refusal, the row shows its remove button again and hides the removal spinner.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE),
                Arrays.asList(row.findViewById(R.id.remove_camera).getVisibility(), row.findViewById(R.id.spinner_remove_camera).getVisibility()));

        remove(cameras, 1, "Camera removed");

        List<Integer> stored = new ArrayList<>();
        for (GvStandIn.Camera camera : gv.state.cameras)
            stored.add(camera.cameraId);
        // Id 2, the camera in the second row, is gone; the remaining cameras keep their ids and
        // their order.
        assertEquals(Arrays.asList(1, 3, 4, 5), stored);
        RecyclerView list = cameras.findViewById(R.id.camera_recycler_view);
        List<String> shown = new ArrayList<>();
        AppDriver.idleUntil(() -> {
            shown.clear();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Scrolling each position into view and idling makes the list bind rows that this
                // short screen leaves unbound. A row still unbound reads as null, and the whole
                // pass is repeated.
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                shown.add(AppDriver.cameraRow(cameras, i) == null ? null
                        : ((TextView) AppDriver.cameraRow(cameras, i).findViewById(R.id.camera_name)).getText().toString());
            }
            return !shown.contains(null);
        });
        assertEquals(Arrays.asList("Ingresso", "Giardino", "Magazzino", "Ufficio"), shown);
        // Ufficio, first bound after the removal, caches its snapshot under its own name and not
        // under Magazzino's, which has none.
        FileCache cache = new FileCache(cameras);
        String gvId = gv.state.gateway.gvId;
        // Cache keys are the gateway id followed by the camera id, so Ufficio's key is gvId + 5.
        // Waiting for either key keeps the check from running before any snapshot was cached.
        AppDriver.idleUntil(() -> cache.Exists(gvId + 4) || cache.Exists(gvId + 5));
        assertEquals(Arrays.asList(false, true), Arrays.asList(cache.Exists(gvId + 4), cache.Exists(gvId + 5)));
    }
}
