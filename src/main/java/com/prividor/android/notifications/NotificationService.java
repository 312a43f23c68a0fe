/*
 * Receives Firebase push data messages and turns each payload into local effects.
 * onMessageReceived first checks that an account and its stored data are reachable, optionally
 * tracks the push, and hands the map to handleData. handleData routes on the "action" key, and on
 * "cmd" only in its fallback, to handlers that update requests, messages, bulletins or calls, or
 * that post notifications. Several of those handlers sync with runBatches(2) and then read the
 * local store to build the notification or open the incoming call screen. The fields silent and
 * onCall are set inside handleData for each payload that passes its early checks and are read
 * later by the handlers in that same call, so the handlers depend on handleData having run first.
 */
package com.prividor.android.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.prividor.android.R;
import com.prividor.android.activity.IncomingCallActivity;
import com.prividor.android.api.Mention;
import com.prividor.android.bulletins.BulletinNotificationHelper;
import com.prividor.android.bulletins.UnviewedBulletinController;
import com.prividor.android.calling.CallStateMonitor;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.exceptions.DatabaseUnavailableException;
import com.prividor.android.photos.ImageLoader;
import com.prividor.android.photos.ImageService;
import com.prividor.android.realtime.mqtt.MqttConnectionManager;
import com.prividor.android.voice.VoiceAssistPrefs;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.core.AppLogger;
import app.model.MessageReceivedEvent;
import app.model.ConversationDeletedEvent;
import app.model.MessageEditedEvent;
import app.errors.ConversationSyncResult;
import app.errors.RequestNotificationEvent;
import app.registry.RequestManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.util.HtmlUtils;
import app.core.util.MapFactory;
import app.core.util.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own silent, onCall and call monitor, while lastRequestTime is static, so
 * the 300 ms request gate holds across instances in the same process.
 */
public class NotificationService extends FirebaseMessagingService {

    /**
     * Set from the "silent" extra; only the exact lowercase string "true" makes it true, so "TRUE"
     * or a missing key leaves it false. While it is true the show methods and the call handlers
     * post nothing.
     */
    private boolean silent = false;

    /**
     * Mirrors getCallHelper().isInCall() as sampled in handleData; handleVideoCall ignores
     * incoming calls while it is true.
     */
    private boolean onCall = false;

    /**
     * Created lazily by getCallHelper and released in onDestroy; it stays null until the first
     * payload reaches the call-state check.
     */
    private CallStateMonitor callHelper;

    /**
     * Wall-clock millis of the last posted RequestNotificationEvent. It starts at 0, so the first
     * request event after process start always passes the 300 ms gate.
     */
    private static long lastRequestTime = 0;

    private static final String logTag = NotificationService.class.getSimpleName();

    /**
     * Returns without doing anything when there is no AccountManager, no account data, the
     * database is unavailable, or a NullPointerException is thrown during these checks. Only a
     * push that passes all of them is tracked (when enabled) and dispatched.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            if (AccountManager.getInstance() == null) {
                return;
            }
            if (AccountManager.getInstance().requireAccountData() == null) {
                return;
            }
        }
        catch (DatabaseUnavailableException ex) {
            return;
        }
        catch(NullPointerException ex){
            return;
        }
        if (AccountManager.getInstance().requireAccountData().shouldTrackPushes()) {
            AnalyticsEvents.trackPushReceived();
        }
        this.handleData(message.getData());
    }

    /**
     * The new token is not stored here; a contact sync is scheduled instead, and then the
     * superclass handles the token.
     */
    @Override
    public void onNewToken(String s) {
        Log.d(logTag, "Refreshed token");
        AccountManager.getInstance().scheduleContactSync();
        super.onNewToken(s);
    }

