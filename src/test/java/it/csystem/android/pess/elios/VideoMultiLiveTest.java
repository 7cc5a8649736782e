/*
 * Plays four cameras at once in PessMultiLiveActivity. A preset is written straight into the
 * database and loaded from the menu, and all four players must start. Slot 4 then gets another
 * camera by long press, and the layout is saved under a new name and read back. Robolectric does
 * not run screens started for a result by itself, so choose builds each one from the intent the
 * caller started, taps a row and feeds its result back. The database handler is opened on the same
 * application, so the presets the activity writes can be read directly.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoMultiLiveTest extends WithGateway {
    /** Opens the list that the caller started for a result, taps its row and hands the result back. */
    private static void choose(ActivityController<? extends Activity> caller, int listId, int position) throws Exception {
        Intent request = shadowOf(caller.get()).getNextStartedActivity();
        // The caller is paused while the list runs and resumed after receiveResult, the order in
        // which the framework calls onPause, onActivityResult and onResume.
        caller.pause();
        // The class is taken from the intent's component, so one helper serves both the preset
        // list and the camera list.
        Activity list = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
        RecyclerView rows = list.findViewById(listId);
        // Rows appear only after the list loads; until the wanted position exists,
        // findViewByPosition would return null.
        AppDriver.idleUntil(() -> rows.getChildCount() > position);
        rows.getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(caller.get()).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        caller.resume();
    }

    /**
     * True only when every given player is playing; with no ids, it is true.
     */
    private static boolean playing(Activity multi, int... players) {
        for (int player : players)
            if (!VideoLiveTest.playing(multi.findViewById(player)))
                return false;
        return true;
    }

    @Test
    public void fourCamerasPlayFromALoadedPresetAndASlotCameraChoiceIsSavedAsAPreset() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
        Preset four = new Preset();
        four.name = "Quattro";
        four.profile_name = "Cloud";
        // Camera ids in slot order. After the slot change below, only the fourth entry differs.
        four.cameras_list_id = new int[]{1, 2, 4, 5};
        db.addPreset(four);
        cameras.onOptionsItemSelected(new RoboMenuItem(R.id.action_four_multi));
        ActivityController<PessMultiLiveActivity> multi = Robolectric.buildActivity(PessMultiLiveActivity.class,
                shadowOf(cameras).getNextStartedActivity()).setup();

        multi.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_load_preset));
        // Row 0 is expected to be the Quattro preset stored above.
        choose(multi, R.id.basic_preset_recycler_view, 0);
        AppDriver.idleUntil(() -> playing(multi.get(), R.id.player_1, R.id.player_2, R.id.player_3, R.id.player_4));

        multi.get().findViewById(R.id.slot_4).performLongClick();
        // Row 0 of the camera list is camera 1, which the saved preset records for slot 4.
        choose(multi, R.id.basic_camera_recycler_view, 0);
        AppDriver.idleUntil(() -> playing(multi.get(), R.id.player_4));

        multi.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_save_preset));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Mia");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button queued on the main looper before the database
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{1, 2, 4, 1}, db.getPresetNameAndProfile("Mia", "Cloud").cameras_list_id);
    }
}
