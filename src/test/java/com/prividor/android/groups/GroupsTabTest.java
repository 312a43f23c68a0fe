/*
 * Tests of the inbox's Groups tab. The first test seeds a titled and an untitled group, then opens
 * the selection screen from the pin-group menu item. It names and pins the untitled group through
 * the editor, pins the titled one directly, checks the server's favourite list and order, and
 * hands the selection result back to the tab to see both titles listed. The second test, with
 * nothing pinned, opens the tab by its drawn tab view and checks the empty-state text and that its
 * button starts group compose. The fragment, titles and rowOf helpers find fragments and rows
 * without depending on view positions.
 */
package com.prividor.android.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.group.GroupComposeActivity;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.database.tables.ConversationTable;
import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 14: a group pinned from the selection screen is pinned on the server and listed on the Groups tab. */
public class GroupsTabTest extends AppTestBase {

    /**
     * Returns the first fragment of the given type among those the support fragment manager holds,
     * or null when none has been added yet.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Titles of the list's conversation rows, top to bottom ("" for an untitled one). */
    private static List<String> titles(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list; items that are neither a conversation cursor nor a
        // ConversationInfo, such as a header row, are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A cursor item is read into its ConversationInfo so both kinds share one path.
            if (item instanceof ConversationTable.ConversationCursor) item = ((ConversationTable.ConversationCursor) item).readRow();
            // String.valueOf turns a null title into "null", which the replace makes "", so an
            // untitled row reads as "".
            if (item instanceof ConversationInfo) out.add(String.valueOf(((ConversationInfo) item).getTitle()).replace("null", ""));
        }
        return out;
    }

    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ConversationTable.ConversationCursor && title.equals(
                    String.valueOf(((ConversationTable.ConversationCursor) item).readRow().getTitle()).replace("null", ""))) return i;
        }
        // The error lists the titles the list does hold, to show what was found instead.
        throw new AssertionError("no row " + title + " in " + titles(list.getAdapter()));
    }

    @Test
    public void pinningAGroupReachesTheServerAndTheTab() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("cat@acme.example", "Cat", "Wu");
        long ops = ApiServer.addConversation("Ops", ME, "bob@acme.example", "cat@acme.example");
        ApiServer.addMessage(ops, "bob@acme.example", "deploy at 5");
        long untitled = ApiServer.addConversation(null, ME, "bob@acme.example", "cat@acme.example");
        ApiServer.addMessage(untitled, "cat@acme.example", "hi both");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        // Selects the third page of the inbox pager, where the GroupsFragment is expected.
        inbox.getInboxViewPager().setCurrentItem(2);
        // Both synced conversations must be stored locally before the tab is used.
        waitUntil(() -> account().requireAccountData().getLatestConversationCursor().getCount() == 2
                && fragment(inbox, GroupsFragment.class) != null);
        GroupsFragment groups = fragment(inbox, GroupsFragment.class);

        // the menu item opens the selection screen once the tab has loaded and found groups to pin
        Intent[] next = new Intent[1];
        // The menu item is selected again on each poll until it starts an activity, which happens
        // once the tab has found groups to pin.
        waitUntil(() -> {
            inbox.onOptionsItemSelected(new RoboMenuItem(R.id.pin_group_menu_item));
            return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        GroupSelectionActivity selection = launch(GroupSelectionActivity.class, next[0]);
        GroupSelectionFragment picker = fragment(selection, GroupSelectionFragment.class);
        ListView list = picker.getListView();
        // Both groups must be listed before rows are picked.
        waitUntil(() -> titles(list.getAdapter()).size() == 2);

        // an untitled group is named first, then pinned
        int row = rowOf(list, "");
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        EditGroupActivity editor = (EditGroupActivity) launchNext();
        ((EditText) editor.findViewById(R.id.edit_group_name)).setText("Standup");
        editor.findViewById(R.id.add_members_btn).performClick();
        // Only the untitled group is pinned at this point, and the server must also hold the name
        // typed in the editor.
        waitUntil(() -> ApiServer.favoriteConversationsOf(ME).equals(List.of(untitled)));
        assertEquals("Standup", ApiServer.conversationTitle(untitled));

        row = rowOf(list, "Ops");
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        // The pins keep their order: the untitled group first, then Ops.
        waitUntil(() -> ApiServer.favoriteConversationsOf(ME).equals(List.of(untitled, ops)));
        // The selection screen's result code and intent are passed to the tab by hand, as its
        // activity result.
        groups.onActivityResult(0, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        // Compared as a set, so the test does not fix the order the tab lists them in.
        waitUntil(() -> new HashSet<>(titles(groups.getListAdapter())).equals(Set.of("Standup", "Ops")));
    }

    @Test
    public void withoutPinnedGroupsTheTabOffersToCreateOne() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        // the tab loads off screen at start: with no group pinned its list keeps only its header row
        waitUntil(() -> fragment(inbox, GroupsFragment.class) != null && fragment(inbox, GroupsFragment.class).getListAdapter().getCount() == 1);
        // a first visit, by its tab as drawn
        ((ViewGroup) ((ViewGroup) inbox.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(2).performClick();
        View create = inbox.findViewById(R.id.groups_nue_button);
        waitUntil(create::isShown);
        // texts ends each text with a newline, so this expects exactly the no-groups line followed
        // by the create-group line.
        assertEquals(app.getString(R.string.groups_tab_no_groups_available) + "\n" + app.getString(R.string.action_panel_menu_create_group) + "\n",
                texts(inbox.findViewById(R.id.groups_nue)));
        create.performClick();
        // The create button must start GroupComposeActivity.
        assertEquals(GroupComposeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
