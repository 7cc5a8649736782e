package it.csystem.android.pess.elios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.csystem.android.pess.elios.push.PessFcmListenerService;
import standin.CentralStandIn;
import standin.GvStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private CentralStandIn central;
    private GvStandIn gv;

    @After
    public void stop() {
        TcpWorker.getInstance().disconnect();
        if (central != null)
            central.stop();
        if (gv != null)
            gv.stop();
    }

    @Test
    public void recordingNotificationShowsOnTheChannelAndItsTapPlaysTheRecordingAfterTheLogin() throws Exception {
        PessFcmListenerService fcm = Robolectric.buildService(PessFcmListenerService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("server").addData("message", "Alarm#Zone 3#Garden").addData("eventCode", "CC01")
                .addData("centralId", "CENTRAL0001").addData("parameters", "{\"cameraId\":2,\"startTime\":1700000000,\"recordingId\":7}").build());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals(PessFcmListenerService.CHANNEL_ID, shown.getChannelId());
        assertEquals("Alarm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zone 3 - Garden - ", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap: the profile screen, where the user logs in with the cloud profile
        central = AppDriver.central();
        gv = AppDriver.gateway();
        AppDriver.addCloudProfile("Cloud", central.start(0));
        AppDriver.installProviders();
        PessProfileActivity profiles = Robolectric.buildActivity(PessProfileActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        shadowOf((ListView) profiles.findViewById(R.id.profile_list)).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(AppDriver.MASTER_CODE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppDriver.idleUntil(() -> shadowOf(profiles).peekNextStartedActivity() != null);
        Intent playback = shadowOf(profiles).getNextStartedActivity();
        assertEquals(PessPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(2, playback.getIntExtra("cameraId", 0));
        assertEquals(7, playback.getIntExtra("recordingId", 0));
        assertEquals(1700000000L, playback.getLongExtra("startTime", 0));
    }
}
