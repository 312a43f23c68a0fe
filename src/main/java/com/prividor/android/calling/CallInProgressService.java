/*
 * Keeps a foreground notification up while a call runs, driven by start and stop actions sent
 * through startService. A start intent carries either a conversation for a group call or a call
 * type and participant name for a one-to-one call, and onStartCommand passes the matching
 * builder's notification to startForeground. A stop intent removes the notification and stops the
 * service. Group notifications open a back stack that ends in the group calling screen. One-to-one
 * notifications open the VoIP calling screen and carry a hang-up action that sends a decline
 * broadcast.
 */
package com.prividor.android.calling;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.model2.ConversationInfo;

import com.prividor.android.R;
import com.prividor.android.calling.voip.VoipCallBroadcastReceiver;
import com.prividor.android.calling.voip.VoipCallingActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.notifications.NotificationHelper;

/**
 * Foreground service that shows a notification while a call is in progress. The notification
 * leads back to the call.
 *
 * It is started when a call starts and stopped when the call ends.
 *
 * See: {@link GroupCallInProgressFragment#onCallStarted() } and
 *      {@link GroupCallInProgressFragment#onCallDisconnected(com.twilio.voice.Call) } to see
 *      where these are called.
 */
public class CallInProgressService extends Service {
  private static final String TAG = CallInProgressService.class.getSimpleName();

  @Override
  public IBinder onBind(Intent intent) {
    // Binding throws, so callers must drive this service with startService intents, as
    // GroupCallInProgressFragment does.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored. START_NOT_STICKY keeps the system from recreating the service
    // after a kill unless new start intents are pending.
    if (intent == null) return Service.START_NOT_STICKY;

    if (intent.getAction().equals("com.prividor.android.calling.voip.action.start_service")) {
      Log.d(TAG, "Received Start Service Intent");
      // Group calls use notification id 2, the id GroupCallInProgressFragment cancels on
      // disconnect. CONVERSATION_INFO must be present, because buildGroupCallNotification reads
      // from it without a null check.
      if (intent.getBooleanExtra("IS_GROUP_CALL", false)) {
        ConversationInfo conversationInfo = intent.getParcelableExtra("CONVERSATION_INFO");
        startForeground(2, buildGroupCallNotification(conversationInfo));
      } else {
        // A missing CALL_TYPE reads as 0.
        int callType    = intent.getIntExtra("CALL_TYPE", 0);
        String calleeId = intent.getStringExtra("PARTICIPANT_NAME");

        startForeground(
          -1,
          buildInProgressNotification(callType, calleeId)
        );
      }

    } else if (intent.getAction().equals("com.prividor.android.calling.voip.action.stop_service")) {
      Log.d(TAG, "Received Stop Service Intent");
      // Passing true also removes the notification before the service stops itself.
      stopForeground(true);
      stopSelf();
    }

    return Service.START_NOT_STICKY;
  }

  private Notification buildInProgressNotification(int callType, String calleeId) {
    // Tapping the notification reopens the VoIP calling screen. FLAG_UPDATE_CURRENT replaces the
    // extras of any existing PendingIntent with request code -1 rather than keeping the old ones.
    PendingIntent contentIntent = PendingIntent.getActivity(this, -1, VoipCallingActivity.createIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);

    // Only callType 1 selects the audio text. Any other value, including the default 0, selects
    // the video text.
    int titleId = callType == 1
      ? R.string.voip_audio_notification_in_progress
      : R.string.voip_video_notification_in_progress ;

    NotificationCompat.Builder builder = NotificationHelper.getSilentBuilder(this);
    builder.setSmallIcon(R.drawable.ic_zinc_status_bar);
    builder.setColor(ContextCompat.getColor(this, R.color.brand_max_blue));
    builder.setContentIntent(contentIntent);
    builder.setContentTitle(calleeId);
    builder.setContentText(getString(titleId));
    // Only one-to-one calls get the hang-up button. The group notification has no action.
    builder.addAction(buildHangupAction(this, R.string.voip_call_hangup));
    // An ongoing notification can't be swiped away, so it stays until stopForeground removes it.
    builder.setOngoing(true);
    builder.setGroup("VOIP_CALL_NOTIFICATION");

    return builder.build();
  }

  private Notification buildGroupCallNotification(ConversationInfo conversation) {

    NotificationCompat.Builder builder = NotificationHelper.getSilentBuilder(this);
    builder.setGroup("GROUP_CALL_NOTIFICATION");

    Intent detailIntent = ConversationActivity.createIntent(
      this,
      conversation.getLocalId(),
      conversation.getRemoteId()
    );

    Intent blockerIntent = GroupCallingActivity.createNotificationIntent(this, conversation, true);

    // The conversation screen and its declared parents go under the group calling screen, so going
    // back from the call lands in the conversation.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addNextIntentWithParentStack(detailIntent);
    stackBuilder.addNextIntent(blockerIntent);

    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(2, flags);

    builder.setOngoing(true);
    builder.setContentIntent(pendingIntent);
    builder.setSmallIcon(R.drawable.ic_zinc_status_bar);
    builder.setColor(ContextCompat.getColor(this, R.color.brand_max_blue));
    builder.setContentText(this.getString(R.string.group_call_voip_notification_in_progress));
    builder.setContentTitle(conversation.getDisplayName());

    return builder.build();
  }

  private NotificationCompat.Action buildHangupAction(Context context, int call_hangup) {
    // The hang-up button sends a broadcast built by VoipCallBroadcastReceiver rather than opening
    // an activity. Request code 3 keeps this PendingIntent apart from the content intents, which
    // use -1 and 2.
    Intent intent = VoipCallBroadcastReceiver.createDeclineIntent(context);
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, intent, pendingFlags);
    NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(
      R.drawable.ic_call_notification_end_white,
      context.getString(call_hangup),
      pendingIntent
    );

    return action.build();
  }


}
