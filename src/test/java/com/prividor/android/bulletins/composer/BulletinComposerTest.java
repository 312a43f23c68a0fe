/*
 * Exercises the bulletin composer end to end against the stub ApiServer, with the user granted the
 * bulletin create ability. The compose helper opens the composer from the inbox button, picks
 * recipients through pick, fills title and body, and stops on the sending screen. Each test then
 * sends, edits, expires or reopens that screen. Recipient kinds are verified by who ends up in the
 * server's per-recipient lists. A last test checks that the compose button is gone without the
 * ability.
 */
package com.prividor.android.bulletins.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.bulletins.BulletinDetailsActivity;
import com.prividor.android.bulletins.BulletinFeedFragment;
import com.prividor.android.bulletins.BulletinFeedTest;
import com.prividor.android.bulletins.DisplayableSender;
import com.prividor.android.bulletins.composer.autocomplete.RecipientListAutoCompleteView;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;

import stubs.api.ApiServer;

/**
 * Job 55: an administrator composes a bulletin to recipients found by the search (a person, a group folder, a list
 * and a property), sends it, edits it and expires it; without the permission the compose button does not show.
 */
public class BulletinComposerTest extends AppTestBase {

    private static final String BOB = "bob@acme.example";

    @Test
    public void adminSendsABulletinToASearchedRecipientThenEditsAndExpiresIt() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ApiServer.addTalker("cat@acme.example", "Cat", "Wu");
        // a group folder of a conversation, a list of people, and a property that a person holds
        ApiServer.addGroupFolder("Quay crews", ApiServer.addConversation("Pilots", "dee@acme.example", "eve@acme.example"));
        ApiServer.addBulletinList("Night shift", "fay@acme.example");
        // This address is reached only through the property, so it receiving the bulletin shows
        // that a property recipient expands to its holders.
        ApiServer.setTalkerProperty("gus@acme.example", 7, "Department", "Harbour ops", 1);
        ApiServer.grantAdminAbility(ME, "bulletin", "create");
        signIn(ME);

        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        // Picks come in pairs of query and suggestion name; each of the four searches must surface
        // a different recipient kind.
        BulletinComposerActivity composer = compose(inbox, "Fire drill", "At 3 pm today",
                "bob", "Bob Stone", "quay", "Quay crews", "night", "Night shift", "harbour", "Department: Harbour ops");
        composer.findViewById(R.id.bulletin_send_expiration).performClick();
        waitUntil(() -> composer.getFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog expiry = (AlertDialog) ((ExpirationDialog) composer.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((TabLayout) expiry.findViewById(R.id.expiration_tabs)).getTabAt(1).select();
        expiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> composer.findViewById(R.id.toolbar_send_button).isEnabled());
        composer.findViewById(R.id.toolbar_send_button).performClick();

        waitUntil(() -> ApiServer.bulletinsTo(BOB).contains("Fire drill"));
        // The folder's two conversation members, the list member and the property holder all
        // receive it, while the talker who was never picked does not.
        for (String name : new String[] {"dee", "eve", "fay", "gus"}) assertTrue(ApiServer.bulletinsTo(name + "@acme.example").contains("Fire drill"));
        assertFalse(ApiServer.bulletinsTo("cat@acme.example").contains("Fire drill"));
        assertNull(ApiServer.bulletinExpiresAt("Fire drill"));
        waitUntil(composer::isFinishing);

        // the sent tab opens its details, where the bulletin is edited, then expired
        inbox.getInboxViewPager().setCurrentItem(1);
        BulletinFeedFragment feed = BulletinFeedTest.feed(inbox);
        feed.getListView().findViewById(R.id.bulletin_feed_header_sent).performClick();
        waitUntil(() -> texts(feed.getListView()).contains("At 3 pm today"));
        assertFalse("sent without a link, no link button", texts(feed.getListView()).contains("http://"));
        feed.getListView().findViewById(R.id.bulletin_dialog_title_details_button).performClick();
        BulletinDetailsActivity details = (BulletinDetailsActivity) launchNext();

        details.findViewById(R.id.toolbar_menu_item_edit).performClick();
        BulletinComposerActivity editor = (BulletinComposerActivity) launchNext();
        // The editor lays out its fields after launch, so the title field is awaited before it is
        // changed.
        waitUntil(() -> editor.findViewById(R.id.bulletin_compose_title) != null);
        ((EditText) editor.findViewById(R.id.bulletin_compose_title)).setText("Fire drill moved");
        editor.findViewById(R.id.toolbar_next_screen_button).performClick();
        waitUntil(() -> editor.findViewById(R.id.toolbar_edit_done_button) != null
                && editor.findViewById(R.id.toolbar_edit_done_button).isEnabled());
        editor.findViewById(R.id.toolbar_edit_done_button).performClick();
        waitUntil(() -> ApiServer.bulletinsTo(BOB).contains("Fire drill moved"));
        waitUntil(editor::isFinishing);
        // Robolectric does not hand results back between activities by itself, so the editor's
        // result is passed to the details screen, which must then show the new title.
        shadowOf(details).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(texts(details.findViewById(R.id.list_item_bulletin)).contains("Fire drill moved"));

        details.findViewById(R.id.toolbar_menu_item_expire).performClick();
        // Confirming the expire prompt takes the bulletin out of the recipient's list and closes
        // the details screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ApiServer.bulletinsTo(BOB).isEmpty());
        waitUntil(details::isFinishing);
    }

