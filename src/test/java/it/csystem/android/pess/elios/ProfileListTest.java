/*
 * Checks what the profile screen shows and keeps: rows built from stored profiles, removal of a
 * cloud profile together with its presets, the black and white layouts chosen from the options
 * menu, and the news dialog that returns on each start until the user confirms it. Rows and
 * colours are read straight from the views, and most checks are repeated on a restarted screen to
 * show the state came from storage.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    @Test
    public void storedProfilesAreListedAtStartAndAfterARestart() throws Exception {
        AppDriver.addDirectProfile("Home", 5000);
        AppDriver.addCloudProfile("Cloud", 6000);
        ActivityController<PessProfileActivity> screen = AppDriver.profiles();
        // The direct row lists WAN and LAN addresses; the cloud row only its server, localhost
        // here because no host was set.
        List<String> rows = List.of("Home | WAN: 127.0.0.1:5000 - LAN: 127.0.0.1:5000", "Cloud | CLOUD: localhost:6000");
        assertEquals(rows, AppDriver.rows(screen.get()));
        assertEquals(rows, AppDriver.rows(AppDriver.restart(screen).get()));
    }

    @Test
    public void deletingACloudProfileDropsItsRowPresetsAndServer() throws Exception {
        AppDriver.addDirectProfile("Home", 5000);
        AppDriver.addCloudProfile("Cloud", 6000).setCloudServerHost("cloud.example.com");
        // Saved before the screen starts so it loads both profiles; the preset is tied to the
        // profile deleted below.
        VarStorage.save(RuntimeEnvironment.getApplication());
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
        Preset preset = new Preset();
        preset.name = "Garden";
        preset.profile_name = "Cloud";
        db.addPreset(preset);
        ActivityController<PessProfileActivity> screen = AppDriver.profiles();

        // Position 1 is Cloud, and menu item 1 deletes it, as the toast below confirms.
        AppDriver.contextMenu(screen.get(), 1, 1);

        assertEquals("Profile deleted", ShadowToast.getTextOfLatestToast());
        List<String> rows = List.of("Home | WAN: 127.0.0.1:5000 - LAN: 127.0.0.1:5000");
        assertEquals(rows, AppDriver.rows(screen.get()));
        assertTrue(db.allProfilePreset("Cloud").isEmpty());
        // The deleted profile's server host is queued in removedServerList.
        assertEquals("cloud.example.com", VarStorage.removedServerList.getItem(0));
        assertEquals(rows, AppDriver.rows(AppDriver.restart(screen).get()));
    }

    @Test
    public void theMenuSwitchesBetweenTheBlackAndTheWhiteLayout() throws Exception {
        AppDriver.addDirectProfile("Home", 5000);
        PessProfileActivity white = AppDriver.profiles().get();
        // White is the layout before any choice is made.
        assertEquals(0xFFFFFFFF, background(white));

        PessProfileActivity black = switchLayout(white, R.id.action_layout_black);
        assertEquals(0xFF000000, background(black));
        assertEquals(1, AppDriver.rows(black).size());
        // The row's own background, two levels above its name view, follows the layout too.
        assertEquals(0xFF000000, ((ColorDrawable) ((View) black.findViewById(R.id.profileItemName).getParent().getParent()).getBackground()).getColor());
        // The chosen layout shows as checked in the options menu.
        assertTrue(shadowOf(black).getOptionsMenu().findItem(R.id.action_layout_black).isChecked());

        assertEquals(0xFFFFFFFF, background(switchLayout(black, R.id.action_layout_white)));
    }

    @Test
    public void theNewsAreShownOnceUntilClosed() throws Exception {
        ActivityController<PessProfileActivity> screen = AppDriver.profiles();
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(news instanceof PessNewsDialog && news.isShowing());
        assertEquals(screen.get().getString(R.string.news_text), shadowOf(news).getMessage());
        screen = AppDriver.restart(screen);
        // Not yet confirmed, so the restarted screen shows the news again: one dialog per start.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PessNewsDialog).count());

        news = (AlertDialog) ShadowDialog.getLatestDialog();
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's queued work finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(news.isShowing());
        AppDriver.restart(screen);
        // The count stays at 2: once confirmed, the news is not shown on later starts.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PessNewsDialog).count());
    }

    /** Picks a layout in the menu and builds the screen that the activity restarts into, as a new process would. */
    private static PessProfileActivity switchLayout(PessProfileActivity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        // Picking a layout finishes this activity and starts its replacement.
        assertTrue(screen.isFinishing());
        // Reset so the new activity reads the chosen layout again instead of reusing this static
        // value.
        VarStorage.configLayoudId = -1;
        return Robolectric.buildActivity(PessProfileActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static int background(PessProfileActivity screen) {
        // The colour comes from the list's parent view, which carries the layout's background.
        return ((ColorDrawable) ((View) screen.findViewById(R.id.profile_list).getParent()).getBackground()).getColor();
    }
}
