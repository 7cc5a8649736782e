/*
 * Opens recordings from the history of camera 0. The first tap must play. Then each change to the
 * gateway's state must show its own message on the playback screen. The changes build on each
 * other: the last case has recording off and the camera offline together, and it expects the
 * offline message.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;


@Config(qualifiers = "w360dp-h2000dp")
public class VideoPlaybackTest extends WithGateway {
    /**
     * Each call taps a row and takes the playback screen that the history has just started.
     */
    private static PessPlaybackActivity play(PessHistoryActivity history, int row) {
        ((RecyclerView) history.findViewById(R.id.history_recycler_view)).getChildAt(row).performClick();
        return AppDriver.next(history, PessPlaybackActivity.class);
    }

    private static String message(PessPlaybackActivity playback) {
        // The error view exists only once the refusal has been handled, so the test waits for it
        // before reading.
        AppDriver.idleUntil(() -> playback.findViewById(R.id.error_msg) != null);
        return ((TextView) playback.findViewById(R.id.error_msg)).getText().toString();
    }

    @Test
    public void aRecordingPlaysFromTheHistoryAndTheGatewaysRefusalsGiveTheirMessages() throws Exception {
        PessVideoActivity cameras = AppDriver.openCameras(port);
        AppDriver.cameraRow(cameras, 0).findViewById(R.id.view_history).performClick();
        PessHistoryActivity history = AppDriver.next(cameras, PessHistoryActivity.class);
        VideoHistoryTest.rows(history, 3);
        PessPlaybackActivity playback = play(history, 1);
        AppDriver.idleUntil(() -> VideoLiveTest.playing(playback.findViewById(R.id.player)));

        // Recording 101 is expected behind history row 2, so a tap on that row must now be
        // refused.
        gv.state.recordings.removeIf(recording -> recording.recordingId == 101);
        assertEquals("Recording not available", message(play(history, 2)));
        gv.state.cameras.get(0).recording = false;
        assertEquals("This camera does not support playback", message(play(history, 1)));
        gv.state.cameras.get(0).online = false;
        assertEquals("The camera is offline", message(play(history, 1)));
    }
}