    /**
     * Creates the default channel once per service instance, before any payload can post a
     * notification into it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.createDefaultChannel();
    }

    /**
     * Releases the call monitor only if a payload ever caused getCallHelper to create it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.callHelper != null) {
            this.callHelper.release();
        }
    }

    /**
     * Dispatches one push payload. Action comparisons mix equals and equalsIgnoreCase:
     * "REQUEST_OPENED" is matched, while "PHONE_CALL" falls through to the fallback branch. The
     * cmd key is read only inside that fallback.
     */
    void handleData(Map<String, String> extras) {
        AppLogger.logInfo(logTag, "Received notification FirebaseMessagingService");
        // An unverified account drops the payload before the extras are even checked.
        if(AccountManager.getInstance().isNotVerified()){
            return;
        }

        if (extras == null || extras.isEmpty()) {
            AppLogger.logWarning(logTag, "Received notification Intent with no extras!");
            return;
        }

        String command = extras.get("cmd");
        String action = extras.get("action");

        Log.d(logTag, "Notification for action :" + action + "data :" + extras);

        // Call state is sampled once per payload. setSilentMode is set on NotificationHelper
        // rather than on this instance, so the value stays as set here until the next payload
        // changes it.
        if (this.getCallHelper().isInCall()) {
            NotificationHelper.setSilentMode(true);
            this.onCall = true;
        } else {
            NotificationHelper.setSilentMode(false);
            this.onCall = false;
        }

        silent = "true".equals(extras.get("silent"));

        if("removed".equals(action)){
            handleRemoved(extras);
        }
        else if ("request_opened".equalsIgnoreCase(action)) {
            // The text notification needs the hotline name, alert and request id all present and a
            // non-silent push; any missing value skips it, but the request event below is still
            // considered.
            String tag = extras.get("hotline_name");
            String bodyText = extras.get("alert");
            String idString = extras.get("request_id");
            if (idString != null && tag != null && bodyText != null && !silent) {
                int id = NotificationHelper.parseNotificationId(idString);
                showTextNotification(id, tag, bodyText);
            }

            // The notification above is shown even when the event is throttled; only the event
            // post is skipped. Example: a push 120 ms after the last posted event shows a
            // notification but posts no RequestNotificationEvent.
            long currentTime = System.currentTimeMillis(), event = 300L;
            if (currentTime - NotificationService.lastRequestTime < event) {
                // Don't post request events more than once every 300ms.
                return;
            }

            // A missing or non-numeric request_id leaves the id at 0. Long.parseLong(null) throws
            // NumberFormatException, which the empty catch absorbs.
            long requestRemoteId = 0;
            try  {
                requestRemoteId = Long.parseLong(idString);
            }
            catch (NumberFormatException ex){}
            RequestNotificationEvent requestEvent = new RequestNotificationEvent(
                    requestRemoteId, System.currentTimeMillis(), bodyText, this.silent);
            AccountManager.getInstance().getEventBus().post(requestEvent);

            // Remember when the last request event was posted
            NotificationService.lastRequestTime = System.currentTimeMillis();
        } else if ("request_updated".equalsIgnoreCase(action)) {
            // Missing or non-numeric ids reach updateRequest as 0, and status may be null when the
            // key is absent.
            long requestId = getLongExtra(extras, "request_id");
            long assignedToContactId = getLongExtra(extras, "owner_id");
            String status = extras.get("status");
            RequestManager.getInstance().updateRequest(requestId, assignedToContactId, status);
        } else if ("queue_joined".equalsIgnoreCase(action) || "queue_left".equalsIgnoreCase(action)) {
            // Joining and leaving a queue post a RequestNotificationEvent built without any
            // request data.
            AccountManager.getInstance().getEventBus().post(new RequestNotificationEvent());
        }
        else if ("phone_call".equals(action)) {
            // A phone call push syncs and then opens the incoming call screen instead of posting a
            // message notification.
            this.notifyConversation(getLongExtra(extras, "conversation_id"), extras.get("phone_number"));
        }
        else if ("group_call".equals(action)) {
            // A group call push syncs and then posts an inbox-style notification with the phone
            // call sound.
            this.handleGroupCall(getLongExtra(extras, "conversation_id"));
        }
        else if ("group_call_participants_changed".equals(action)) {
            this.handleParticipantsChanged(getLongExtra(extras, "conversation_id"));
        }
        else if("message_updated".equals(action)) {
            // Edits and deletions of a stored message are applied locally before the conversation
            // is synced and notified again.
            this.handleMessageUpdated(extras);
        }
        else if (("video_call".equals(action)) || ("voip_call".equals(action))){
            // Video and voip pushes share one handler, which derives the call type from the action
            // value again.
            this.handleVideoCall(extras);
        }
        else {
            // Generic "ibx" alerts and the final alert-only fallback below both use
            // Integer.MAX_VALUE as the notification id, so they share one id.
            if ("ibx".equals(command) && !silent) {
                String alert = extras.get("alert");
                NotificationHelper.showMessageNotification(this, alert, Integer.MAX_VALUE);
            }
            else {
                // Fallback order is conversation id, then bulletin id, then a badge of exactly 0,
                // then plain alert text. Example: conversation_id=42 together with badge=0 syncs
                // and notifies conversation 42 and never resets. Badge defaults to -1 when it is
                // absent, so a missing badge cannot trigger the reset.
                long conversationId = getLongExtra(extras, "conversation_id");
                long bulletinId = getLongExtra(extras, "bulletin_id");
                int badgeCount = getIntExtra(extras, "badge", -1);
                String bulletinLevel = extras.get("bulletin_type");
                String alertText = extras.get("alert");

                if (conversationId > 0) {
                    syncAndNotify(conversationId);
                } else if (bulletinId > 0) {
                    showBulletinNotification(bulletinId, alertText, bulletinLevel);
                } else if (badgeCount == 0) {
                    // Data request to reset conversation manager
                    clearAndReset();
                } else if (!silent) { // Everything else
                    // A null or empty alert posts nothing, so a payload with no recognized ids and
                    // no alert has no visible effect.
                    if (alertText != null && alertText.length() > 0) {
                        NotificationHelper.showMessageNotification(this, alertText, Integer.MAX_VALUE);
                    }
                }

            }
        }
    }

    /**
     * A fetch of one earlier message is used as a probe. Only a PrividorException counts as
     * "removed". When the fetch succeeds, nothing changes locally. Conversations not stored
     * locally are ignored.
     */
    private void handleRemoved(Map<String, String> extras) {
        AccountManager app = AccountManager.getInstance();
        // A missing or malformed conversation_id gives 0, which fails the > 0 check, so nothing is
        // probed.
        long conversationId = getLongExtra(extras, "conversation_id");

        if(conversationId > 0) {
            ConversationInfo conversation = app.requireAccountData().getConversationRecordByRemote(conversationId);
            if(conversation == null){
                return;
            }

            //try to fetch messages, if the conversation doesnt exist or the user has been removed this will throw PrividorException
            try{
                app.getApiClient().fetchEarlierMessages(conversationId, 1, 1);
            }
            catch(PrividorException ex){
                // The local id is used both to delete the stored conversation and in the posted
                // event, so listeners receive the same id the store used. The optional
                // notification is keyed by the remote id cast to int.
                long id = conversation.getLocalId();
                app.requireAccountData().deleteConversation(id);
                app.getEventBus().post(new ConversationDeletedEvent(id));

                if(!silent){
                    NotificationHelper.showMessageNotification(this, extras.get("alert"), (int)conversationId);
                }
            }
        }
    }

