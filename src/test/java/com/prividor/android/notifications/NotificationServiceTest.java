/*
 * Tests push handling and notification actions. deliver builds a NotificationService and hands it
 * a data message on a separate thread. The tests then read the posted notifications and channels
 * through the shadow NotificationManager. Conversation, bulletin, request and call pushes are
 * checked for title, text, channel, importance and sound. The action tests take the intent saved
 * behind a notification action, run NotificationActionBroadcastReceiver on it directly, and poll
 * the stub ApiServer until the reply, mute, read, thumbs-up or retried message shows there.
 */
package com.prividor.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.prividor.android.AppTestBase;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.PrividorClientImpl;
import com.prividor.android.realtime.TlsBroker;
import com.prividor.android.realtime.mqtt.MqttConnectionManager;
import com.prividor.android.signup.LoginActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 47 (a push arrives) and job 48 (the notification's actions). */
public class NotificationServiceTest extends AppTestBase {

    private static final String BOB = "bob@acme.example";

    /** Hands the service a data message as FCM delivers it: on a worker thread of its own. */
    private void deliver(String... keyValues) throws Exception {
        waitUntil(() -> account().getCallSession() != null); // the last step of sign-in's set-up
        Bundle data = new Bundle();
        // Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException
        // when reading the value for the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // onMessageReceived runs on its own thread, and the test waits for that thread to end
        // before reading notifications.
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        fcm.start();
        waitUntil(() -> !fcm.isAlive());
        waitUntil(() -> true);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private long conversationWithMessageFromBob(String body) {
        ApiServer.addTalker(BOB, "Bob", "Baker");
        long conversation = ApiServer.addConversation("Launch", ME, BOB);
        ApiServer.addMessage(conversation, BOB, body);
        return conversation;
    }

    /** The intent behind the notification's action for the given receiver action. */
    private static Notification.Action action(Notification shown, String intentAction) {
        for (Notification.Action a : shown.actions) {
            // The action is matched on the action string of the intent saved in its PendingIntent.
            // The first match is returned, and the test fails if there is none.
            if (intentAction.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) return a;
        }
        throw new AssertionError("no action " + intentAction);
    }

    @Test
    public void newMessagePushShowsNotificationOnTheMessageChannel() throws Exception {
        signIn(ME);
        long conversation = conversationWithMessageFromBob("Ship it today");

        deliver("conversation_id", String.valueOf(conversation), "alert", "Bob: Ship it today");

        // The notification is looked up under the id NotificationHelper derives from the
        // conversation id.
        Notification shown = notifications().getNotification(NotificationHelper.toConversationNotificationId(conversation));
        assertEquals("Launch", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Ship it today"));
        // From Android 8 the channel gives the sound: NotificationCompat drops the builder's own sound.
        assertEquals("10001", shown.getChannelId());
        // Importance and sound are read from the registered channel itself, not from the
        // notification.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("10001");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
    }

    @Test
    public void aConversationWithMoreMessagesThanTheNotificationShowsMarksTheRestWithDots() throws Exception {
        signIn(ME);
        long conversation = conversationWithMessageFromBob("message 1");
        // Adds messages 2 to 8, so the server holds eight messages, one more than the notification
        // lists. The oldest is therefore left out.
        for (int i = 2; i <= 8; i++) ApiServer.addMessage(conversation, BOB, "message " + i);

        deliver("conversation_id", String.valueOf(conversation), "alert", "Bob: message 8");

        Notification shown = notifications().getNotification(NotificationHelper.toConversationNotificationId(conversation));
        CharSequence[] lines = shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(8, lines.length); // the newest seven, then the marker
        assertEquals("...", lines[7].toString());
    }

    @Test
    public void voipCallPushRingsOnTheCallChannel() throws Exception {
        // The broker runs on a local port, and the stub server's MQTT settings point at it before
        // sign-in. The wait below checks that the account data carries a port.
        TlsBroker broker = new TlsBroker();
        try {
            ApiServer.setMqtt("127.0.0.1", broker.port);
            ApiServer.addTalker(BOB, "Bob", "Baker");
            launch(LoginActivity.class, new Intent(app, LoginActivity.class));
            signIn(ME);
            waitUntil(() -> account().requireAccountData().getMqtt().getPort() != null);
            // The real-time connection is opened before the call push is delivered.
            connectRealTime();

            deliver("action", "voip_call", "caller", BOB, "call_token", "call-47", "display_name", "Bob Baker",
                    "timestamp", DateTime.now().toString());
            // the ringing notification is the one on the call channel
            waitUntil(() -> notifications().getAllNotifications().stream().anyMatch(n -> "10002".equals(n.getChannelId())));
            // Several notifications can be posted, so the ringing one is picked by call channel
            // id.
            Notification ringing = notifications().getAllNotifications().stream().filter(n -> "10002".equals(n.getChannelId())).findFirst().get();
            assertEquals("Bob Baker", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("10002");
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertEquals(Settings.System.DEFAULT_RINGTONE_URI, channel.getSound());
        } finally {
            // The finally block resets the connection manager when one exists and stops the
            // broker, even after a failed assertion.
            if (MqttConnectionManager.get() != null) MqttConnectionManager.get().reset();
            broker.stop();
        }
    }

    @Test
    public void bulletinAndRequestPushesShowTheirOwnNotificationsAndTheBulletinIsDismissed() throws Exception {
        signIn(ME);
        deliver("bulletin_id", "4242", "bulletin_type", "info", "alert", "Office closed Friday");
        deliver("action", "request_opened", "request_id", "77", "hotline_name", "IT Help", "alert", "Printer jammed");

        // The bulletin id goes through nextNotificationId and the request id through
        // parseNotificationId, matching how each notification is looked up.
        Notification bulletin = notifications().getNotification(NotificationHelper.nextNotificationId(4242));
        assertEquals(app.getString(com.prividor.android.R.string.bulletin_default_title),
                bulletin.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Office closed Friday", bulletin.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification request = notifications().getNotification(NotificationHelper.parseNotificationId("77"));
        assertEquals("IT Help", request.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Printer jammed", request.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Dismissing the bulletin (job 48) takes its notification away and leaves the request's.
        new NotificationActionBroadcastReceiver().onReceive(app, new Intent(app, NotificationActionBroadcastReceiver.class)
                .setAction("prividor.intent.action.dismiss_bulletin").putExtra("bulletinId", 4242L));
        // Dismissing with bulletinId 4242 as a long removes the bulletin notification only.
        assertNull(notifications().getNotification(NotificationHelper.nextNotificationId(4242)));
        assertNotNull(notifications().getNotification(NotificationHelper.parseNotificationId("77")));
    }

    @Test
    public void replyAndMuteFromTheNotificationReachTheServer() throws Exception {
        signIn(ME);
        long conversation = conversationWithMessageFromBob("Lunch?");
        deliver("conversation_id", String.valueOf(conversation), "alert", "Bob: Lunch?");
        Notification shown = notifications().getNotification(NotificationHelper.toConversationNotificationId(conversation));

        Notification.Action reply = action(shown, "prividor.intent.action.QUICK_REPLY");
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // The typed text is stored under the action's first RemoteInput result key and added to
        // the saved intent, as the system does when the user replies.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Sure, at noon");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(reply.getRemoteInputs()[0].getResultKey()).build()},
                replyIntent, typed);
        new NotificationActionBroadcastReceiver().onReceive(app, replyIntent);
        waitUntil(() -> ApiServer.messageBodies(conversation).equals(Arrays.asList("Lunch?", "Sure, at noon")));

        // before is taken ahead of the mute, so the window below covers the moment the server
        // handles it.
        long before = System.currentTimeMillis();
        new NotificationActionBroadcastReceiver().onReceive(app,
                shadowOf(action(shown, "prividor.intent.action.MUTE").actionIntent).getSavedIntent());
        waitUntil(() -> ApiServer.mutedUntilBy(conversation, ME) != null);
        long until = DateTime.parse(ApiServer.mutedUntilBy(conversation, ME)).getMillis();
        // The mute must last about an hour: until lies between before plus 3,590,000 ms, a 10 s
        // margin under one hour, and now plus 3,600,000 ms.
        assertTrue(until >= before + 3_590_000L && until <= System.currentTimeMillis() + 3_600_000L);
    }

    @Test
    public void markReadAndThumbsUpFromTheNotificationReachTheServer() throws Exception {
        signIn(ME);
        long conversation = conversationWithMessageFromBob("Ready?");
        // Bob's message is the conversation's first, so its id is what the read action must record
        // as last viewed.
        long bobsMessage = ApiServer.messageIds(conversation).get(0);
        deliver("conversation_id", String.valueOf(conversation), "alert", "Bob: Ready?");
        Notification shown = notifications().getNotification(NotificationHelper.toConversationNotificationId(conversation));

        // Nothing has been viewed yet, so the server reports 0.
        assertEquals(0, ApiServer.lastViewedBy(conversation, ME));
        // Mark read is offered on the wearable page of the notification.
        for (NotificationCompat.Action a : new NotificationCompat.WearableExtender(shown).getActions()) {
            Intent intent = shadowOf(a.getActionIntent()).getSavedIntent();
            // Of the wearable actions, only READ is fired.
            if ("prividor.intent.action.READ".equals(intent.getAction())) new NotificationActionBroadcastReceiver().onReceive(app, intent);
        }
        waitUntil(() -> ApiServer.lastViewedBy(conversation, ME) == bobsMessage);

        new NotificationActionBroadcastReceiver().onReceive(app,
                shadowOf(action(shown, "prividor.intent.action.THUMB").actionIntent).getSavedIntent());
        // The thumb action must add a second message after "Ready?".
        waitUntil(() -> ApiServer.messageBodies(conversation).equals(Arrays.asList("Ready?", "\uD83D\uDC4D")));
    }

    @Test
    public void retryFromTheFailedSendNotificationSendsTheMessage() throws Exception {
        long conversation = conversationWithMessageFromBob("Where are you?");
        ConversationInfo info = signInAndSync(conversation);
        PrividorClient up = account().getApiClient();
        PrividorClient down = new PrividorClientImpl(app, account().getUserAgent(), "http://127.0.0.1:1"); // nothing listens there
        // The unreachable client reuses the working client's auth token, so only the connection
        // differs.
        down.setAuthToken(up.getAuthToken());
        account().setApiClient(down);
        // This send through the unreachable client must end in a failure notification under the
        // conversation's notification id.
        account().sendTextMessage(info, "Running late");
        int id = NotificationHelper.toConversationNotificationId(conversation);
        waitUntil(() -> notifications().getNotification(id) != null);
        // The working client is restored before Retry, so the resend reaches the stub server.
        account().setApiClient(up);

        new NotificationActionBroadcastReceiver().onReceive(app,
                shadowOf(action(notifications().getNotification(id), "prividor.intent.action.retry.SEND").actionIntent).getSavedIntent());
        waitUntil(() -> ApiServer.messageBodies(conversation).equals(Arrays.asList("Where are you?", "Running late")));
    }
}
