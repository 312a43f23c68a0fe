package com.prividor.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model2.ConversationInfo;

/**
 * This is the intent receiver for notification actions. This uses the hasExtra() method to handle
 * what type of notification triggered the call, and depending on the type, the appropriate method is called.
 */
public class NotificationActionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Returns null when the intent has no remote-input results or no "reply_voice_text" entry.
     */
    private static String getVoiceReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence replyText = remoteInput.getCharSequence("reply_voice_text");
            if (replyText != null) {
                return replyText.toString();
            }
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final AccountManager accountManager = AccountManager.getInstance();

        // Conversation extras take precedence. The bulletin branch runs only when there is no
        // conversationId.
        if (intent.hasExtra("conversationId")) {
            long localConvId = intent.getLongExtra(
                    "conversationId", 0);
            ConversationInfo conversation = accountManager.requireAccountData()
                    .getConversationRecordById(localConvId);
            // The conversation no longer exists locally, so no action is taken. Only its
            // notifications are cleared.
            if (conversation == null) {
                // Get the remote ID and discard the notifications.
                long remoteConvId = intent.getLongExtra("conversationRemoteId", 0);

                // if it was specifically a simple notification, don't discard all notifications, just
                // that one
                if (intent.hasExtra("notification_id")) {
                    int notificationId = intent.getIntExtra("notification_id", 0);
                    NotificationHelper.cancelNotification(AccountManager.getInstance().getContext(), notificationId);
                } else {
                    NotificationHelper.cancelConversationNotifications(AccountManager.getInstance().getContext(), remoteConvId);
                }

                return;
            }

            // Each check below is a separate if. Only the one matching the action runs, and then
            // the cancel step at the end.
            final String action = intent.getAction();

            // Handle the thumbs-up action
            if ("prividor.intent.action.THUMB".equals(action)) {
                // The emoji is written as a UTF-16 surrogate pair.
                accountManager.sendTextMessage(conversation, "\uD83D\uDC4D");

                // Show a silent notification to confirm
                int notificationId = intent.getIntExtra("notification_id", 0);
                Context appContext = AccountManager.getInstance().getContext();
                String confirmationText = appContext.getString(
                        R.string.notification_reply_confirmation);
                NotificationHelper.showSilentNotification(appContext,
                        confirmationText,
                        notificationId);
            }

            // Handle the voice reply action
            if ("prividor.intent.action.reply.VOICE".equals(action)) {
                String voiceReplyText = getVoiceReplyText(intent);
                if (voiceReplyText != null) {
                    accountManager.sendTextMessage(conversation, voiceReplyText);
                }
            }

            // Handle the read action
            if ("prividor.intent.action.READ".equals(action)) {
                // Marks the conversation read up to its last remote message.
                accountManager.updateParticipation(conversation,
                        conversation.getLastRemoteMessageId());
            }

            // Handle the mute action
            if ("prividor.intent.action.MUTE".equals(action)) {
                accountManager.muteConversation(conversation,
                        AccountManager.MuteDuration.ONE_HOUR);

                // Show a silent notification to confirm
                int notificationId = intent.getIntExtra("notification_id", 0);
                Context appContext = AccountManager.getInstance().getContext();
                String confirmationText = appContext.getString(
                        R.string.mute_one_hour_confirmation);
                NotificationHelper.showSilentNotification(appContext,
                        confirmationText,
                        notificationId);
            }

            // Handle the quick reply action
            if ("prividor.intent.action.QUICK_REPLY".equals(action)) {
                Bundle bundle = RemoteInput.getResultsFromIntent(intent);

                // Returning here also skips the cancel step below, so the notification stays.
                if (bundle == null) {
                    return;
                }

                final String replyTxt = String.valueOf(
                        bundle.getCharSequence("prividor.intent.key.QUICK_REPLY"));

                accountManager.sendTextMessage(conversation, replyTxt);

                // Show a silent notification to confirm
                int notificationId = intent.getIntExtra("notification_id", 0);
                Context appContext = AccountManager.getInstance().getContext();
                String confirmationText = appContext.getString(
                        R.string.notification_reply_confirmation);
                NotificationHelper.showSilentNotification(appContext,
                        confirmationText,
                        notificationId);
            }

            // Handle the phone call dismiss action
            if ("prividor.intent.action.phonecall.DISMISS".equals(action)) {
                // do nothing
            }

            // Handle a retry of a message
            if ("prividor.intent.action.retry.SEND".equals(action)) {
                long messageId = intent.getLongExtra("extraMessageId", 0);
                // A missing extra defaults to 0, and ids of 0 or less are ignored.
                if (messageId > 0) {
                    accountManager.resendMessage(conversation, messageId);
                }
            }

            // if it was specifically a simple notification, don't discard all notifications, just that one
            if (intent.hasExtra("notification_id")) {
                int notificationId = intent.getIntExtra("notification_id", 0);
                NotificationHelper.cancelNotification(AccountManager.getInstance().getContext(), notificationId);
            } else {
                NotificationHelper.cancelConversationNotifications(AccountManager.getInstance().getContext(), conversation.getRemoteId());
            }
        }
        else if (intent.hasExtra("bulletinId")) {
            long bulletinId = intent.getLongExtra("bulletinId", 0);

            // Any other action on a bulletin intent does nothing.
            if ("prividor.intent.action.dismiss_bulletin".equals(intent.getAction())) {
                NotificationHelper.cancelNextNotification(AccountManager.getInstance().getContext(), bulletinId);
            }
        }
    }
}
