/*
 * Runs MQTT work requests one at a time on a background worker thread, each request arriving as an
 * Intent whose action picks the operation and whose extras carry its arguments. For each request,
 * onHandleIntent takes a named wake lock through AppLogger. It then runs the matching blocking
 * call on the shared MqttConnectionManager, but only while
 * MqttConnectionManager.isConnectionAlive() reports true. A finally block always stops that wake
 * lock and completes the WakefulBroadcastReceiver hand-off, even when the request is skipped or
 * throws.
 */
package com.prividor.android.realtime.mqtt;

import android.app.IntentService;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.prividor.android.realtime.PresenceOuterClass;

import app.core.AppLogger;

/**
 * A service that handles MQTT work requests in the background. Requests are delivered
 * through a {@link WakefulBroadcastReceiver}.
 */
public class MqttWorkerIntentService extends IntentService {

    /**
     * Action names compared against intent.getAction() in onHandleIntent.
     * MqttWorkerJobIntentService reuses them, along with the extra keys below.
     */
    public static final String INTENT_ACTION_TRY_TO_CONNECT = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_TRY_TO_CONNECT";
    public static final String INTENT_ACTION_TRY_TO_DISCONNECT = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_TRY_TO_DISCONNECT";
    public static final String INTENT_ACTION_SUBSCRIBE_TO_TOPIC = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_SUBSCRIBE_TO_TOPIC";
    public static final String INTENT_ACTION_UNSUBSCRIBE_TO_TOPIC = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_UNSUBSCRIBE_TO_TOPIC";
    public static final String INTENT_ACTION_UPDATE_CONFIG = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_UPDATE_CONFIG";
    public static final String INTENT_ACTION_SEND_STATUS = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_SEND_STATUS";
    public static final String INTENT_ACTION_FETCH_NEW_CONFIG = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_FETCH_NEW_CONFIG";
    public static final String INTENT_ACTION_PUBLISH_TO_TOPIC = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.INTENT_ACTION_PUBLISH_TO_TOPIC";
    public static final String RESET_CONNECTION_RETRY = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.RESET_CONNECTION_RETRY";
    /**
     * Extra keys read by the handlers. When an extra is missing, the handler passes null, or false
     * for RETAINED and RESET_CONNECTION_RETRY, or 0 for QOS.
     */
    public static final String USER_EMAIL = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.USER_EMAIL";
    public static final String USER_PASSWORD = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.USER_PASSWORD";
    public static final String AVAILABLE_STATUS = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.AVAILABLE_STATUS";
    public static final String TOPIC_TO_SUBSCRIBE = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.TOPIC_TO_SUBSCRIBE";
    public static final String TOPIC_TO_UNSUBSCRIBE = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.TOPIC_TO_UNSUBSCRIBE";
    public static final String TOPIC_TO_PUBLISH = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.TOPIC_TO_PUBLISH";
    public static final String PAYLOAD = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.PAYLOAD";
    public static final String RETAINED = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.RETAINED";
    public static final String QOS = "com.prividor.android.realtime.mqtt.MqttWorkerIntentService.QOS";
    private static final String TAG = MqttWorkerIntentService.class.getSimpleName();

    /**
     * The name is given to IntentService's worker thread, which handles queued intents one after
     * another.
     */
    public MqttWorkerIntentService() {
        super("MqttWorkerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long now = System.currentTimeMillis();
        // The current time makes each wake lock name distinct per request, for example now = 42
        // gives "MqttWorkerIntentService42". The same name is passed to stopWakeLock in the
        // finally block.
        final String name = TAG + now;
        try {
            AppLogger.startWakeLock(name, now);
            // When the connection manager reports no live connection, the request is dropped
            // without any log, and only the finally block runs.
            if (MqttConnectionManager.isConnectionAlive()) {
                MqttConnectionManager conn = MqttConnectionManager.get();
                // A null action makes the String switch throw a NullPointerException. The finally
                // block still releases both locks.
                switch (intent.getAction()) {
                    case INTENT_ACTION_TRY_TO_CONNECT:
                        // Connects synchronously with the credentials from the extras.
                        // RESET_CONNECTION_RETRY defaults to false.
                        conn.connectClientSync(intent.getStringExtra(USER_EMAIL), intent.getStringExtra(USER_PASSWORD), intent.getBooleanExtra(RESET_CONNECTION_RETRY, false));
                        break;
                    case INTENT_ACTION_TRY_TO_DISCONNECT:
                        // The status extra is cast from Serializable to AvailableStatus. An absent
                        // extra reaches the manager as null.
                        conn.disconnectClientAndStopServiceSync(intent.getStringExtra(USER_EMAIL), (PresenceOuterClass.Presence.AvailableStatus) intent.getSerializableExtra(AVAILABLE_STATUS));
                        break;
                    case INTENT_ACTION_SUBSCRIBE_TO_TOPIC:
                        conn.subscribeToTopicSync(intent.getStringExtra(TOPIC_TO_SUBSCRIBE));
                        break;
                    case INTENT_ACTION_UNSUBSCRIBE_TO_TOPIC:
                        conn.unsubscribeToTopicSync(intent.getStringExtra(TOPIC_TO_UNSUBSCRIBE));
                        break;
                    case INTENT_ACTION_UPDATE_CONFIG:
                        conn.onConfigChangeSync();
                        break;
                    case INTENT_ACTION_SEND_STATUS:
                        conn.sendStatusSync((PresenceOuterClass.Presence.AvailableStatus) intent.getSerializableExtra(AVAILABLE_STATUS));
                        break;
                    case INTENT_ACTION_FETCH_NEW_CONFIG:
                        conn.fetchNewConfigSync();
                        break;
                    case INTENT_ACTION_PUBLISH_TO_TOPIC:
                        // A missing RETAINED extra means not retained, and a missing QOS extra
                        // means level 0.
                        conn.publishSync(intent.getStringExtra(TOPIC_TO_PUBLISH), intent.getByteArrayExtra(PAYLOAD), intent.getBooleanExtra(RETAINED, false), intent.getIntExtra(QOS, 0));
                        break;
                    // Unrecognised actions are ignored.
                    default:
                        break;
                }
            }
        } finally {
            // Stopped before completeWakefulIntent, so the local wake lock ends before the
            // receiver's wake lock is released.
            AppLogger.stopWakeLock(name);
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