    /**
     * Starts a call session only for a non-silent push while the user is not on a call and the
     * payload's timestamp is no more than 8 seconds old.
     */
    private void handleVideoCall(Map<String, String> extras) {

        // ignore video calls while the notification is silent or the user is on a call
        Log.d("MQTT debug ","in notificationservice, isMqttConnected :"+AccountManager.getInstance().isRealTimeConnected());

        if (!silent && !onCall) {
            int callType;
            // Video and voip calls share this handler, so the call type comes from the action value
            if(TextUtils.equals(extras.get("action"), "video_call")) {
                // Type 0 is used for "video_call"; every other action routed here, which is only
                // "voip_call", gets type 1.
                callType = 0;
            }
            else {
                callType = 1;
            }

            // ignore notifications that are older than 8 seconds
            DateTime value = DateTime.parse(extras.get("timestamp"));
            // The cutoff is taken in the payload's own time zone. Example: a timestamp of 10:00:00
            // and a current time of 10:00:09 give a cutoff of 10:00:01, which is after the
            // timestamp, so the push is dropped; at 10:00:05 the cutoff of 09:59:57 is earlier, so
            // the call proceeds.
            DateTime now = DateTime.now(value.getZone()).minusSeconds(8);
            if(now.isAfter(value)) { return; }
            // The realtime connection is started here only while the app is in the foreground and
            // not yet connected; from the background the session is asked to start without this
            // call.
            if(!AccountManager.isAppBackground() && !AccountManager.getInstance().isRealTimeConnected()){
                MqttConnectionManager.start();
            }
            // The timestamp string is parsed a second time and passed with the caller, token and
            // display name; any of these may be null when the key is absent.
            AccountManager.getInstance().getCallSession().startCallWhenConnected(
                    callType,
                    extras.get("caller"),
                    extras.get("call_token"),
                    extras.get("display_name"),
                    DateTime.parse(extras.get("timestamp")));
        }
        else {
            AppLogger.logDebug(logTag, "Ignoring video call because notification is silent or user is on a call");
        }
    }

    /**
     * A missing or empty edited_at or deleted_at becomes 0 millis. Mentions are parsed one array
     * element at a time, so a JSON error stops the loop and keeps only the mentions added before
     * the failing element.
     */
    private void handleMessageUpdated(Map<String, String> extras) {
        String editedAt = extras.get("edited_at");
        String deletedAt = extras.get("deleted_at");
        long messageId = getLongExtra(extras, "id");
        String body = extras.get("body");
        String mentionsJson = extras.get("mentions");
        long conversationId = getLongExtra(extras, "conversation_id");
        List<Mention> mentions = new ArrayList<>();
        long editedMillis = editedAt != null && !editedAt.isEmpty() ? DateTime.parse(editedAt).getMillis() : 0L;
        long deletedMillis = deletedAt != null && !deletedAt.isEmpty() ? DateTime.parse(deletedAt).getMillis() : 0L;
        if (mentionsJson != null && !mentionsJson.isEmpty()) {
            try {
                JSONArray mentionArray = new JSONArray(mentionsJson);
                for (int i = 0; i < mentionArray.length(); i++) {
                    JSONObject mentionObject = mentionArray.getJSONObject(i);
                    mentions.add(new ObjectMapper().readValue(mentionObject.toString(), Mention.class));
                }
            }
            catch (JSONException ex) {
                AppLogger.logDebug(logTag, "JsonException", ex.toString());
            }
            catch (JsonProcessingException ex) {
                AppLogger.logDebug(logTag, "JsonProcessingException", ex.toString());
            }
        }
        // A message not stored locally is skipped entirely: nothing is saved, no event is posted
        // and no sync runs.
        MessageInfo existing = AccountManager.getInstance().requireAccountData().getMessageRecordByMessageId(messageId);
        if (existing != null) {
            // The edit is applied to a copy of the stored record, and that copy is then saved in
            // its place.
            MessageInfo updated = MessageInfo.copyEdited(existing, editedMillis, deletedMillis, body, mentions);
            AccountManager.getInstance().requireAccountData().saveMessage(updated);
            AccountManager.getInstance().getEventBus().post(new MessageEditedEvent(messageId, conversationId));
            // Syncing after the save lets the conversation notification be rebuilt with the edited
            // text.
            syncAndNotify(conversationId);
        }
    }

    /**
     * Counts unread conversations, not messages. A count of zero clears the badge instead of
     * setting it to 0, and nothing happens while badges are disabled.
     */
    private void updateBadge() {
        if (AccountManager.getInstance().areBadgesEnabled()) {
            int unreadTotal = AccountManager.getInstance().requireAccountData().countUnreadConversations();
            if (unreadTotal > 0) {
                UnreadCountNotifier.update(AccountManager.getInstance().getContext(), unreadTotal);
            } else {
                UnreadCountNotifier.clear(AccountManager.getInstance().getContext());
            }
        }
    }