    /** A search with a percent sign finds its recipient: the sign reaches the server as part of the query. */
    @Test
    public void aRecipientIsFoundBySearchingWithAPercentSign() {
        ApiServer.addBulletinList("100% safety", "fay@acme.example");
        ApiServer.grantAdminAbility(ME, "bulletin", "create");
        signIn(ME);
        // compose times out, failing the test, unless the query containing the percent sign offers
        // the suggestion of that name.
        compose(launch(InboxActivity.class, new Intent(app, InboxActivity.class)), "Fire drill", "At 3 pm", "100%", "100% safety");
    }

    /** The sending screen left and come back to (paused, resumed) still opens the expiration dialog. */
    @Test
    public void theSendingScreenAnswersAfterAPause() {
        ApiServer.addBulletinList("Night shift", "fay@acme.example");
        ApiServer.grantAdminAbility(ME, "bulletin", "create");
        signIn(ME);
        BulletinComposerActivity composer = compose(launch(InboxActivity.class, new Intent(app, InboxActivity.class)),
                "Fire drill", "At 3 pm", "night", "Night shift");
        getInstrumentation().callActivityOnPause(composer);
        // performResume is not public Activity API, so it is reached by reflection to resume the
        // paused composer the way the system does.
        ReflectionHelpers.callInstanceMethod(Activity.class, composer, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
        // The expiration dialog still opening shows the sending screen's click handling survived
        // the pause and resume.
        composer.findViewById(R.id.bulletin_send_expiration).performClick();
        waitUntil(() -> composer.getFragmentManager().findFragmentByTag("dialog") != null);
    }

    /** Types the query into the recipients field and picks the suggestion of that name, as the keyboard commits it. */
    private static void pick(RecipientListAutoCompleteView to, String query, String name) {
        to.getText().append(query);
        // A one-element array lets the lambda record the found index, because captured locals must
        // be effectively final.
        int[] at = {-1};
        waitUntil(() -> {
            // The adapter may be null before the field first filters. The loop keeps the last
            // suggestion with that display name, and waitUntil retries until one appears.
            for (int i = 0; to.getAdapter() != null && i < to.getAdapter().getCount(); i++)
                if (((DisplayableSender) to.getAdapter().getItem(i)).getDisplayName().equals(name)) at[0] = i;
            return at[0] >= 0;
        });
        to.showDropDown();
        // CompletionInfo takes an id, the position in the adapter and the text; committing it
        // mirrors a keyboard choosing that suggestion.
        to.onCommitCompletion(new CompletionInfo(0, at[0], name));
    }

    /**
     * Opens the composer from the inbox's button, picks the recipients (each a query, then the name of the suggestion
     * to pick), writes the title and body and goes on to the sending screen.
     */
    private BulletinComposerActivity compose(InboxActivity inbox, String title, String body, String... picks) {
        View fab = inbox.findViewById(R.id.bulletin_fab);
        // The button is visible only with the create ability;
        // composeButtonHiddenWithoutThePermission checks the opposite case.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        BulletinComposerActivity composer = (BulletinComposerActivity) launchNext();
        waitUntil(() -> composer.findViewById(R.id.bulletin_recipients_text_view) != null);
        RecipientListAutoCompleteView to = composer.findViewById(R.id.bulletin_recipients_text_view);
        to.requestFocus();
        // the field drops typed text 80 ms after it lost the focus as the screen opened: a user types after that
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // picks must have an even length: each query is followed by the name to pick.
        for (int i = 0; i < picks.length; i += 2) pick(to, picks[i], picks[i + 1]);
        ((EditText) composer.findViewById(R.id.bulletin_compose_title)).setText(title);
        ((EditText) composer.findViewById(R.id.bulletin_compose_body)).setText(body);
        waitUntil(() -> composer.findViewById(R.id.toolbar_next_screen_button).isEnabled());
        composer.findViewById(R.id.toolbar_next_screen_button).performClick();
        // The sending screen is taken to be shown once its expiration control exists.
        waitUntil(() -> composer.findViewById(R.id.bulletin_send_expiration) != null);
        return composer;
    }

    @Test
    public void aBulletinToAnEmptyFolderReachesNoOneAndOneToAllUsersReachesEveryone() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ApiServer.addTalker("cat@acme.example", "Cat", "Wu");
        ApiServer.addGroupFolder("Office staff");
        ApiServer.grantAdminAbility(ME, "bulletin", "create");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));

        // Each row is title, query and suggestion name; the empty folder is sent first, then All
        // Users.
        for (String[] sent : new String[][] {{"Fire drill", "office", "Office staff"}, {"Storm warning", "all", "All Users"}}) {
            BulletinComposerActivity composer = compose(inbox, sent[0], "Stay indoors", sent[1], sent[2]);
            waitUntil(() -> composer.findViewById(R.id.toolbar_send_button).isEnabled());
            composer.findViewById(R.id.toolbar_send_button).performClick();
            waitUntil(composer::isFinishing);
        }
        // Each talker's list holding only the storm warning proves the folder bulletin reached no
        // one and the All Users one reached both.
        for (String to : new String[] {BOB, "cat@acme.example"}) assertEquals(Arrays.asList("Storm warning"), ApiServer.bulletinsTo(to));
    }

    @Test
    public void composeButtonHiddenWithoutThePermission() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        assertEquals(View.GONE, inbox.findViewById(R.id.bulletin_fab).getVisibility());
    }
}
