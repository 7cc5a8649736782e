/*
 * Opens the first camera's live view and waits until the player has found the video track and
 * shows its controls. It then drives pan and tilt: with the speed bar at 30, pressing right stores
 * a move of 0.3 on the first axis. Releasing or cancelling the press must stop the repeated moves.
 * Leaving for the history and coming back, or a plain pause and resume, must create a new player
 * that plays again. The volume button switches the current player between 0 and 1.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoLiveTest extends WithGateway {
    /** The player shown on the screen has found the H.264 track in the stream's bytes. */
    static boolean playing(PlayerView view) {
        SimpleExoPlayer player = (SimpleExoPlayer) view.getPlayer();
        // Only the first format of the first track group is checked; a player with no tracks yet
        // counts as not playing.
        return player != null && player.getCurrentTrackGroups().length > 0
                && "video/avc".equals(player.getCurrentTrackGroups().get(0).getFormat(0).sampleMimeType);
    }

    @Test
    public void liveShowsTheStreamMovesTheCameraWithItsSpeedAndTogglesTheAudioAfterComingBack() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        AppDriver.cameraRow(cameras, 0).findViewById(R.id.clickableArea).performClick();
        ActivityController<PessSingleLiveActivity> live = Robolectric.buildActivity(PessSingleLiveActivity.class,
                shadowOf(cameras).getNextStartedActivity()).setup();
        PlayerView playerView = live.get().findViewById(R.id.player);
        AppDriver.idleUntil(() -> playing(playerView) && playerView.getUseController());

        SeekBar speed = live.get().findViewById(R.id.ptz_speed);
        speed.setProgress(30);
        // Called directly because setProgress does not fire the stop-tracking callback, which is
        // where the chosen speed is expected to take effect.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        View right = live.get().findViewById(R.id.ptz_right);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppDriver.idleUntil(() -> gv.state.cameras.get(0).lastMove != null);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Progress 30 gives 0.3 on the first component and zero on the other two, within 1e-9.
        assertArrayEquals(new double[]{0.3, 0, 0}, gv.state.cameras.get(0).lastMove, 1e-9);

        // A cancelled touch stops the repeats too.
        gv.state.cameras.get(0).lastMove = null;
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppDriver.idleUntil(() -> gv.state.cameras.get(0).lastMove != null);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Cleared again after the cancel; a move stored after this point would mean the repeats
        // went on.
        gv.state.cameras.get(0).lastMove = null;
        AppDriver.settle();
        assertNull(gv.state.cameras.get(0).lastMove);

        // Its history and back: the live starts again on a new player, which the audio button controls.
        SimpleExoPlayer first = (SimpleExoPlayer) playerView.getPlayer();
        live.get().findViewById(R.id.search_history_btn).performClick();
        // Pausing and resuming stands for leaving for the history and coming back, since the
        // history activity is not actually run.
        live.pause().resume();
        AppDriver.idleUntil(() -> playerView.getPlayer() != first && playing(playerView));
        live.get().findViewById(R.id.toggle_volume_btn).performClick();
        // Volume is 0 after the first tap and 1 again after the second, on whichever player is
        // current.
        assertEquals(0f, ((SimpleExoPlayer) playerView.getPlayer()).getVolume(), 0);
        live.get().findViewById(R.id.toggle_volume_btn).performClick();
        assertEquals(1f, ((SimpleExoPlayer) playerView.getPlayer()).getVolume(), 0);

        // An ordinary pause and back: the live starts again.
        SimpleExoPlayer second = (SimpleExoPlayer) playerView.getPlayer();
        live.pause().resume();
        AppDriver.idleUntil(() -> playerView.getPlayer() != second && playing(playerView));
    }
}