    /**
     * Syncs first so the conversation and its unread count exist locally before the notification
     * is built. On a PrividorException, neither the notification nor the badge is updated.
     */
    private void syncAndNotify(long conversationId) {
        // The sync runs before the notification and the badge, so both read a store that already
        // holds the pushed message and its unread count.
        try {
            AccountManager.getInstance().getSyncManager().runBatches(2);
            showConversationNotification(conversationId);
            updateBadge();
        }
        catch (PrividorException ex) {
            AppLogger.logError(logTag, "Error synchronizing conversation as a result of a push notification", ex);
        }
    }

    /**
     * Runs when a payload carries badge 0 and neither a conversation nor a bulletin id.
     * Notifications are cleared, stored participations are reset, and a ConversationSyncResult is
     * then posted so listeners refresh.
     */
    private void clearAndReset() {
        AccountManager accountManager = AccountManager.getInstance();
        clearNotifications();
        accountManager.requireAccountData().resetParticipations();
        accountManager.getEventBus().post(new ConversationSyncResult());
    }

    /**
     * Creates the monitor on first use and reuses it for later payloads on this instance until
     * onDestroy releases it.
     */
    private CallStateMonitor getCallHelper() {
        if (this.callHelper == null) {
            this.callHelper = new CallStateMonitor(this);
        }
        return this.callHelper;
    }

    private void handleGroupCall(long conversationId) {
        //This acts like any other message notification coming in. This should just show a message notification
        try {
            AccountManager.getInstance().getSyncManager().runBatches(2);
            // This notification is built by showMessageNotification, not
            // showConversationNotification, so it has no mute, reply or thumb actions and uses the
            // phone call sound.
            showMessageNotification(conversationId);
        }
        catch (PrividorException ex) {
            AppLogger.logError(logTag, "Error synchronizing conversation as a result of a push notification", ex);
        }
    }

    /**
     * Syncs so the stored participant list is refreshed. No notification is posted on this path,
     * and a throttled conversation id is only logged.
     */
    private void handleParticipantsChanged(long conversationId) {
        try {
            AccountManager.getInstance().getSyncManager().runBatches(2);

            if (NotificationHelper.isThrottled(conversationId)) {
                AppLogger.logDebug(logTag, "Notification is probably a duplicate");
                return;
            }
        }
        catch (PrividorException ex) {
            AppLogger.logError(logTag, "Error synchronizing conversation as a result of a push notification", ex);
        }
    }

    /**
     * Opens IncomingCallActivity unless the conversation is not stored locally, the push is
     * silent, or NotificationHelper reports the remote id as throttled. The caller is chosen by
     * findRemoteUser from the last MESSAGE_COUNT messages and the conversation's contacts.
     */
    private void showIncomingCall(long remoteId, String phoneNumber) {

        AccountManager accountManager = AccountManager.getInstance();
        ConversationInfo conversation = accountManager.requireAccountData().getConversationRecordByRemote(remoteId);
        if (conversation == null) {
            AppLogger.logWarning(logTag, "Could not post notification for conversation %s: conversation is null",
                    remoteId);
        }
        else if (silent) {
            AppLogger.logDebug(logTag, "Not showing incoming call screen because notification is silent");
        }
        else {
            long localId = conversation.getLocalId();

            if (NotificationHelper.isThrottled(remoteId)) {
                Log.d(logTag, "Notification is probably a duplicate");
                return;
            }

            List<MessageInfo> messages = accountManager.requireAccountData().getRecentMessages(localId, MESSAGE_COUNT);
            List<Contact> contacts = accountManager.requireAccountData().getConversationContacts(localId);

            Contact remoteUser = NotificationHelper.findRemoteUser(messages, contacts);

            Intent incomingCallIntent = IncomingCallActivity.createIntent(
                    this,
                    conversation,
                    remoteUser,
                    phoneNumber);
            startActivity(incomingCallIntent);
        }
    }

    /**
     * Number of recent messages read for the inbox lines, the car messages and the remote-user
     * lookup. buildExtendedNotification compares its longer list against this count to decide
     * whether to add an ellipsis line.
     */
    private static final int MESSAGE_COUNT = 7;

