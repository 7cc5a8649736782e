/*
 * Receives Firebase push messages, turns their data payload into a NotificationModel and posts a
 * system notification that opens the profile screen for the message's central. A new FCM token is
 * not handled here; it is forwarded to PessRegistrationIntentService, which registers it with the
 * servers. onMessageReceived parses the payload and then calls sendNotification. For CC01 events
 * the parsed recording parameters add a nested playback intent, and the message text, split on
 * '#', becomes the title and the body lines.
 */
package it.csystem.android.pess.elios.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import it.csystem.android.pess.elios.PessPlaybackActivity;
import it.csystem.android.pess.elios.PessProfileActivity;
import it.csystem.android.pess.elios.R;
import it.csystem.android.pess.elios.config.PushConfig;

import java.util.Map;
import java.util.StringTokenizer;

public class PessFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "PessFcmListenerService";
    public static final String CHANNEL_ID = "pess_elios_channel_id";

    private boolean m_isBound;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        // Every data value is a string, so the map goes through JSON once to let Gson fill the
        // typed fields of NotificationModel.
        Map<String, String> data = remoteMessage.getData();
        Gson gson = new Gson();
        String json = gson.toJson(data);
        NotificationModel notification = gson.fromJson(json, NotificationModel.class);

        if (notification.eventCode != null && notification.eventCode.startsWith("CC")) {
            // Because parameters arrived as a string, it holds nested JSON text and has to be
            // parsed a second time into the typed model.
            String strParams = data.get("parameters");
            notification.realParameters = gson.fromJson(strParams, RecordingParametersModel.class);
        }

        String message = notification.message;
        String centralId = notification.centralId;

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (from != null) {

            if (from.startsWith("/topics/")) {
                // message received from some topic.
            } else {
                // normal downstream message.
            }
        }

        sendNotification(notification);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM Refreshed token received");

        // The token travels as an extra so the service registers it directly instead of asking
        // Firebase for it again.
        Intent intent = new Intent(this, PessRegistrationIntentService.class);
        intent.putExtra(PushConfig.NEW_FCM_TOKEN, token);
        startService(intent);
    }


    private void sendNotification(final NotificationModel notification) {
        Log.i(TAG, notification.message);

        // Casting the millisecond clock to int keeps its low 32 bits, so notifications posted at
        // different moments get different ids and do not replace each other.
        int notificationId = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, PessProfileActivity.class);
        intent.putExtra("centralId", notification.centralId);
        // Null for events not starting with CC, since realParameters is set only for those.
        RecordingParametersModel params = (RecordingParametersModel) notification.realParameters;
        if(notification.eventCode != null) {
            switch (notification.eventCode) {
                case "CC01": {
                    // the profile activity forwards to the recording playback
                    Intent playbackIntent = new Intent(this, PessPlaybackActivity.class);
                    playbackIntent.putExtra("cameraId", params.cameraId);
                    playbackIntent.putExtra("startTime", params.startTime);
                    playbackIntent.putExtra("recordingId", params.recordingId);
                    intent.putExtra("gotoIntent", playbackIntent);
                    intent.setAction("goto");
                    break;
                }
            }
        }
        // CLEAR_TOP together with SINGLE_TOP brings back an existing profile activity and delivers
        // the intent to it instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the recording id when parameters exist and the notification id
        // otherwise. With FLAG_UPDATE_CURRENT, two notifications for the same recording share one
        // PendingIntent, and the later extras replace the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ((params != null) ? params.recordingId : notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.push_notification_message_title))
                        .setSmallIcon(R.drawable.ic_small_notification_white)
                        .setContentText("")
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setContentInfo("INFO")
                        .setAutoCancel(true);

        StringBuilder stringBuilder = new StringBuilder();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(getString(R.string.push_notification_message_title));
        // The message is split on '#': the first token becomes the title and the rest the body.
        // For example "Alarm#Zone 1#Door" gives the title "Alarm", the text "Zone 1 - Door - " and
        // two inbox lines.
        StringTokenizer st = new StringTokenizer(notification.message, "#");
        Boolean isFirst = true;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (isFirst) {
                notificationBuilder.setContentTitle(token);
                inboxStyle.setBigContentTitle(token);
                isFirst = false;
            } else {
                stringBuilder.append(token);
                stringBuilder.append(" - ");
                inboxStyle.addLine(token);
            }
        }

        // With no '#' in the message this text is empty and only the title shows.
        notificationBuilder.setContentText(stringBuilder.toString());

        notificationBuilder.setStyle(inboxStyle);
        // Maximum priority decides how the notification appears below API 26; from 26 on, the
        // channel importance set below decides instead.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // An existing channel is left as it is, so a change to its name or importance here reaches
        // only devices that have never created it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                Log.i(TAG, "sendNotification - NotificationChannel not already present - create new one");

                CharSequence name = getString(R.string.push_notification_channel_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
