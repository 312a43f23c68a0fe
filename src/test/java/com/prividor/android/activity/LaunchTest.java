/*
 * Feeds intents through MainActivity and checks which screen it starts and with which extras.
 * While signed out, a group link goes to LoginActivity carrying the link. After sign-in and a
 * stored conversation, the launcher goes to the inbox, and group, conversation, mailto,
 * short-address and file links go to the join, conversation, compose and content screens. The
 * other test checks a link with participants and a title.
 */
package com.prividor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.prividor.android.AppTestBase;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.compose.RecipientInfo;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.JoinGroupActivity;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.signup.LoginActivity;

import org.junit.Test;

import stubs.api.ApiServer;

/** Job 1: the launcher and the links MainActivity routes. */
public class LaunchTest extends AppTestBase {

    /** Launches MainActivity with the intent and returns the intent of the screen it started last. */
    private Intent route(Intent intent) {
        // launch sets up the activity and idles the main looper, so the activities it starts are
        // recorded before they are read.
        launch(MainActivity.class, intent.setClass(app, MainActivity.class));
        Intent next = null;
        // All started activities are drained and only the last is kept, so a screen started after
        // an intermediate one is the one returned, and none are left for the next call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) next = i;
        return next;
    }

    private Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void aLinkToOnePersonWithATitleComposesATitledConversation() {
        signIn(ME);
        Intent compose = route(view("https://teamchat-app.example/cnv/?participants=bob@acme.example&title=Launch%20plans"));
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("Launch plans", compose.getStringExtra("title"));
    }

    @Test
    public void routesLaunchAndLinks() {
        // Before sign-in, the group link is passed on whole as LoginActivity's data.
        Intent signedOut = route(view("https://tchat.example/g/sales-team"));
        assertEquals(LoginActivity.class.getName(), signedOut.getComponent().getClassName());
        assertEquals("https://tchat.example/g/sales-team", signedOut.getDataString());

        long conversation = ApiServer.addConversation("Launch plans", ME, "bob@acme.example");
        ApiServer.addMessage(conversation, "bob@acme.example", "hello");
        signIn(ME);
        // The launcher and link checks run only after the conversation is stored locally.
        waitUntil(() -> account().requireAccountData().getConversationRecordByRemote(conversation) != null);

        Intent launcher = route(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(InboxActivity.class.getName(), launcher.getComponent().getClassName());

        Intent group = route(view("https://tchat.example/g/sales-team"));
        assertEquals(JoinGroupActivity.class.getName(), group.getComponent().getClassName());
        // The path segment after /g/ becomes the group token.
        assertEquals("sales-team", group.getStringExtra("groupToken"));

        Intent link = route(view("https://teamchat-app.example/cnv/" + conversation + "?body=see%20you"));
        assertEquals(ConversationActivity.class.getName(), link.getComponent().getClassName());
        // The path segment after /cnv/ is read as the remote id; the body query parameter is not
        // checked here.
        assertEquals(conversation, link.getLongExtra("conversationRemoteId", 0));

        Intent mail = route(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:carol@acme.example")));
        assertEquals(ComposeActivity.class.getName(), mail.getComponent().getClassName());
        RecipientInfo to = mail.<RecipientInfo>getParcelableArrayListExtra("selectedComposableContacts").get(0);
        assertEquals("carol@acme.example", to.getAddress());

        // A single path segment holding an address routes to compose with that address as the
        // recipient.
        Intent shortLink = route(view("https://tchat.example/dave@acme.example"));
        assertEquals(ComposeActivity.class.getName(), shortLink.getComponent().getClassName());
        to = shortLink.<RecipientInfo>getParcelableArrayListExtra("selectedComposableContacts").get(0);
        assertEquals("dave@acme.example", to.getAddress());

        Intent file = route(view("https://teamchat-app.example/files/report.pdf"));
        assertEquals(ContentDetailActivity.class.getName(), file.getComponent().getClassName());
        assertEquals("https://teamchat-app.example/files/report.pdf", file.getStringExtra("contentUrl"));
    }
}
