/*
 * Robolectric tests for sending into conversations: plain text shared in with ACTION_SEND, a
 * forwarded route message with a note, and a file link sent to a person. On the share screen, a
 * conversation row is tapped and send is pressed, which starts ShareService. The shadow
 * application only records that start, so each test builds and runs the service itself. Results
 * are checked against the message bodies and conversations that ApiServer stores.
 */
package com.prividor.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import app.model2.MessageInfo;
import stubs.api.ApiServer;

/** Job 27: text shared from another app reaches the conversation picked on the share screen. */
public class ShareTest extends AppTestBase {

    /**
     * Scans only the list's current children, so a row that has not been laid out yet gives null,
     * and callers wait until it is non-null.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void sharedTextIsPostedToThePickedConversation() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("ada@acme.example", "Ada", "King");
        // addConversation returns the remote id. Only Launch is synced at sign-in, so Docks is
        // awaited separately by its remote id.
        long launch = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        long conv = ApiServer.addConversation("Docks", ME, "ada@acme.example");
        signInAndSync(launch);
        waitUntil(() -> account().requireAccountData().getConversationRecordByRemote(conv) != null);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // no screen of the app is started when the other app shares into it
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "the deck: https://files.example/deck");
        // Launched straight from the SEND intent, with no other screen of the app before it.
        ShareActivity screen = launch(ShareActivity.class, send);
        ViewGroup list = screen.findViewById(R.id.recycler_view);
        // both conversations show on the phone's screen, the second one too, without a scroll
        waitUntil(() -> row(list, "Launch") != null && row(list, "Docks") != null);
        // getBottom is measured from the list's top, so a value within getHeight means the row
        // ends inside the visible list.
        assertTrue(row(list, "Docks").getBottom() <= list.getHeight());
        row(list, "Docks").performClick();
        screen.findViewById(R.id.button_send).performClick();

        // The send press starts ShareService. The service is then built and started by hand, with
        // flags 0 and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ShareService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ShareService.class, service).create().startCommand(0, 1);
        waitUntil(() -> ApiServer.messageBodies(conv).size() == 1);
        // The conversation must hold exactly the shared text, once.
        assertEquals(Arrays.asList("the deck: https://files.example/deck"), ApiServer.messageBodies(conv));
    }

    @Test
    public void aForwardedRouteWithTextReachesThePickedConversationAndTheSendingStops() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long launch = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        long docks = ApiServer.addConversation("Docks", ME, "bob@acme.example");
        ApiServer.addRouteMessage(launch, "bob@acme.example", "Pilot run",
                "{\"id\":\"r4\",\"name\":\"Pilot run\",\"stops\":[{\"label\":\"A\",\"name\":\"Pier 1 gate\"}]}");
        long local = signInAndSync(launch).getLocalId();
        waitUntil(() -> account().requireAccountData().getConversationRecordByRemote(docks) != null);
        // The route message has to be stored locally before it can be read for the forward intent.
        waitUntil(() -> account().requireAccountData().getLatestMessageRecord(local) != null);
        MessageInfo route = account().requireAccountData().getLatestMessageRecord(local);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The forward intent carries the route message and the local id of its conversation.
        ShareActivity screen = launch(ShareActivity.class, ShareActivity.createForwardIntent(app, route, local));
        ViewGroup list = screen.findViewById(R.id.recycler_view);
        waitUntil(() -> row(list, "Docks") != null);
        row(list, "Docks").performClick();
        ((TextView) screen.findViewById(R.id.edit_text_sharing)).setText("on my way");
        screen.findViewById(R.id.button_send).performClick();

        // get() returns the service instance, whose stop state is checked at the end.
        ShareService service = Robolectric.buildService(ShareService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitUntil(() -> ApiServer.messageBodies(docks).size() == 2);
        // Two bodies, in order: the route's summary line and then the typed note.
        assertEquals(Arrays.asList("You sent a route", "on my way"), ApiServer.messageBodies(docks));
        // both sends are counted, so the service stops itself
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** A file link sent to a person with no conversation yet starts one that holds the file. */
    @Test
    public void aFileLinkSentToAPersonWithNoConversationStartsOneWithTheFile() {
        ApiServer.addTalker("ada@acme.example", "Ada", "King");
        signInAndSync(ApiServer.addConversation("Launch", ME, "ada@acme.example"));
        // The local contact id is what sendMessageToTalker takes.
        long ada = account().requireAccountData().getContactByEmail("ada@acme.example").getId();
        // as the share screen sends a file to a picked person
        account().sendMessageToTalker(ada, MessageInfo.createFileFromUrl("https://files.example/deck.pdf"));
        // Launch plus the new conversation makes two, and the new one is read at index 1.
        waitUntil(() -> ApiServer.conversationsOf("ada@acme.example").size() == 2);
        long conv = ApiServer.conversationsOf("ada@acme.example").get(1);
        // The first message's content_name must equal the URL's last path segment, deck.pdf.
        assertEquals("deck.pdf", ApiServer.message(ApiServer.messageIds(conv).get(0)).path("content_name").asText());
    }
}
