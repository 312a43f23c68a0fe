/*
 * Carries out the same MQTT work requests as MqttWorkerIntentService, but reads the requested
 * action from a string extra instead of the Intent action, and runs each request as a foreground
 * service with a notification. For each intent, onHandleIntent calls startForeground with the
 * notification from getMqttNotification. If the shared MqttConnectionManager reports a live
 * connection, it dispatches to the matching blocking call, and otherwise it logs and does nothing.
 * It then completes the WakefulBroadcastReceiver hand-off in a finally block and leaves the
 * foreground state, removing the notification.
 */
package com.prividor.android.realtime.mqtt;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.prividor.android.R;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.realtime.PresenceOuterClass;

import app.core.AccountManager;

/**
 * A service that handles MQTT work requests in the background while running in the foreground.
 * Requests are delivered through a {@link WakefulBroadcastReceiver}.
 */
public class MqttWorkerJobIntentService extends IntentService {

    private static final String TAG = MqttWorkerJobIntentService.class.getSimpleName();
    /**
     * Notification id passed to startForeground. Each request reuses it, so only one notification
     * is shown at a time.
     */
    private static int FOREGROUND_ID = 1338;

    /**
     * The worker thread is named "displayNotification".
     */
    public MqttWorkerJobIntentService() {
        super("displayNotification");
    }

    /**
     * Builds the notification required while the service runs in the foreground. On Android O and
     * later it must name an existing channel, so "10005" is created first if it is missing. A null
     * context falls back to the AccountManager context.
     */
    private Notification getMqttNotification(Context context) {
        // Channels exist only from Android O onward, so the channel lookup is skipped on earlier
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context == null) {
                context = AccountManager.getInstance().getContext();
            }

            // Create the notification channel if it does not exist yet
            if (context.getSystemService(NotificationManager.class).getNotificationChannel("10005") == null) {
                NotificationHelper.createConnectionChannel();
            }
        }

        // The builder always uses the AccountManager context, whatever context was passed in, and
        // always names channel "10005".
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AccountManager.getInstance().getContext(), "10005");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setCategory("call");

        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        notificationBuilder.setOngoing(true);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        return notificationBuilder.build();
    }

    /**
     * Only delegates to IntentService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called at the start of every request, before any MQTT work, so the service is in the
        // foreground while that work runs.
        startForeground(FOREGROUND_ID, getMqttNotification(AccountManager.getInstance().getContext()));

        try {

            if (MqttConnectionManager.isConnectionAlive()) {
                MqttConnectionManager conn = MqttConnectionManager.get();
                // The action is taken from this extra, not from intent.getAction(). A missing
                // extra gives null, and the String switch then throws a NullPointerException.
                String worker_action_to_pass = intent.getStringExtra("com.prividor.android.realtime.mqtt.MqttService.WORKER_RECEIVER_ACTION_TO_PASS");
                Log.d("MQTT debug ", "Mqtt Worker Job intent service :" + worker_action_to_pass);
                switch (worker_action_to_pass) {
                    // Each case reads its arguments with the extra keys defined in
                    // MqttWorkerIntentService, with the same defaults of false and 0.
                    case MqttWorkerIntentService.INTENT_ACTION_TRY_TO_CONNECT:
                        conn.connectClientSync(intent.getStringExtra(MqttWorkerIntentService.USER_EMAIL), intent.getStringExtra(MqttWorkerIntentService.USER_PASSWORD), intent.getBooleanExtra(MqttWorkerIntentService.RESET_CONNECTION_RETRY, false));
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_TRY_TO_DISCONNECT:
                        conn.disconnectClientAndStopServiceSync(intent.getStringExtra(MqttWorkerIntentService.USER_EMAIL), (PresenceOuterClass.Presence.AvailableStatus) intent.getSerializableExtra(MqttWorkerIntentService.AVAILABLE_STATUS));
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_SUBSCRIBE_TO_TOPIC:
                        conn.subscribeToTopicSync(intent.getStringExtra(MqttWorkerIntentService.TOPIC_TO_SUBSCRIBE));
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_UNSUBSCRIBE_TO_TOPIC:
                        conn.unsubscribeToTopicSync(intent.getStringExtra(MqttWorkerIntentService.TOPIC_TO_UNSUBSCRIBE));
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_UPDATE_CONFIG:
                        conn.onConfigChangeSync();
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_SEND_STATUS:
                        conn.sendStatusSync((PresenceOuterClass.Presence.AvailableStatus) intent.getSerializableExtra(MqttWorkerIntentService.AVAILABLE_STATUS));
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_FETCH_NEW_CONFIG:
                        conn.fetchNewConfigSync();
                        break;
                    case MqttWorkerIntentService.INTENT_ACTION_PUBLISH_TO_TOPIC:
                        conn.publishSync(intent.getStringExtra(MqttWorkerIntentService.TOPIC_TO_PUBLISH), intent.getByteArrayExtra(MqttWorkerIntentService.PAYLOAD), intent.getBooleanExtra(MqttWorkerIntentService.RETAINED, false), intent.getIntExtra(MqttWorkerIntentService.QOS, 0));
                        break;
                    // Unrecognised actions are ignored.
                    default:
                        break;
                }

            } else {
                Log.d(TAG, "MQTT worker not running");
            }
        } finally {
            // Releases the wake lock held for this intent by the WakefulBroadcastReceiver, whether
            // or not the work threw.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        // Runs only when no exception escapes the try block. Passing true also removes the
        // notification.
        stopForeground(true);
    }

}
