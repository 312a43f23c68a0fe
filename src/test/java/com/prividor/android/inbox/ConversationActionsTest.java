/*
 * Drives the Recent list's context menu against one conversation row and checks each action twice:
 * on the stub server's record and on the listed row. onServer re-reads the server's JSON on each
 * call, and row finds the conversation item in the adapter. choose builds the menu info a
 * long-press on that row would carry and hands the item to the fragment. The single test must run
 * its steps in order, because each wait expects the state the previous step left.
 */
package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 12: mark unread, mute for an hour, unmute, archive and unarchive from the Recent list's menu and its undo row. */
public class ConversationActionsTest extends AppTestBase {

    /**
     * The test assigns these before calling choose, row or onServer; a helper called earlier fails
     * with a NullPointerException.
     */
    private RecentFragment recent;
    private ListView list;
    private long conversation;

    /**
     * Re-read on every call, so a waitUntil lambda sees the server's latest state rather than a
     * snapshot.
     */
    private JsonNode onServer() {
        return ApiServer.conversationFor(conversation, ME);
    }

    /**
     * Returns null when no conversation is listed; the second archive step relies on this to
     * accept a row that has left the list.
     */
    private ConversationInfo row() {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof ConversationInfo) return (ConversationInfo) list.getAdapter().getItem(i);
        return null;
    }

    /** Picks a menu item (the ids StreamProvider gives them) for the list's conversation row. */
    private void choose(int itemId) {
        // Skips non-conversation items such as headers; the loop assumes a conversation row
        // exists, so callers first wait for row() to be non-null.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof ConversationInfo)) position++;
        // Mirrors the menu info a long-press on that row would attach: its position and its list
        // id, with no view.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, list.getItemIdAtPosition(position));
        // Overridden so the item hands the row's menu info to onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // The fragment returns true only for an item id it handles, so an unknown id fails here.
        assertTrue(recent.onContextItemSelected(item));
    }

    @Test
    public void menuActionsChangeTheListAndTheServer() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        conversation = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        ApiServer.addMessage(conversation, "bob@acme.example", "ship it");
        signIn(ME);
        recent = launch(InboxActivity.class, new Intent(app, InboxActivity.class)).getRecentFragment();
        list = recent.getListView();
        waitUntil(() -> row() != null);

        // The wait after this choice checks the server's marked_unread flag.
        choose(3);
        waitUntil(() -> onServer().path("marked_unread").asBoolean());

        choose(4);
        // Mute opens a list dialog; its first entry is the choice that the checks below expect to
        // end about an hour from now.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitUntil(() -> onServer().hasNonNull("muted_until") && row().isMuted());
        DateTime until = DateTime.parse(onServer().get("muted_until").asText());
        // A minute's slack either side of 60 absorbs the time spent waiting: a mute set at t ends
        // at t+60 min and passes while this line runs before t+1 min.
        assertTrue(until.isAfter(DateTime.now().plusMinutes(59)) && until.isBefore(DateTime.now().plusMinutes(61)));

        choose(5);
        waitUntil(() -> !onServer().hasNonNull("muted_until") && !row().isMuted());

        choose(6);
        // the row turns into its undo row, whose Unarchive control, clicked as drawn, unarchives on the server
        waitUntil(() -> onServer().path("archived").asBoolean() && list.findViewById(R.id.archived_conversation_undo) != null);
        View undo = list.findViewById(R.id.archived_conversation_undo);
        // At least 40 dp tall, turned into pixels by the density, e.g. 60 px at density 1.5.
        assertTrue(undo.isShown() && undo.getHeight() >= 40 * app.getResources().getDisplayMetrics().density);
        assertEquals(app.getString(R.string.inbox_conversation_action_unarchive), texts(undo).trim());
        undo.performClick();
        waitUntil(() -> !onServer().path("archived").asBoolean()
                && row() != null && row().getArchivedState() == ConversationInfo.ArchiveState.UNARCHIVED);
        // the check that Archive set for 3 s later leaves it unarchived
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Read from the local account record rather than the list, to show the delayed check did
        // not archive the stored conversation again.
        assertEquals(ConversationInfo.ArchiveState.UNARCHIVED,
                account().requireAccountData().getConversationRecordByRemote(conversation).getArchivedState());

        choose(6);
        // archived again, it leaves the list once the archive is committed
        waitUntil(() -> onServer().path("archived").asBoolean()
                && (row() == null || row().getArchivedState() != ConversationInfo.ArchiveState.UNARCHIVED));

        // The wait after this choice expects the row listed again as UNARCHIVED and the server's
        // archived flag cleared.
        choose(7);
        waitUntil(() -> !onServer().path("archived").asBoolean()
                && row() != null && row().getArchivedState() == ConversationInfo.ArchiveState.UNARCHIVED);
    }
}
