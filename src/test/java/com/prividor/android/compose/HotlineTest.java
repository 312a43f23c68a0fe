/*
 * Drives the inbox's hotline button through the hotline picker to the composer, then checks what
 * the stub API server received. The first test seeds two hotlines and one ordinary talker, picks
 * IT Help and sends a text. It expects exactly one conversation with that hotline, holding just
 * that text, and none with HR Desk. The second test seeds no hotline and expects the picker's
 * empty view to show its string resource.
 */
package com.prividor.android.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import stubs.api.ApiServer;

/** Job 37: a hotline picked from the inbox's button is messaged through the composer. */
public class HotlineTest extends AppTestBase {

    @Test
    public void pickedHotlineIsMessaged() {
        ApiServer.addHotline("help@acme.example", "IT Help");
        ApiServer.addHotline("hr@acme.example", "HR Desk");
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));

        inbox.findViewById(R.id.hotline_fab).performClick();
        Activity hotlines = launchNext();
        assertTrue(hotlines instanceof HotlineActivity);
        RecyclerView list = hotlines.findViewById(R.id.hotline_recycler_view);
        // HR Desk is added second, so a list holding it is taken as the point where both hotlines
        // have loaded; Bob, a plain talker, must not be listed.
        waitUntil(() -> texts(list).contains("HR Desk"));
        String shown = texts(list);
        assertTrue(shown, shown.contains("IT Help") && !shown.contains("Bob"));

        // Row order is not assumed: if IT Help's text comes before HR Desk's in the list's text,
        // its row is child 0, otherwise child 1.
        View row = list.getChildAt(shown.indexOf("IT Help") < shown.indexOf("HR Desk") ? 0 : 1);
        row.findViewById(R.id.hotline_item_root).performClick();
        // Picking a row is expected to finish the picker before the composer is started.
        assertTrue(hotlines.isFinishing());
        Activity compose = launchNext();
        assertTrue(compose instanceof ComposeActivity);
        ((EditText) compose.findViewById(R.id.replyBarEditText)).setText("My laptop won't boot");
        compose.findViewById(R.id.replyBarSendButton).performClick();

        waitUntil(() -> ApiServer.messagesFrom(ME).contains("My laptop won't boot"));
        List<Long> help = ApiServer.conversationsOf("help@acme.example");
        assertEquals(1, help.size());
        assertEquals(Arrays.asList("My laptop won't boot"), ApiServer.messageBodies(help.get(0)));
        assertTrue(ApiServer.conversationsOf("hr@acme.example").isEmpty());
    }

    @Test
    public void withoutHotlinesTheScreenSaysSo() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        inbox.findViewById(R.id.hotline_fab).performClick();
        Activity hotlines = launchNext();
        waitUntil(() -> hotlines.findViewById(R.id.hotline_no_hotlines_view).isShown());
        // The expected text is the string resource plus a trailing newline, the form texts() gives
        // for a single line of text throughout these tests.
        assertEquals(hotlines.getString(R.string.hotline_no_hotlines) + "\n", texts(hotlines.findViewById(R.id.hotline_no_hotlines_view)));
    }
}
