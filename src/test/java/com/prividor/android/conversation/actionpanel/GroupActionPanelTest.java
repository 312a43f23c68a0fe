/*
 * Tests of a group's action panel, plus the find and show helpers that other panel tests reuse.
 * openPanel seeds three talkers, a group of ME, Bob and Cy holding two files, syncs it, opens the
 * panel and waits for Bob's row; it records the group's server id in the group field for the tests
 * to query the server with. show scrolls the panel's RecyclerView one position per poll until find
 * sees a shown text view starting with the given text. tap and confirm chain a row click with the
 * dialog's positive button, which the rename, remove, add, leave, mute and export steps use.
 */
package com.prividor.android.conversation.actionpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.AddMembersActivity;
import com.prividor.android.conversation.GalleryFileManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;

/** Jobs 31, 34: the group's action panel, and managing the group from it. */
public class GroupActionPanelTest extends AppTestBase {

    /**
     * Server id of the group built by openPanel, read by each test after it calls openPanel.
     */
    private long group;

    private ActionPanelActivity openPanel() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("cy@acme.example", "Cy", "Reed");
        ApiServer.addTalker("dee@acme.example", "Dee", "Hart");
        group = ApiServer.addConversation("Launch team", ME, "bob@acme.example", "cy@acme.example");
        ApiServer.addContentMessage(group, "bob@acme.example", "file", "minutes.pdf", "application/pdf", new byte[] {'%', 'P', 'D', 'F'});
        ApiServer.addContentMessage(group, "cy@acme.example", "file", "budget.csv", "text/csv", new byte[] {'a', ',', 'b'});
        long local = signInAndSync(group).getLocalId();
        ActionPanelActivity panel = launch(ActionPanelActivity.class, ActionPanelActivity.createConversationIntent(app, local));
        // the members come from the adapter's debounced load on the dispatcher (up to 250 ms later)
        show(panel, "Bob");
        return panel;
    }

    /** The shown text view whose text starts with the given text, or null. */
    static TextView find(View view, String text) {
        // A prefix match lets a label be found even when more text follows it, and isShown skips
        // views that are hidden or off screen.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        // Searches depth first and returns the first match in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view whose text starts with the given text, once the panel's list is scrolled to its row. */
    public static TextView show(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // A one-element array, since the lambda cannot assign a local; it counts scroll steps.
        int[] next = {0};
        waitUntil(() -> {
            if (find(root, text) != null) return true;
            // The modulo wraps the position back to the top: with 5 items it tries 0, 1, 2, 3, 4,
            // 0 and so on until the text appears.
            list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            return false;
        });
        // Searched again because the wait's lambda can only report whether the view was found.
        return find(root, text);
    }

    private static void tap(Activity screen, int textId) {
        show(screen, screen.getString(textId)).performClick();
        // Lets the click's work run, so any dialog it opens is there for confirm.
        waitUntil(() -> true);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void groupIsRenamedGrownShrunkAndLeft() throws Exception {
        ActionPanelActivity panel = openPanel();

        ((View) show(panel, panel.getString(R.string.action_panel_group_rename)).getParent()).performClick();
        waitUntil(() -> true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.conversationMenuNameThisGroupText)).setText("Launch crew ");
        confirm();
        waitUntil(() -> "Launch crew".equals(ApiServer.conversationTitle(group)));

        // Bob's row is the parent of his name's view, and holds his remove icon.
        View bob = (View) show(panel, "Bob").getParent();
        bob.findViewById(R.id.remove_icon).performClick();
        waitUntil(() -> true);
        confirm();
        waitUntil(() -> !ApiServer.conversationsOf("bob@acme.example").contains(group));

        tap(panel, R.string.action_panel_menu_add_member);
        Activity add = launchNext();
        assertTrue(add instanceof AddMembersActivity);
        // the invitation-link banner's two lines are drawn one under the other
        View title = add.findViewById(R.id.add_members_invitation_link_banner_title);
        // The subtitle's top at or below the title's bottom means the two lines are stacked rather
        // than overlapping.
        assertTrue(title.isShown() && add.findViewById(R.id.add_members_invitation_link_banner_subtitle).getTop() >= title.getBottom());
        EditText to = add.findViewById(R.id.compose_recipients_edit_text);
        to.setText("dee@acme.example");
        to.clearFocus();
        org.robolectric.Shadows.shadowOf(add).clickMenuItem(R.id.add_member);
        waitUntil(() -> ApiServer.conversationsOf("dee@acme.example").contains(group));
        // Adding Dee must leave Cy in the group.
        assertTrue(ApiServer.conversationsOf("cy@acme.example").contains(group));

        tap(panel, R.string.action_panel_menu_leave);
        confirm();
        waitUntil(() -> !ApiServer.conversationsOf(ME).contains(group));
        // After ME leaves, the group still has its other members and its new title.
        assertFalse(ApiServer.conversationsOf("cy@acme.example").isEmpty());
        assertEquals("Launch crew", ApiServer.conversationTitle(group));
    }

    @Test
    public void panelListsMembersMutesAndExports() throws Exception {
        ActionPanelActivity panel = openPanel();
        String shown = texts(panel.getWindow().getDecorView());
        // Dee has not been added yet, so only Bob and Cy are listed.
        assertTrue(shown, shown.contains("Bob") && shown.contains("Cy") && !shown.contains("Dee"));

        tap(panel, R.string.action_panel_menu_notifications);
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Any mute option will do; the test only needs some muted-until time recorded for ME.
        options.performItemClick(null, 0, 0);
        waitUntil(() -> ApiServer.mutedUntilBy(group, ME) != null);

        tap(panel, R.string.action_panel_menu_export);
        confirm();
        waitUntil(() -> ApiServer.exportsOf(group).contains(ME));
    }

    /** Job 28 from a group's panel: its Files row lists the group's files (nothing on the group's path loaded them). */
    @Test
    public void filesRowListsTheGroupsFiles() throws Exception {
        ActionPanelActivity panel = openPanel();
        // Two files are expected: minutes.pdf and budget.csv from openPanel.
        waitUntil(() -> GalleryFileManager.getInstance().getFileCount() == 2);
        show(panel, panel.getString(R.string.files_gallery_title)).performClick();
        String listed = texts(launchNext().findViewById(R.id.files_list_view));
        assertTrue(listed, listed.contains("minutes.pdf") && listed.contains("budget.csv"));
    }
}
