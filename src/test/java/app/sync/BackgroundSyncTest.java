/*
 * Seeds ApiServer with a talker, a conversation and its message, then signs in and opens the
 * inbox. It then waits for the background sync to store the conversation, its latest message, the
 * contact and a positive message edit period.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prividor.android.AppTestBase;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;

import app.cache.query.ConversationStore;
import app.model2.Contact;
import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 9: after sign-in, the background sync brings the server's conversations, talkers and config. */
public class BackgroundSyncTest extends AppTestBase {

    @Test
    public void syncsTheServersDataAfterSignIn() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long id = ApiServer.addConversation("Q3 numbers", ME, "bob@acme.example");
        ApiServer.addMessage(id, "bob@acme.example", "The numbers are in");
        signIn(ME);
        // the inbox in the foreground starts the sync
        launch(InboxActivity.class, new Intent(app, InboxActivity.class));

        ConversationStore store = account().requireAccountData();
        // The wait covers both the conversation and the contact, since the assertions below read
        // both and would hit null if either were still missing.
        waitUntil(() -> store.getConversationRecordByRemote(id) != null
                && store.findContactByAddress("bob@acme.example") != null);
        ConversationInfo conversation = store.getConversationRecordByRemote(id);
        assertEquals("Q3 numbers", conversation.getTitle());
        assertEquals("The numbers are in", store.getLatestMessageRecord(conversation.getLocalId()).getBody());
        Contact bob = store.findContactByAddress("bob@acme.example");
        assertEquals("Bob", bob.getFirstName());
        // A positive edit period shows that the server's config reached the store.
        assertTrue(store.getMaxMessageEditPeriod() > 0);
    }
}