    /**
     * The throttle check runs before the visibility check, so a throttled push also skips the
     * MessageReceivedEvent for an open conversation.
     */
    private void showMessageNotification(long remoteId) {
        AccountManager accountManager = AccountManager.getInstance();
        ConversationInfo conversation = accountManager.requireAccountData().getConversationRecordByRemote(remoteId);
        if (conversation == null) {
            AppLogger.logWarning(logTag, "Could not post notification for conversation %s: conversation is null", remoteId);
            return;
        }

        long localId = conversation.getLocalId();

        if (!silent) {

            if (NotificationHelper.isThrottled(remoteId)) {
                Log.d(logTag, "Notification is probably a duplicate");
                return;
            }

            // When the conversation is the one the activity tracker reports, the notification is
            // replaced by a MessageReceivedEvent so the visible screen can update itself.
            if (accountManager.getActivityTracker().isPendingId(localId)) {
                Log.d(logTag, "Skipping notification because conversation is visible");
                accountManager.getEventBus().post(new MessageReceivedEvent(localId));
            }
            else {
                int unreadCount = accountManager.requireAccountData().getUnreadCount(localId);
                // An unread count of 0 posts nothing; a nonzero count is the precondition for
                // reading element 0 of the recent messages below.
                if (unreadCount != 0) {
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this);

                    List<MessageInfo> messages = accountManager.requireAccountData().getRecentMessages(localId, MESSAGE_COUNT);
                    List<Contact> contacts = accountManager.requireAccountData().getConversationContacts(localId);

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(null);

                    MessageInfo notifier = messages.get(0);
                    Map<Long, Contact> contactMap = MapFactory.newMap();
                    for (Contact contact : contacts) {
                        contactMap.put(contact.getId(), contact);
                    }

                    // Lines are added from the last index down to 0, reversing the order
                    // getRecentMessages returns, and element 0 also supplies the subtext.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        MessageInfo message = messages.get(i);
                        inboxStyle.addLine(groupMessageText(contactMap.get(message.getContactId()), message));
                    }

                    CharSequence subText;
                    subText = groupMessageText(contactMap.get(notifier.getContactId()), notifier);

                    // The same id is used for the content intent and the posted notification, and
                    // showConversationNotification derives it the same way from the remote id.
                    int id = NotificationHelper.toConversationNotificationId(remoteId);
                    PendingIntent inboxPendingIntent = NotificationHelper.createConversationIntent(
                            this,
                            id,
                            conversation.getLocalId(),
                            remoteId,
                            "prividor.intent.action.SHOW");

                    NotificationHelper.configureBuilder(
                            this,
                            true,
                            conversation.getDisplayName(),
                            subText,
                            inboxPendingIntent,
                            notificationBuilder,
                            inboxStyle,
                            NotificationHelper.NotificationSound.PhoneCall);

                    notificationBuilder.setNumber(unreadCount);
                    // Priority is set from IRREVOCABLE, and the "msg" category, which is the
                    // platform's message category, is set only on API 21 and above.
                    notificationBuilder.setPriority(IRREVOCABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { notificationBuilder.setCategory("msg"); }

                    NotificationHelper.postBuilderNotification(this, id, notificationBuilder);
                }
            }

        }
        else {
            AppLogger.logDebug(logTag, "Skipping notification because notification is silent");
        }
    }

    /**
     * Suppressed while the Voice Assist until-time lies in the future; a null until-time counts as
     * the mode being off. Tapping the notification opens the inbox rather than a conversation.
     */
    private void showTextNotification(int noteId, String tag, String bodyText) {
        VoiceAssistPrefs assistPreferences = new VoiceAssistPrefs();
        BaseDateTime manageUntilTime = assistPreferences.getUntilTime();
        if (manageUntilTime != null && manageUntilTime.getMillis() > DateTime.now().getMillis()) {
            Log.d(logTag, "Skipping notification because Voice Assist mode is enabled");
        }
        else {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.addLine(bodyText);
            PendingIntent inboxPendingIntent = NotificationHelper.createInboxIntent(this);

            NotificationHelper.configureBuilder(
                    this,
                    true,
                    tag,
                    bodyText,
                    inboxPendingIntent,
                    notificationBuilder,
                    inboxStyle,
                    NotificationHelper.NotificationSound.Message);

            NotificationHelper.postBuilderNotification(this, noteId, notificationBuilder);
        }
    }

    private void showBulletinNotification(long bulletinId, String alert, String bulletinLevel) {
        if(silent){
            return;
        }
        // The work is posted to the main handler because it reads the current activity and may
        // show UI.
        AccountManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = AccountManager.getInstance().getActivityTracker().getCurrentActivity();
                // With a foreground activity and any level other than "info" (ignoring case),
                // bulletins are shown in-app; a null level also takes this path. Otherwise a
                // system notification is posted and, if an activity exists, its unviewed bulletin
                // state is refreshed.
                if (currentActivity != null && !"info".equalsIgnoreCase(bulletinLevel)) {
                    UnviewedBulletinController.create(AccountManager.getInstance()).showUnviewedBulletins(currentActivity);
                }
                else {
                    new BulletinNotificationHelper(AccountManager.getInstance().getApplication()).showBulletinNotification(bulletinId, alert, bulletinLevel);
                    if (currentActivity != null) {
                        UnviewedBulletinController.create(AccountManager.getInstance()).updateUnviewedBulletins(currentActivity);
                    }
                }
            }
        });
    }

    /**
     * Public entry for phone call pushes. A sync failure is logged and no call screen is shown.
     */
    public void notifyConversation(long conversationId, String phoneNumber) {
        AccountManager app = AccountManager.getInstance();
        try {
            app.getSyncManager().runBatches(2);
            this.showIncomingCall(conversationId, phoneNumber);
        }
        catch (PrividorException ex) {
            AppLogger.logError(logTag, "Error synchronizing conversation as a result of a push notification", ex);
        }
    }

    /**
     * Gates run in order: conversation missing locally, silent push, throttled id, conversation on
     * screen, active Voice Assist, then zero unread. Only a conversation that passes all of them
     * gets a notification with inbox lines, a wearable page, actions and an optional picture.
     */
    private void showConversationNotification(long remoteId) {
        AccountManager accountManager = AccountManager.getInstance();
        ConversationInfo conversation = accountManager.requireAccountData().getConversationRecordByRemote(remoteId);

        if (conversation == null) {
            AppLogger.logWarning(logTag, "Could not post notification for conversation %s: conversation is null", remoteId);
            return;
        }

        long localId = conversation.getLocalId();

        if (!silent) {
            if (NotificationHelper.isThrottled(remoteId)) {
                Log.d(logTag, "Notification is probably a duplicate");
                return;
            }

            // When the conversation is on screen, only a MessageReceivedEvent is posted and
            // nothing is shown.
            if (accountManager.getActivityTracker().isPendingId(localId)) {
                Log.d(logTag, "Skipping notification because conversation is visible");
                accountManager.getEventBus().post(new MessageReceivedEvent(localId));
                return;
            }

            VoiceAssistPrefs assistPreferences = new VoiceAssistPrefs();

            BaseDateTime manageUntilTime = assistPreferences.getUntilTime();

            // Voice Assist is treated as active only while its until-time is later than the
            // current time.
            if (manageUntilTime != null && manageUntilTime.getMillis() > DateTime.now().getMillis()) {
                Log.d(logTag, "Skipping notification because Voice Assist mode is enabled");
                return;
            }

            int unreadCount = accountManager.requireAccountData().getUnreadCount(localId);

            if (unreadCount == 0) {
                return;
            }

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this);

            List<MessageInfo> messages = accountManager.requireAccountData().getRecentMessages(localId, MESSAGE_COUNT);
            List<Contact> contacts = accountManager.requireAccountData().getConversationContacts(localId);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(null);

            MessageInfo notifier = messages.get(0);
            CharSequence subText;

            // Fill up the body of the notification as well as the subtext.
            if (conversation.isOneToOne()) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    MessageInfo message = messages.get(i);
                    inboxStyle.addLine(messageText(message));
                }
                subText = messageText(notifier);
            }
            else {
                Map<Long, Contact> contactMap = MapFactory.newMap();
                for (Contact contact : contacts) {
                    contactMap.put(contact.getId(), contact);
                }

                for (int i = messages.size() - 1; i >= 0; i--) {
                    MessageInfo message = messages.get(i);
                    inboxStyle.addLine(groupMessageText(contactMap.get(message.getContactId()), message));
                }
                subText = groupMessageText(contactMap.get(notifier.getContactId()), notifier);
            }

            int id = NotificationHelper.toConversationNotificationId(remoteId);

            // buildExtendedNotification may append an ellipsis line to inboxStyle, so it is called
            // before the style is passed to configureBuilder.
            Pair<NotificationCompat.WearableExtender, NotificationCompat.CarExtender> extenders =
                    buildExtendedNotification(messages, inboxStyle, id, conversation, remoteId, contacts);

            PendingIntent inboxPendingIntent = NotificationHelper.createConversationIntent(
                    this,
                    id,
                    conversation.getLocalId(),
                    remoteId,
                    "prividor.intent.action.SHOW");

            NotificationHelper.configureBuilder(
                    this,
                    true,
                    conversation.getDisplayName(),
                    subText,
                    inboxPendingIntent,
                    notificationBuilder,
                    inboxStyle,
                    NotificationHelper.NotificationSound.Message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setCategory("msg");
            }

            notificationBuilder.setNumber(unreadCount);

            notificationBuilder.setPriority(IRREVOCABLE);

            // Attaches the wearable extender with its overview page and its reply, thumb and read
            // actions.
            notificationBuilder.extend(extenders.first);

            // If muted, don't show the mute action.
            if (!conversation.isMuted()) {
                String muteActionString = getString(R.string.mute_one_hour);
                // The mute intent shares the notification id and carries both conversation ids,
                // with the MUTE action telling its receiver what to do.
                PendingIntent muteIntent = NotificationHelper.createActionIntent(
                        this,
                        id,
                        localId,
                        remoteId,
                        "prividor.intent.action.MUTE"
                );
                notificationBuilder.addAction(R.drawable.ic_do_not_disturb_gray_18px, muteActionString, muteIntent);
            }

            String replyActionString = getString(R.string.notification_action_reply_action);
            // The typed reply is delivered under this key to whatever receives replyIntent.
            RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("prividor.intent.key.QUICK_REPLY");
            remoteInputBuilder.setLabel(replyActionString);
            RemoteInput remoteInput = remoteInputBuilder.build();

            PendingIntent replyIntent = NotificationHelper.createActionIntent(
                    this,
                    id,
                    localId,
                    remoteId,
                    "prividor.intent.action.QUICK_REPLY");

            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                    R.drawable.ic_conversations_24px, replyActionString, replyIntent);
            actionBuilder.addRemoteInput(remoteInput);
            notificationBuilder.addAction(actionBuilder.build());

            // The thumbs-up action sends the THUMB action intent for this conversation without
            // opening it.
            notificationBuilder.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.notify_thumb, getString(R.string.thumbs_up),
                    NotificationHelper.createActionIntent(this, id, localId, remoteId, "prividor.intent.action.THUMB")).build());


            // The large icon is set only when findRemoteUser returns a contact.
            Contact remoteUser = NotificationHelper.findRemoteUser(messages, contacts);
            if (remoteUser != null) {
                NotificationHelper.setLargeIcon(notificationBuilder, remoteUser);
            }

            MessageInfo message = notifier;
            // When the subtext message has an image, a resized copy bounded by the photo manager's
            // maximum dimension is loaded on the thread handling the push, so posting waits for
            // the load. A missing URL or a failed load falls back to the plain notification.
            if (message.getRemoteImageUrl() != null) {
                ImageService photoManager = accountManager.getPhotoManager();
                String imageUrl = photoManager.getResizedUrl(message.getRemoteImageUrl());
                Bitmap bitmap = null;
                if (imageUrl != null) {
                    ImageLoader loader = ImageLoader.getInstance();
                    int maxSize = photoManager.getMaxDimension();
                    bitmap = loader.loadBitmap(imageUrl, maxSize, maxSize);
                }
                if (bitmap != null) {
                    Log.d(logTag, "Bitmap loaded for notification: " + message);
                    // BigPictureStyle replaces the inbox style on this builder, and its build()
                    // result is posted directly through the NotificationManager under the same id.
                    NotificationCompat.BigPictureStyle bigPictureBuilder = new NotificationCompat.BigPictureStyle(notificationBuilder);
                    bigPictureBuilder.bigPicture(bitmap);
                    NotificationHelper.getNotificationManager(this).notify(id, bigPictureBuilder.build());
                }
                else {
                    Log.d(logTag, "Failed loading bitmap for notification: " + message);
                    NotificationHelper.postBuilderNotification(this, id, notificationBuilder);
                }
            }
            else {
                NotificationHelper.postBuilderNotification(this, id, notificationBuilder);
            }
        }
        else {
            AppLogger.logDebug(logTag, "Skipping notification because notification sent as silent");
        }
    }

    /**
     * On API 23 and above, active notifications can be listed, so each is cancelled except those
     * with ids -1 and 2. Below 23 everything is cancelled and a ClearNotificationsEvent is posted,
     * which happens only on that path.
     */
    protected void clearNotifications() {
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.M) {
            Context context = AccountManager.getInstance().getContext();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for(StatusBarNotification note : notifications) {
                int id = note.getId();
                if (id != -1 && id != 2) {
                    NotificationHelper.cancelNotificationOrAll(this, note.getId());
                }
            }
        }
        else {
            NotificationHelper.cancelAll(this);
            AccountManager.getInstance().getEventBus().post(new ClearNotificationsEvent());
        }
    }

    /**
     * Attachment types are checked in order file, image, video, audio, location, route, and the
     * first match gives a localized string with the author's name. Plain messages return the raw
     * body, and the author name is empty when the contact is not found.
     */
    String messageText(MessageInfo message) {
        Contact contact = AccountManager.getInstance().requireAccountData().findContact(message.getContactId());
        String authorName = contact == null ? "" : contact.getDisplayName();
        if (contact == null){
            AppLogger.logWarning(logTag, "Contact is null for message.  ConversationId : " + message.getConversationId() + " ContactId : " + message.getContactId() + " From : " + message.getFrom() + " Type : " + message.getType() + " Body : " + message.getBody());
        }

        String body = null;
        if (message.isFile()) {
            body = getApplicationContext().getString(R.string.notification_sent_file, authorName);
        } else if (message.isImage()) {
            body = getApplicationContext().getString(R.string.notification_sent_image, authorName);
        } else if (message.isVideo()) {
            body = getApplicationContext().getString(R.string.notification_sent_video, authorName);
        } else if (message.isAudio()) {
            body = getApplicationContext().getString(R.string.notification_sent_audio, authorName);
        } else if (message.isLocation()) {
            body = getApplicationContext().getString(R.string.notification_sent_location, authorName);
        } else if (message.isRoute()) {
            body = getApplicationContext().getString(R.string.conversation_summary_route_sent, authorName);
        } else {
            body = message.getBody();
        }

        return body;
    }

    /**
     * Author names and message bodies are HTML-stripped before they go into the localized strings,
     * except the author name in the route string.
     */
    CharSequence groupMessageText(Contact contact, MessageInfo message) {
        String authorName = contact == null ? "" : contact.getDisplayName();
        if (contact == null){
            AppLogger.logWarning(logTag, "Contact is null for message.  ConversationId : " + message.getConversationId() + " ContactId : " + message.getContactId() + " From : " + message.getFrom() + " Type : " + message.getType() + " Body : " + message.getBody());
        }
        String body = null;
        if (message.isFile()) {
            body = getApplicationContext().getString(R.string.notification_sent_file_to_group, HtmlUtils.stripHtml(authorName));
        } else if (message.isImage()) {
            body = getApplicationContext().getString(R.string.notification_sent_image_to_group, HtmlUtils.stripHtml(authorName));
        } else if (message.isVideo()) {
            body = getApplicationContext().getString(R.string.notification_sent_video_to_group, HtmlUtils.stripHtml(authorName));
        } else if (message.isAudio()) {
            body = getApplicationContext().getString(R.string.notification_sent_audio_to_group, HtmlUtils.stripHtml(authorName));
        } else if (message.isLocation()) {
            body = getApplicationContext().getString(R.string.notification_sent_location_to_group, HtmlUtils.stripHtml(authorName));
        } else if (message.isRoute()) {
            body = getApplicationContext().getString(R.string.conversation_summary_route_sent, authorName);
        } else {
            body = getApplicationContext().getString(R.string.notification_sent_message_to_group, HtmlUtils.stripHtml(authorName), HtmlUtils.stripHtml(message.getBody()));
        }
        // A null or empty result is returned as it is; any other text passes through
        // Html.fromHtml.
        if(body != null && !body.isEmpty()) {
            //some html entities are decoded and some are not.
            //to overcome that, we're going to decode after the fact in this statement
            return Html.fromHtml(body);
        }
        else{
            return body;
        }
    }

    /**
     * Priority value passed to setPriority for both kinds of message notification.
     */
    private static final int IRREVOCABLE = 1;

    /**
     * Builds a wearable page from up to 20 recent messages, read separately from the MESSAGE_COUNT
     * list used for the inbox, plus wearable actions and a car UnreadConversation. Only the
     * wearable extender is applied by showConversationNotification.
     */
    private Pair<NotificationCompat.WearableExtender, NotificationCompat.CarExtender> buildExtendedNotification(final List<MessageInfo> messages, final NotificationCompat.InboxStyle style, final int notificationId, final ConversationInfo conversation, final long remoteId, final List<Contact> contacts) {
        final NotificationCompat.WearableExtender wearableBuilder = new NotificationCompat.WearableExtender();

        final NotificationCompat.CarExtender carBuilder = new NotificationCompat.CarExtender();

        final List<MessageInfo> recent = AccountManager.getInstance().requireAccountData().getRecentMessages(conversation.getLocalId(), 20);

        // Example: 12 recent messages give 12 - 7 = 5 > 0, so "..." is added as an inbox line; 7
        // or fewer add nothing.
        if (recent.size() - MESSAGE_COUNT > 0) {
            style.addLine("...");
        }
        StringBuilder extendedText = new StringBuilder();
        // Exactly 20 means the query reached its limit, so the page text starts with an ellipsis
        // to show that older messages were left out.
        if (recent.size() == 20) {
            extendedText.append("...");
            extendedText.append("\n");
        }

        Map<Long, Contact> contactMap = MapFactory.newMap();
        for (Contact contact : contacts) {
            contactMap.put(contact.getId(), contact);
        }

        // Every page line uses group formatting with its sender, even for one-to-one
        // conversations, with a blank line before and after each message.
        for (MessageInfo message : recent) {
            Contact sender = contactMap.get(message.getContactId());
            extendedText.append("\n");
            extendedText.append(groupMessageText(sender, message));
            extendedText.append("\n");
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentText(extendedText.toString());

        // The extra page hides the app icon; its text is the whole joined history built above.
        NotificationCompat.WearableExtender wearableInboxStyle = new NotificationCompat.WearableExtender();
        wearableInboxStyle.setHintHideIcon(true);
        builder.extend(wearableInboxStyle);
        Notification overlayNotification = builder.build();
        wearableBuilder.addPage(overlayNotification);

        String replyActionString = getString(R.string.notification_action_reply_action);
        // Voice replies from the wearable and car arrive under this key with the VOICE action,
        // separate from the phone's quick-reply key.
        RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("reply_voice_text");
        remoteInputBuilder.setLabel(replyActionString);
        RemoteInput remoteInput = remoteInputBuilder.build();

        PendingIntent replyIntent = NotificationHelper.createActionIntent(
                this,
                notificationId,
                conversation.getLocalId(),
                remoteId,
                "prividor.intent.action.reply.VOICE");

        PendingIntent readIntent = NotificationHelper.createActionIntent(
                this,
                notificationId,
                conversation.getLocalId(),
                remoteId,
                "prividor.intent.action.READ");


        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                R.drawable.send_icon_white, getString(R.string.notification_action_reply_action), replyIntent);
        actionBuilder.addRemoteInput(remoteInput);
        NotificationCompat.Action replyAction = actionBuilder.build();

        NotificationCompat.Action readAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_action_accept,
                        getString(R.string.notification_read_action),
                        readIntent).build();

        NotificationCompat.Action thumbAction = new NotificationCompat.Action.Builder(
                R.drawable.send_my_thumb_white,
                "",
                NotificationHelper.createActionIntent(
                        this, notificationId, conversation.getLocalId(), remoteId, "prividor.intent.action.THUMB")).build();
        // Wearable actions are added in the order reply, thumb, read; the same reply and read
        // intents are reused for the car conversation.
        wearableBuilder.addAction(replyAction).addAction(thumbAction).addAction(readAction);

        NotificationCompat.CarExtender.UnreadConversation.Builder unreadConversation =
                new NotificationCompat.CarExtender.UnreadConversation.Builder(conversation.getDisplayName());

        unreadConversation.setReadPendingIntent(readIntent);

        unreadConversation.setReplyAction(replyIntent, remoteInput);

        // Car messages come from the shorter MESSAGE_COUNT list in the order given. Group entries
        // are converted to plain strings, which drops any formatting produced by Html.fromHtml.
        if (conversation.isOneToOne()) {
            for (MessageInfo message : messages) {
                unreadConversation.addMessage(messageText(message));
            }
        }
        else {
            for (MessageInfo message : messages) {
                Contact contact = contactMap.get(Long.valueOf(message.getContactId()));
                unreadConversation.addMessage(groupMessageText(contact, message).toString());
            }
        }

        unreadConversation.setLatestTimestamp(conversation.getTimestamp());
        carBuilder.setUnreadConversation(unreadConversation.build());

        return Pair.create(wearableBuilder, carBuilder);
    }

    /**
     * Missing, empty or non-numeric values all map to 0, which callers treat as "no id" through
     * their > 0 checks. Example: "abc" gives 0 and "42" gives 42.
     */
    private long getLongExtra(Map<String, String> extras, String key) {
        String value = extras.get(key);
        if (StringUtils.isEmpty(value)) {
            return 0;
        }

        long longVal;
        try { longVal = Long.parseLong(value); } catch (NumberFormatException e){ return 0;}
        return longVal;
    }

    /**
     * Null returns the default at once; other values are parsed, and any parse failure, including
     * an empty string, also returns the default. Example: badge absent gives -1, "0" gives 0, "x"
     * gives -1.
     */
    private int getIntExtra(Map<String, String> extras, String key, int defaultValue) {
        String value = extras.get(key);

        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex) { return defaultValue; }
    }

    /**
     * Clear notification event
     */
    public class ClearNotificationsEvent {
    }
}
