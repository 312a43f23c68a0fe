/*
 * Shows and removes the ringing notification for a call, and starts or stops
 * CallInProgressService. showIncomingCallNotification builds an ongoing, maximum-priority call
 * notification with answer and decline actions, vibration and the default ringtone. It adds a
 * full-screen intent when the screen is on or the call type's permissions are granted. It posts
 * under id -1, the same id stopCallService cancels. Service control goes through startService with
 * one action string for start and another for stop, and the stored callType is kept separate from
 * the callType arguments the notification methods take.
 */
package com.prividor.android.calling.voip;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.MessageDialogFragment;
import com.prividor.android.R;
import com.prividor.android.calling.CallInProgressService;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.permissions.PermissionHelper;

public class CallNotificationManager {

    private Context            appContext;
    private int                callType           = 0;
    private PermissionHelper   permissions;

    public CallNotificationManager(Context appContext, PermissionHelper permissions) {
        this.appContext = appContext;
        this.permissions = permissions;
    }

    /**
     * Uses isInteractive from API 20 and falls back to the older isScreenOn below that.
     */
    private boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) appContext
                .getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    /**
     * The dialog is shown only when the context is a FragmentActivity, because it needs a support
     * fragment manager; any other context shows nothing.
     */
    void showUnableToCallDialog(Context context) {
        MessageDialogFragment.AlertDialogBuilder builder = new MessageDialogFragment.AlertDialogBuilder(
                context);
        builder.setTitle(R.string.voip_unable_to_call_dialog_title);
        builder.setMessage(R.string.voip_no_internet_message);
        builder.setPositiveButton(R.string.ok);
        if (context instanceof FragmentActivity) {
            MessageDialogFragment dialog = builder.build();
            FragmentActivity activity =
                    (FragmentActivity) context;
            dialog.show(activity.getSupportFragmentManager(), MessageDialogFragment.TAG);
        }
    }

    void showIncomingCallNotification(final int callType, String callerName) {
        Notification notification = buildIncomingNotification(appContext, callType, callerName);
        // Reusing id -1 means a second notify replaces the existing notification instead of adding
        // another.
        NotificationManagerCompat.from(appContext).notify(-1, notification);
    }

    private NotificationCompat.Action buildAnswerAction(
            Context context) {
        Intent intent = VoipCallingActivity.createAcceptIntent(context);
        PendingIntent pending =
                PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(
                R.drawable.ic_call_notification_white,
                context.getString(R.string.voip_call_answer), pending).build();
    }

    /**
     * Type 0 needs camera, microphone and phone, and type 1 needs microphone and phone; any other
     * type counts as lacking permission.
     */
    private boolean hasRequiredPermission(int type) {
        switch (type) {
            case 0:
                return permissions.hasCameraMicrophonePhone();
            case 1:
                return permissions.hasMicrophoneAndPhone();
        }
        return false;
    }

    void stopCallService() {
        // Removes the ringing notification under the id used when showing it, then sends the
        // service its stop action.
        NotificationManagerCompat.from(appContext).cancel(-1);
        Intent intent = new Intent(appContext, CallInProgressService.class);
        intent.setAction("com.prividor.android.calling.voip.action.stop_service");
        appContext.startService(intent);
    }

    /**
     * False only when the screen is off and the permissions are missing; for example, a locked
     * phone without camera permission on a type 0 call gets no full-screen intent.
     */
    boolean shouldUseFullScreenIntent(int callType) {
        return isScreenInteractive() || hasRequiredPermission(callType);
    }

    public int getCallType() {
        return callType;
    }

    void startCallService(int callType, String contactName) {
        Intent intent = new Intent(appContext, CallInProgressService.class);
        intent.setAction("com.prividor.android.calling.voip.action.start_service");
        intent.putExtra("CALL_TYPE", callType);
        intent.putExtra("PARTICIPANT_NAME", contactName);
        appContext.startService(intent);
    }

    private Notification buildIncomingNotification(
            Context context, int callType, String username) {
        NotificationCompat.Builder builder = NotificationHelper.getCallBuilder(context);

        Intent intent = VoipCallingActivity.createIntent(context);
        PendingIntent pending =
                PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Type 1 takes the audio text, and every other value takes the video text.
        int resId = callType == 1 ? R.string.voip_audio_notification_call_from
                : R.string.voip_video_notification_call_from;

        builder.setSmallIcon(R.drawable.ic_zinc_status_bar);
        builder.setColor(ContextCompat.getColor(context, R.color.brand_max_blue));
        builder.setContentIntent(pending);
        builder.setContentText(context.getString(resId, username));
        builder.setContentTitle(username);

        builder.addAction(buildAnswerAction(context));
        builder.addAction(buildDeclineAction(context, R.string.voip_call_decline));
        // Maximum priority, ongoing and public visibility keep the notification prominent, not
        // swipe-dismissable, and readable on the lock screen.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setOngoing(true);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // The pattern alternates wait and vibrate times in milliseconds: a 1000 ms wait, then four
        // 500 ms pulses each followed by a 250 ms gap.
        long[] pattern = {1000, 500, 250, 500, 250, 500, 250, 500, 250};
        builder.setVibrate(pattern);

        if (shouldUseFullScreenIntent(callType)) {
            // The full-screen intent reuses the content intent, so it opens the same activity.
            builder.setFullScreenIntent(pending, true);
        }
        // The default ringtone is used; when no default is set this returns null and no sound
        // is set.
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(
                context, RingtoneManager.TYPE_RINGTONE);
        if (notification != null) {
            builder.setSound(notification);
        }

        return builder.build();
    }

    private NotificationCompat.Action buildDeclineAction(
            Context context, int messageId) {
        // Decline goes to a broadcast receiver rather than an activity, so this action does not
        // launch a screen.
        Intent intent = VoipCallBroadcastReceiver.createDeclineIntent(context);
        PendingIntent pending =
                PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(
                R.drawable.ic_call_notification_end_white, context.getString(messageId),
                pending).build();
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }
}
