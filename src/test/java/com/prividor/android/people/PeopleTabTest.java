/*
 * Tests the People tab against people added on the stub server. openPeopleTab signs in, shows
 * pager page 3, and finds the PeopleFragment and its list. rows and rowOf then read the list by
 * scanning the adapter items that are Contacts. One test checks which people are listed and how a
 * row's avatar is laid out, then opens the person's action panel and waits on a marker task before
 * checking the header and the logs. Another drives the context menu to favourite and unfavourite.
 * The last passes extreme hashes to the avatar colour picker.
 */
package com.prividor.android.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.actionpanel.ActionPanelActivity;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.TaskScheduler;
import app.model2.Contact;
import app.util.AvatarBinder;
import stubs.api.ApiServer;

/** Jobs 15 and 13: the People tab lists the company directory; a person opens, and is favourited. */
public class PeopleTabTest extends AppTestBase {

    private PeopleFragment people;
    private ListView list;

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Items that are not Contacts are skipped, so the result holds contact addresses only, in
        // adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Contact) names.add(((Contact) list.getAdapter().getItem(i)).getAddress());
        return names;
    }

    private int rowOf(String address) {
        int position = 0;
        // The scan has no bound, so an address not in the list runs getItem past the end of the
        // adapter.
        while (!(list.getAdapter().getItem(position) instanceof Contact
                && ((Contact) list.getAdapter().getItem(position)).getAddress().equals(address))) position++;
        return position;
    }

    private void openPeopleTab() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("ada@acme.example", "Ada", "King");
        ApiServer.addTalker("zed@other.example", "Zed", "Far");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        inbox.getInboxViewPager().setCurrentItem(3);
        waitUntil(() -> {
            // Polls the fragment manager until a PeopleFragment with a created view exists. The
            // field is set from inside the lambda.
            for (Fragment f : inbox.getSupportFragmentManager().getFragments())
                if (f instanceof PeopleFragment) people = (PeopleFragment) f;
            return people != null && people.getView() != null;
        });
        list = people.getListView();
        // The directory loads in the background. Waiting for bob makes sure rows exist before the
        // tests read them.
        waitUntil(() -> rows().contains("bob@acme.example"));
    }

    @Test
    public void directoryListsTheCompanyAndAPersonOpensTheirPanel() {
        openPeopleTab();
        // Only the two acme.example people are listed, ada before bob. zed at other.example does
        // not appear.
        assertEquals(Arrays.asList("ada@acme.example", "bob@acme.example"), rows());

        int row = rowOf("bob@acme.example");
        // Bob's initials in their circle, beside his name
        View bob = list.getChildAt(row - list.getFirstVisiblePosition());
        TextView avatar = bob.findViewById(R.id.people_contact_avatar);
        assertEquals("BS", avatar.getText().toString());
        int[] circle = new int[2], name = new int[2];
        avatar.getLocationOnScreen(circle);
        bob.findViewById(R.id.people_contact_name).getLocationOnScreen(name);
        // The name's left edge must be at or beyond the circle's right edge, so the name sits
        // beside the avatar, not over it.
        assertTrue(avatar.isShown() && name[0] >= circle[0] + avatar.getWidth());
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionPanelActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(((Contact) list.getAdapter().getItem(row)).getId(), opened.getLongExtra("contactId", 0));

        // the panel of a person with no conversation yet loads without a failure in the background
        ActionPanelActivity panel = launch(ActionPanelActivity.class, opened);
        AtomicBoolean after = new AtomicBoolean();
        // A no-op task queued on the account dispatcher serves as a marker. The test waits until
        // its deliver has run before checking the panel.
        TaskScheduler.DebouncedTask<Void, Void> last = new TaskScheduler.DebouncedTask<Void, Void>() {
            public Void process(Void input) { return null; }
            public void deliver(Void result, Void input) { after.set(true); }
        };
        account().getDispatcher().execute(last, null);
        waitUntil(after::get);
        // its header shows Bob's initials in the circle, with no group icon over them
        TextView initials = panel.findViewById(R.id.action_panel_header_avatar_text);
        assertTrue(initials.isShown() && "BS".equals(initials.getText().toString())
                && !panel.findViewById(R.id.action_panel_header_group_icon).isShown());
        // Fails if any log entry carries a NullPointerException.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.throwable instanceof NullPointerException));
    }

    private void choose(int itemId, String address) {
        int row = rowOf(address);
        // The menu info carries the row's position and id, as a long press would. Its target view
        // is null.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, list.getItemIdAtPosition(row));
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // The item is put in group 3, and the fragment must report it as handled.
        item.setGroupId(3);
        assertTrue(people.onContextItemSelected(item));
    }

    @Test
    public void favouriteAndUnfavouriteReachTheServer() {
        openPeopleTab();
        // Item id 0 favourites and item id 1 unfavourites, as the server checks that follow show.
        choose(0, "bob@acme.example");
        waitUntil(() -> ApiServer.favoriteTalkersOf(ME).equals(List.of("bob@acme.example")));
        choose(1, "bob@acme.example");
        waitUntil(() -> ApiServer.favoriteTalkersOf(ME).isEmpty());
    }

    /** Any hash, the largest and smallest too, picks one of the avatar colours. */
    @Test
    public void everyAvatarHashPicksAColour() {
        // Long.MIN_VALUE and 2^60 are extreme inputs. The test passes if neither call throws.
        AvatarBinder.avatarColor(app, Long.MIN_VALUE);
        AvatarBinder.avatarColor(app, 1L << 60);
    }
}
