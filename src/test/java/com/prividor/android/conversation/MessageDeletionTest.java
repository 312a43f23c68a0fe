/*
 * Syncs a conversation with one message from ME followed by one from Bob, then opens its screen.
 * The test finds ME's message among the locally stored recent messages and deletes it through the
 * fragment's message menu and a confirmation dialog. It then checks on the server that the first
 * message's body became null while Bob's is kept in place.
 */
package com.prividor.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.ListView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import stubs.api.ApiServer;

/** Job 25: a message deleted from its menu is deleted on the server. */
public class MessageDeletionTest extends AppTestBase {

    @Test
    public void ownMessageDeletedFromItsMenuIsDeletedOnTheServer() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        ApiServer.addMessage(conv, ME, "wrong room, sorry");
        ApiServer.addMessage(conv, "bob@acme.example", "no worries");
        ConversationInfo stored = signInAndSync(conv);
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
        ConversationFragment fragment = (ConversationFragment) screen.getContentFragment();
        // A limit of 50 covers both messages; get() throws if the body is not found among the
        // stored ones.
        MessageInfo mine = account().requireAccountData().getRecentMessages(stored.getLocalId(), 50).stream()
                .filter(m -> "wrong room, sorry".equals(m.getBody())).findFirst().get();

        fragment.showMessageMenu(mine);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Stays -1 if no item reads as the delete string; the match ignores case.
        int delete = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (screen.getString(R.string.delete).equalsIgnoreCase(items.getAdapter().getItem(i).toString())) delete = i;
        }
        // The position is passed as both position and id.
        items.performItemClick(null, delete, delete);
        // Lets the delete choice open its confirmation dialog before it is fetched.
        waitUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        // Index 0 is ME's message, added first; a null body there marks it deleted on the server.
        waitUntil(() -> ApiServer.messageBodies(conv).get(0) == null);
        assertEquals(Arrays.asList(null, "no worries"), ApiServer.messageBodies(conv));
    }
}
