package com.prividor.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.prividor.android.AppTestBase;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import stubs.api.ApiServer;

/** Job 47 (a push arrives) and job 48 (the notification's actions reach the server). */
public class NotificationServiceTest extends AppTestBase {

    private static final String BOB = "bob@acme.example";

    /** Hands the service a data message as FCM delivers it: on a worker thread of its own. */
    private void deliver(String... keyValues) throws Exception {
        waitUntil(() -> account().getCallSession() != null); // the last step of sign-in's set-up
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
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
            if (intentAction.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) return a;
        }
        throw new AssertionError("no action " + intentAction);
    }

    @Test
    public void newMessagePushShowsNotificationOnTheMessageChannel() throws Exception {
        signIn(ME);
        long conversation = conversationWithMessageFromBob("Ship it today");

        deliver("conversation_id", String.valueOf(conversation), "alert", "Bob: Ship it today");

        Notification shown = notifications().getNotification(NotificationHelper.toConversationNotificationId(conversation));
        assertEquals("Launch", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Ship it today"));
        // From Android 8 the channel gives the sound: NotificationCompat drops the builder's own sound.
        assertEquals("10001", shown.getChannelId());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("10001");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
    }

    @Test
    public void bulletinAndRequestPushesShowTheirOwnNotifications() throws Exception {
        signIn(ME);
        deliver("bulletin_id", "4242", "bulletin_type", "info", "alert", "Office closed Friday");
        deliver("action", "request_opened", "request_id", "77", "hotline_name", "IT Help", "alert", "Printer jammed");

        Notification bulletin = notifications().getNotification(NotificationHelper.nextNotificationId(4242));
        assertEquals(app.getString(com.prividor.android.R.string.bulletin_default_title),
                bulletin.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Office closed Friday", bulletin.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification request = notifications().getNotification(NotificationHelper.parseNotificationId("77"));
        assertEquals("IT Help", request.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Printer jammed", request.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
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
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Sure, at noon");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(reply.getRemoteInputs()[0].getResultKey()).build()},
                replyIntent, typed);
        new NotificationActionBroadcastReceiver().onReceive(app, replyIntent);
        waitUntil(() -> ApiServer.messageBodies(conversation).equals(Arrays.asList("Lunch?", "Sure, at noon")));

        long before = System.currentTimeMillis();
        new NotificationActionBroadcastReceiver().onReceive(app,
                shadowOf(action(shown, "prividor.intent.action.MUTE").actionIntent).getSavedIntent());
        waitUntil(() -> ApiServer.mutedUntilBy(conversation, ME) != null);
        long until = DateTime.parse(ApiServer.mutedUntilBy(conversation, ME)).getMillis();
        assertTrue(until >= before + 3_590_000L && until <= System.currentTimeMillis() + 3_600_000L);
    }
}
