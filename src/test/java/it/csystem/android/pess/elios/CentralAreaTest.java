/*
 * Tests the area screen against the server state held in central, using the port and central
 * fields from WithCentral. The tests act through the screen's toggles and menu items, then wait on
 * the server's areas rather than on the UI, so the test passes only after a write has arrived.
 * Between successive writes they call settle, so each write starts from state the app has re-read.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.CentralStandIn;

public class CentralAreaTest extends WithCentral {
    /**
     * The row index counts laid-out children, which here are all four areas.
     */
    private static ToggleButton ena(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.areaItemButtonEna);
    }

    private static ToggleButton lock(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.areaItemButtonLock);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.areaItemName)).getText().toString().trim());
        return names;
    }

    private static ListView areaList(PessMenuActivity menu) {
        PessAreaActivity areas = AppDriver.open(menu, R.id.button_area, PessAreaActivity.class);
        ListView list = areas.findViewById(R.id.area_list);
        // Requiring row 1's arm toggle to be checked proves that the first state read has been
        // drawn, since in the data the test uses area 1 starts armed.
        AppDriver.runUntil(() -> list.getChildCount() > 1 && ena(list, 1).isChecked());
        return list;
    }

    /**
     * Reads the server's state directly, not the app's copy of it.
     */
    private CentralStandIn.Area area(int id) {
        return central.state.areas.get(id);
    }

    @Test
    public void oneAreaIsArmedDisarmedLockedAndUnlocked() throws Exception {
        ListView list = areaList(AppDriver.centralMenu(port, AppDriver.MASTER_CODE));
        assertEquals(List.of("Ground floor", "Bedrooms", "Garage", "Garden"), names(list));
        assertTrue(lock(list, 3).isChecked());

        ena(list, 0).performClick();
        ena(list, 1).performClick();
        // A single wait checks both taps, one arming area 0 and one disarming area 1.
        AppDriver.runUntil(() -> area(0).armed && !area(1).armed);

        lock(list, 0).performClick();
        AppDriver.runUntil(() -> area(0).locked);
        // Each write carries the app's whole state, so the lock of area 0 must be read back before
        // the next write; otherwise that write could clear it again.
        AppDriver.settle();
        lock(list, 3).performClick();
        AppDriver.runUntil(() -> !area(3).locked);
        // Confirms that unlocking area 3 left the lock on area 0 in place.
        assertTrue(area(0).locked);
    }

    @Test
    public void menuItemsArmAllDisarmAllAndSwitchSurveillance() throws Exception {
        ListView list = areaList(AppDriver.centralMenu(port, AppDriver.MASTER_CODE));
        PessAreaActivity areas = (PessAreaActivity) list.getContext();
        shadowOf(areas).clickMenuItem(R.id.aree_dis);
        AppDriver.runUntil(() -> !area(1).armed);
        // Lets the screen redraw from the disarmed state, so the surveillance write carries area 1
        // as disarmed.
        AppDriver.settle();

        shadowOf(areas).clickMenuItem(R.id.aree_surv_ena_dis);
        AppDriver.runUntil(() -> central.state.surveillance);
        AppDriver.settle();
        assertFalse(ena(list, 0).isEnabled());                        // no arming while surveillance is on
        shadowOf(areas).clickMenuItem(R.id.aree_surv_ena_dis);
        AppDriver.runUntil(() -> !central.state.surveillance);
        AppDriver.settle();

        shadowOf(areas).clickMenuItem(R.id.aree_ena);
        AppDriver.runUntil(() -> area(0).armed && area(1).armed && area(3).armed);
        // Arm-all arms every ready area, which leaves only area 2 unarmed.
        assertFalse(area(2).armed);                                   // not ready
    }

    @Test
    public void anOnlyOnCodeArmsItsAreasButCannotDisarmNorLock() throws Exception {
        // The tests treat this code as one that can arm only, and see just two areas.
        PessMenuActivity menu = AppDriver.centralMenu(port, "015678");
        // Waits on the app's own copy of the state, because the refusal below must happen after
        // the structure has been read.
        AppDriver.runUntil(() -> VarStorage.profileList.getCurrentProfile().getCenState().getArea(1).enaFlg);
        menu.findViewById(R.id.button_area).performLongClick();       // disarm all: refused
        assertEquals(menu.getString(R.string.errOperazione), ShadowToast.getTextOfLatestToast());
        ListView list = areaList(menu);
        // This code shows only the first two areas.
        assertEquals(List.of("Ground floor", "Bedrooms"), names(list));
        assertFalse(lock(list, 0).isEnabled());

        ena(list, 1).performClick();
        // Area 1 is already armed, so the tap asks for a disarm; the toggle stays checked because
        // that disarm is refused.
        assertTrue(ena(list, 1).isChecked());
        ena(list, 0).performClick();
        AppDriver.runUntil(() -> area(0).armed);
        // Arming area 0 writes the whole state and still leaves area 1 armed at the server.
        assertTrue(area(1).armed);

        PessAreaActivity areas = (PessAreaActivity) list.getContext();
        shadowOf(areas).clickMenuItem(R.id.aree_dis);
        CenState cen = VarStorage.profileList.getCurrentProfile().getCenState();
        // Disarm-all from the menu is refused, so both areas stay armed in the app's state.
        assertTrue(cen.getArea(0).enaFlg && cen.getArea(1).enaFlg);
    }
}
