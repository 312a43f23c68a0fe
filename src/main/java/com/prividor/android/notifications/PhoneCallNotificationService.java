/*
 * Posts a call-back notification for a phone call tied to a conversation, running as an
 * IntentService whose work arrives in the intent built by createIntent. onHandleIntent reads the
 * remote conversation id and the caller's number. postPhoneCallNotification then looks up the
 * conversation and the remote contact and builds an inbox-style notification with call-back and
 * message actions. It posts the result through addAndShowNotification, which also records the id
 * and notification in the service's lists. Nothing is posted when the conversation or contact is
 * missing or when NotificationHelper reports the conversation as throttled.
 */
package com.prividor.android.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model2.Contact;
import app.model2.ConversationInfo;

public class PhoneCallNotificationService extends IntentService {

    private static final String TAG = PhoneCallNotificationService.class.getSimpleName();

    /**
     * The IDs of the notifications posted by this service.
     */
    private final List<Integer> postedNotificationIds = new ArrayList<>();
    private final List<Notification> postedNotifications = new ArrayList<>();

    public PhoneCallNotificationService() {
        super("PhoneCallNotificationService");
    }

    /**
     * Creates the intent that starts this service.
     */
    public static Intent createIntent(
            Context context,
            long remoteConversationId,
            String phoneNumber) {

        Intent intent = new Intent(context, PhoneCallNotificationService.class);
        intent.putExtra("remote_conversation_id_extra", remoteConversationId);
        intent.putExtra("phone_number_extra", phoneNumber);

        return intent;
    }

    // --------------------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent when it is restarted, and then there is
        // nothing to post.
        if (intent == null) {
            return;
        }

        // -1 stands for a missing conversation id; like a missing number, it makes the handler
        // return without posting.
        long conversationId = intent.getLongExtra("remote_conversation_id_extra", -1);
        String numberCalledFrom = intent.getStringExtra("phone_number_extra");

        if (conversationId == -1 || numberCalledFrom == null) {
            return;
        }

        postPhoneCallNotification(conversationId, numberCalledFrom);

    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private void postPhoneCallNotification(long remoteConversationId, String numberCalledFrom) {
        // Build the data objects for notifications
        AccountManager accountManager = AccountManager.getInstance();
        // The extra holds the remote id, so the lookup is by remote id; the conversation's local
        // id is then needed for the message and contact queries.
        ConversationInfo conv = accountManager.requireAccountData().getConversationRecordByRemote(remoteConversationId);

        if (conv == null){
            AppLogger.logWarning(TAG, "Could not post notification for conversation %s: conversation is null",remoteConversationId);
            return;
        }

        long localConvId = conv.getLocalId();

        // Checked after the conversation lookup and keyed by the remote conversation id; a
        // throttled conversation gets no notification.
        if (NotificationHelper.isThrottled(remoteConversationId)) {
            AppLogger.logDebug(TAG, "Notification is probably a duplicate");
            return;
        }

        NotificationCompat.Builder builder = NotificationHelper.getDefaultBuilder(this);

        // The remote user is picked from the seven most recent messages and the conversation's
        // contacts; without one there is no one to call back, so nothing is posted.
        Contact contact = NotificationHelper.findRemoteUser(
                accountManager.requireAccountData().getRecentMessages(
                        localConvId,
                        7), accountManager.requireAccountData().getConversationContacts(localConvId));
        if (contact == null) {
            // If the contact cannot be found
            return;
        }

        // Derived from the remote conversation id and shared by the content intent, the call-back
        // intent and the posted notification.
        int notificationId = NotificationHelper.toConversationNotificationId(remoteConversationId);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(null);
        // Default the notification text to the call function
        String notificationText = getString(R.string.notification_phone_call_called_you);
        style.addLine(notificationText);
        // Configure the builder
        PendingIntent intent = NotificationHelper.createConversationIntent(
                this, notificationId, conv.getLocalId(), remoteConversationId,
                "prividor.intent.action.SHOW");

        NotificationHelper.configureBuilder(this, true, conv.getDisplayName(), notificationText, intent,
                builder, style, NotificationHelper.NotificationSound.Message);


        // Build the action intent
        builder.addAction(
                R.drawable.call_notification,
                getString(R.string.notification_phone_call_call_back),
                NotificationHelper.createCallIntent(this, notificationId, contact, conv,
                        numberCalledFrom));
        // Reuses the content intent, so tapping this action or the notification itself opens the
        // conversation with the SHOW action.
        builder.addAction(R.drawable.message_notification,
                getString(R.string.notification_phone_call_message_caps),
                intent);

        NotificationHelper.setLargeIcon(builder, contact);
        // Post the notification for the first time
        addAndShowNotification(notificationId, builder.build());

    }


    private void addAndShowNotification(int notificationId, Notification notification) {
        postedNotificationIds.add(notificationId);
        postedNotifications.add(notification);

        NotificationHelper.postNotification(this, notificationId, notification);
    }

}
