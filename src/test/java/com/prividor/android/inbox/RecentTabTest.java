/*
 * Seeds two conversations on the stub server and starts the app from its launcher entry. It then
 * checks that the inbox MainActivity opens lists them newest first, shows a badge of 2, and opens
 * the top row in ConversationActivity with that conversation's id. rowTitles reads titles from the
 * adapter rather than from drawn views, so it reports order and count whatever is on screen.
 */
package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.conversation.ConversationActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 10: the Recent tab lists the server's conversations, newest first, with the unread badge. */
public class RecentTabTest extends AppTestBase {

    /** Titles of the conversation rows the list shows, top to bottom. */
    static List<String> rowTitles(ListView list) {
        // Non-conversation items are skipped, so the list keeps only titles, in adapter order.
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof ConversationInfo) titles.add(((ConversationInfo) adapter.getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void listsServerConversationsNewestFirstAndOpensOne() throws InterruptedException {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("cat@acme.example", "Cat", "Wu");
        long older = ApiServer.addConversation("Budget", ME, "bob@acme.example", "cat@acme.example");
        ApiServer.addMessage(older, "bob@acme.example", "numbers are in");
        // Gives the second conversation a strictly later creation time, so the newest-first order
        // has distinct values to sort on.
        Thread.sleep(5);
        long newer = ApiServer.addConversation("Launch", ME, "bob@acme.example", "cat@acme.example");
        ApiServer.addMessage(newer, "cat@acme.example", "ship it");
        signIn(ME);

        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class));
        // MainActivity starts the inbox itself; launchNext takes the activity it started.
        InboxActivity inbox = (InboxActivity) launchNext();
        ListView list = inbox.getRecentFragment().getListView();
        waitUntil(() -> rowTitles(list).size() == 2);

        assertEquals(Arrays.asList("Launch", "Budget"), rowTitles(list));
        TextView badge = inbox.findViewById(R.id.tab_badge_text_view);
        // Each seeded conversation holds one message from someone other than ME, and the badge
        // reads 2.
        assertEquals("2", badge.getText().toString());

        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof ConversationInfo)) row++;
        // Clicks the first conversation row, which the order check above showed is Launch.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        // A missing extra yields the default 0, which cannot match newer, so it fails here too.
        assertEquals(newer, opened.getLongExtra("conversationRemoteId", 0));
    }
}
