/*
 * Signs in, seeds a one-to-one conversation with Bob and delivers a phone-call push to
 * NotificationService. The activity the push starts must be IncomingCallActivity showing Bob's
 * name. Choosing the second canned reply must send it to the conversation as the user's first
 * message and finish the ringing screen.
 */
package com.prividor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.prividor.android.AppTestBase;
import com.prividor.android.notifications.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.api.ApiServer;

/** Job 43: a push about a phone call for a conversation rings, and a canned reply goes to it as a text. */
public class IncomingCallTest extends AppTestBase {

    @Test
    public void phoneCallPushRingsAndCannedReplyIsSentToTheConversation() {
        signIn(ME);
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long conversation = ApiServer.addConversation(null, ME, "bob@acme.example");
        ApiServer.addMessage(conversation, "bob@acme.example", "Are you free?");
        waitUntil(() -> account().getCallSession() != null); // made by the sign-in, off the main thread

        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("action", "phone_call").addData("conversation_id", String.valueOf(conversation))
                .addData("phone_number", "+14155550123").build());
        // launchNext sets up the next started activity; the cast fails the test if the push
        // started something else.
        IncomingCallActivity ringing = (IncomingCallActivity) launchNext();
        assertTrue(texts(ringing.getWindow().getDecorView()), texts(ringing.getWindow().getDecorView()).contains("Bob"));

        ringing.onClickMessageCaller();
        shadowOf(Looper.getMainLooper()).idle();
        ListView replies = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Position 1 is the second reply; its text is read from the adapter first, so the server
        // checks below compare the same string.
        String reply = replies.getAdapter().getItem(1).toString();
        replies.performItemClick(replies.getChildAt(1), 1, 1);

        waitUntil(() -> ApiServer.messageBodies(conversation).contains(reply));
        // Index 0 of the user's messages: the reply must be the first message sent from this
        // address.
        assertEquals(reply, ApiServer.messagesFrom(ME).get(0));
        assertTrue(ringing.isFinishing());
    }
}
