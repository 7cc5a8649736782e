/*
 * Follows a push message from PessFcmListenerService to playback. The message becomes a
 * notification on the service's channel, and its tap opens the profile screen, where logging in
 * with a cloud profile leads to PessPlaybackActivity carrying the message's camera, recording and
 * start time. The login talks to the central and gateway started inside the test, and the test
 * holds the gateway manager's lock so that its answer arrives only after the profile screen is
 * paused.
 */
package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import it.csystem.android.pess.elios.push.PessFcmListenerService;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;
import standin.CentralStandIn;
import standin.GvStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Both are started inside the test, so they stay null if it fails earlier; stop() checks for
     * that.
     */
    private CentralStandIn central;
    private GvStandIn gv;

    @After
    public void stop() {
        // Drops the TcpWorker singleton's connection so the next test starts without it.
        TcpWorker.getInstance().disconnect();
        if (central != null)
            central.stop();
        if (gv != null)
            gv.stop();
    }

    @Test
    public void recordingNotificationShowsOnTheChannelAndItsTapPlaysTheRecordingAfterTheLogin() throws Exception {
        PessFcmListenerService fcm = Robolectric.buildService(PessFcmListenerService.class).create().get();
        // The message field is split on '#' into the title and text checked below; the JSON
        // parameters reappear as the playback extras.
        fcm.onMessageReceived(new RemoteMessage.Builder("server").addData("message", "Alarm#Zone 3#Garden").addData("eventCode", "CC01")
                .addData("centralId", "CENTRAL0001").addData("parameters", "{\"cameraId\":2,\"startTime\":1700000000,\"recordingId\":7}").build());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The channel must really exist in the NotificationManager, not just be named on the
        // notification.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals(PessFcmListenerService.CHANNEL_ID, shown.getChannelId());
        assertEquals("Alarm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zone 3 - Garden - ", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap: the profile screen, where the user logs in with the cloud profile
        central = AppDriver.central();
        gv = AppDriver.gateway();
        AppDriver.addCloudProfile("Cloud", central.start(0));
        AppDriver.installProviders();
        // The activity starts from the intent saved in the notification's PendingIntent, as a tap
        // would deliver it.
        ActivityController<PessProfileActivity> screen = Robolectric.buildActivity(PessProfileActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        PessProfileActivity profiles = screen.get();
        shadowOf((ListView) profiles.findViewById(R.id.profile_list)).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(AppDriver.MASTER_CODE);
        // The gateway's manager, made here as the login makes it, so that its lock holds the
        // gateway's login answer while another screen covers this one (the app only started).
        GVCommandsManager gateway = (GVCommandsManager) CommandsManagerFactory.getInstance(profiles.getString(R.string.server_keystore_type), R.raw.pessgv,
                profiles.getString(R.string.server_keystore_password), "isee.localhost", profiles.getResources().getInteger(R.integer.gv_port),
                profiles.getString(R.string.gv_commands_manager_name), GVCommandsManager.class);
        // Holding the manager's monitor keeps the login's gateway step waiting until this block
        // ends.
        synchronized (gateway) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until some thread is BLOCKED with a frame from a nested class of
            // GVCommandsManager, a class name starting with its name and '$', which shows the
            // login has reached the gateway and is waiting for this lock.
            AppDriver.idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(GVCommandsManager.class.getName() + "$"))));
            // Pausing while the answer is held back reproduces another screen covering this one;
            // the second of idling lets queued work run in that state.
            screen.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        // Only after the lock is released can the login finish and start playback.
        AppDriver.idleUntil(() -> shadowOf(profiles).peekNextStartedActivity() != null);
        Intent playback = shadowOf(profiles).getNextStartedActivity();
        assertEquals(PessPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(2, playback.getIntExtra("cameraId", 0));
        assertEquals(7, playback.getIntExtra("recordingId", 0));
        assertEquals(1700000000L, playback.getLongExtra("startTime", 0));
    }
}
