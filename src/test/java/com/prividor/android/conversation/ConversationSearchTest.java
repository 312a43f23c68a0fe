package com.prividor.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.junit.Test;

import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 29: a search inside one conversation lists the server's matches, and a match opens the conversation at it. */
public class ConversationSearchTest extends AppTestBase {

    @Test
    public void matchesAreListedAndOneOpensTheConversationAtIt() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addConversation("Other", ME, "bob@acme.example");
        long conv = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        long hit = ApiServer.addMessage(conv, "bob@acme.example", "the build is green");
        ApiServer.addMessage(conv, ME, "ship it today?");
        ApiServer.addMessage(conv, "bob@acme.example", "green light from QA");
        ConversationInfo stored = signInAndSync(conv);

        // as the action panel opens it: the conversation's remote id
        ConversationSearchActivity screen = launch(ConversationSearchActivity.class,
                new Intent(app, ConversationSearchActivity.class).putExtra("conversationId", conv));
        assertEquals("Launch", texts(screen.findViewById(R.id.conversation_name)).trim());
        // a group shows its icon in place of a contact's avatar
        assertTrue(screen.findViewById(R.id.conversation_group_icon).isShown() && !screen.findViewById(R.id.composer_contact_avatar).isShown());
        // the bar's action reads its menu item's word
        assertEquals("Cancel", texts(screen.findViewById(R.id.button)).trim());
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("green", true);
        ListView results = screen.findViewById(R.id.message_list_view);
        waitUntil(() -> results.getAdapter().getCount() == 2);
        assertEquals("2 matching messages", texts(screen.findViewById(R.id.message_count)).trim());
        String shown = texts(results);
        assertTrue(shown, shown.contains("Bob Stone\ngreen light from QA") && !shown.contains("ship it"));

        // the conversation's oldest message
        int row = shown.indexOf("build is green") < shown.indexOf("green light") ? 0 : 1;
        results.getChildAt(row).findViewById(R.id.message_result_container).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(stored.getLocalId(), open.getLongExtra("conversationId", 0));
        assertEquals(hit, open.getLongExtra("searchMessageId", 0));
        // the timeline opened at it shows it and the messages after it
        ConversationFragment timeline = (ConversationFragment) launch(ConversationActivity.class, open).getContentFragment();
        waitUntil(() -> timeline.getMessageListSize() == 3);
        assertEquals("the build is green", timeline.getMessageAt(0).getBody());
    }
}
