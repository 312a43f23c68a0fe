/*
 * Runs the compose screen against the stub API server: a recipient typed by name is picked from
 * the filtered search results, and sending creates one conversation that holds the message and is
 * listed for both parties. The other tests check that deleting back into a picked recipient clears
 * the whole field, and that a recipient the server does not know ends in the send-failed toast.
 */
package com.prividor.android.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.model2.Contact;
import stubs.api.ApiServer;

/** Job 32: a recipient picked by search, and the first message creates the conversation on the server. */
public class ComposeTest extends AppTestBase {

    /** Clicks the search result row whose contact has the address. */
    public static void pick(android.app.Activity screen, String address) {
        ListView results = screen.findViewById(R.id.compose_filteredContacts_list);
        // The results may not be listed yet, so the row is waited for, then looked up again for
        // its position before the click.
        waitUntil(() -> row(results, address) >= 0);
        int row = row(results, address);
        // No row view is passed; the item id comes from the adapter at that position.
        results.performItemClick(null, row, results.getItemIdAtPosition(row));
    }

    private static int row(ListView results, String address) {
        // Items that are not Contacts are skipped; the first matching position is returned, or -1
        // when none matches, which keeps the wait looping.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object item = results.getAdapter().getItem(i);
            if (item instanceof Contact && address.equals(((Contact) item).getAddress())) return i;
        }
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the keyboard's words as drawn
    public void firstMessageToAPickedPersonCreatesTheConversation() {
        signIn(ME);
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ComposeActivity screen = launch(ComposeActivity.class, ComposeActivity.builder(app).build());

        ((EditText) screen.findViewById(R.id.compose_recipients_edit_text)).setText("Stone");
        pick(screen, "bob@acme.example");
        // the keyboard's last word fits on the phone's screen
        TextView close = screen.findViewById(R.id.replyViewCloseButton);
        waitUntil(close::isShown);
        // The button must be at least as wide as its left and right padding plus the measured
        // word, e.g. paddings of 16 and 16 and a 40-pixel word need a width of at least 72.
        assertTrue(close.getWidth() >= close.getTotalPaddingLeft() + close.getTotalPaddingRight() + close.getPaint().measureText("Close"));
        ((EditText) screen.findViewById(R.id.replyBarEditText)).setText("Hello Bob");
        screen.findViewById(R.id.replyBarSendButton).performClick();

        // Once the server has the message, Bob must have exactly one conversation, holding only
        // this message and also listed for the sender.
        waitUntil(() -> ApiServer.messagesFrom(ME).contains("Hello Bob"));
        List<Long> bobs = ApiServer.conversationsOf("bob@acme.example");
        assertEquals(1, bobs.size());
        assertEquals(Arrays.asList("Hello Bob"), ApiServer.messageBodies(bobs.get(0)));
        assertTrue(ApiServer.conversationsOf(ME).contains(bobs.get(0)));
    }

    /** Issue 59: a backspace into a picked recipient's chip removes the whole recipient. */
    @Test
    public void backspaceIntoAChipRemovesThatRecipient() {
        signIn(ME);
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ComposeActivity screen = launch(ComposeActivity.class, ComposeActivity.builder(app).build());
        EditText recipients = screen.findViewById(R.id.compose_recipients_edit_text);
        recipients.setText("Stone");
        pick(screen, "bob@acme.example");
        // Waits until picking has put the recipient into the field.
        waitUntil(() -> recipients.length() > 0);

        // Deletes a single character at the end of the field, where the chip sits; the whole
        // recipient must go with it, leaving the field empty.
        recipients.getText().delete(recipients.length() - 1, recipients.length());

        assertEquals("", recipients.getText().toString());
    }

    /** Issue 59: a recipient whose lookup fails tells the user the message was not sent. */
    @Test
    public void messageToAnUnknownUsernameSaysItWasNotSent() {
        signIn(ME);
        // No talker with this name is added to the server, so its lookup fails.
        ComposeActivity screen = launch(ComposeActivity.class, ComposeActivity.builder(app).addRecipient("nobody").build());

        ((EditText) screen.findViewById(R.id.replyBarEditText)).setText("Hello");
        screen.findViewById(R.id.replyBarSendButton).performClick();

        // Waits for any toast, then checks that its text is the send-failed message.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.message_send_failed_toast), ShadowToast.getTextOfLatestToast());
    }
}
