/*
 * Links cameras to input zones in both directions: from a camera, through the toggles in the
 * inputs list, and from a zone, through the camera list in link mode. Each toggle's effect is
 * checked in the zone list the gateway stores for the camera. The failure handlers run on a
 * separate thread to check that their toasts reach the main looper and name the zone. A link the
 * gateway refuses must turn its toggle back off and send no unlink. The zone's linked-cameras view
 * then lists only the cameras actually linked.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoLinkTest extends WithGateway {
    /** The input rows as "label on|off", and each row's link toggle by label. */
    private static List<String> zoneToggles(ListView inputs, List<ToggleButton> toggles) {
        List<String> rows = new ArrayList<>();
        // Cleared and refilled in row order, so that an index into `toggles` selects the same row
        // as the returned text.
        toggles.clear();
        for (int i = 0; i < inputs.getChildCount(); i++) {
            ToggleButton toggle = inputs.getChildAt(i).findViewById(R.id.linkToCamera);
            toggles.add(toggle);
            rows.add(((TextView) inputs.getChildAt(i).findViewById(R.id.inItemName)).getText().toString().trim() + (toggle.isChecked() ? " on" : " off"));
        }
        return rows;
    }

    /** The camera list's rows as "name" or, in link mode, "name on|off". */
    private static List<String> cameraRows(PessVideoActivity cameras, int count) {
        List<String> rows = new ArrayList<>();
        // Waits only for the last expected row to bind, then reads rows 0 through count - 1.
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, count - 1) != null);
        for (int i = 0; i < count; i++) {
            View row = AppDriver.cameraRow(cameras, i);
            ToggleButton toggle = row.findViewById(R.id.link_to_zone);
            rows.add(((TextView) row.findViewById(R.id.camera_name)).getText()
                    + (toggle.getVisibility() == View.VISIBLE ? (toggle.isChecked() ? " on" : " off") : ""));
        }
        return rows;
    }

    @Test
    public void camerasAndZonesAreLinkedBothWaysAndAZoneShowsItsCameras() throws Exception {
        PessMenuActivity menu = AppDriver.videoLogin(port);
        PessVideoActivity cameras = AppDriver.open(menu, R.id.btnVideo, PessVideoActivity.class);
        AppDriver.idleUntil(() -> AppDriver.cameraRow(cameras, 0) != null);

        // Camera 1 to zones: its zones 1 and 2 are on; zone 3 (Hall PIR) is linked, zone 1 unlinked.
        AppDriver.cameraRow(cameras, 0).findViewById(R.id.link_camera_to_zones).performClick();
        ListView inputs = AppDriver.next(cameras, PessInActivity.class).findViewById(R.id.in_list);
        AppDriver.idleUntil(() -> inputs.getChildCount() > 0);
        List<ToggleButton> toggles = new ArrayList<>();
        assertEquals(Arrays.asList("Front door on", "Kitchen window on", "Hall PIR off", "Garage PIR off", "Garden barrier off", "Bedroom window off"),
                zoneToggles(inputs, toggles));
        // Index 2 is Hall PIR, zone 3, so the camera's zones go from [1, 2] to [1, 2, 3]; clicking
        // index 0 then unlinks zone 1 and leaves [2, 3].
        toggles.get(2).performClick();
        AppDriver.idleUntil(() -> gv.state.cameras.get(0).zones.equals(Arrays.asList(1, 2, 3)));
        toggles.get(0).performClick();
        AppDriver.idleUntil(() -> gv.state.cameras.get(0).zones.equals(Arrays.asList(2, 3)));

        // A link or unlink that fails on the gateway connection's thread names its zone.
        PessInAdapter adapter = (PessInAdapter) inputs.getAdapter();
        // The handlers are called directly, off the main thread; their toasts appear only once the
        // main looper is idled below.
        Thread failures = new Thread(() -> {
            new AssociationAddHandler(adapter, null, toggles.get(3), 3).handleIOFailure();
            new AssociationRemoveHandler(adapter, null, toggles.get(1), 1).handleIOFailure();
        });
        failures.start();
        failures.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Each message holds the label of the zone at the toggle's index in the adapter's filtered
        // list.
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.association_to_zone_failed, adapter.m_lstInputsFilter.get(3).cfgLabel)));
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.disassociation_to_zone_failed, adapter.m_lstInputsFilter.get(1).cfgLabel)));

        // Zone 3 to cameras: cameras 1 and 2 are on; camera 5 is linked.
        PessInDetailActivity hall = AppDriver.inputDetail(menu, "Hall PIR");
        shadowOf(Looper.getMainLooper()).idle();
        hall.findViewById(R.id.link_zone_to_cameras).performClick();
        PessVideoActivity links = AppDriver.next(hall, PessVideoActivity.class);
        assertEquals(Arrays.asList("Ingresso on", "Garage on", "Giardino off", "Magazzino off", "Ufficio off"), cameraRows(links, 5));
        // Camera 5, at index 4, already had zone 1, so linking it to zone 3 gives [1, 3].
        AppDriver.cameraRow(links, 4).findViewById(R.id.link_to_zone).performClick();
        AppDriver.idleUntil(() -> gv.state.cameras.get(4).zones.equals(Arrays.asList(1, 3)));

        // A link that the gateway refuses goes back off, and sends no unlink.
        synchronized (gv) {
            // Taking the camera at index 3 out of the gateway's state makes its link fail, while
            // its row stays in the list on screen.
            gv.state.cameras.remove(3);
        }
        ToggleButton magazzino = AppDriver.cameraRow(links, 3).findViewById(R.id.link_to_zone);
        magazzino.performClick();
        AppDriver.idleUntil(() -> ShadowToast.showedToast("Could not link camera Magazzino to the zone"));
        // Lets any follow-up work run, so the checks below would catch an unlink sent after the
        // refusal.
        AppDriver.settle();
        assertFalse(magazzino.isChecked());
        assertFalse(ShadowToast.showedToast("Could not unlink camera Magazzino from the zone"));

        hall.findViewById(R.id.show_cameras_linked).performClick();
        // Magazzino is left out because its link failed, and Ufficio, just linked, is included.
        assertEquals(Arrays.asList("Ingresso", "Garage", "Ufficio"), cameraRows(AppDriver.next(hall, PessVideoActivity.class), 3));
    }
}
