/*
 * Exercises the debug console reached from the Settings page's version row: its menu items open
 * screens over the account's store, and its homebase URL editor redirects API calls. Every test
 * goes through openConsole, which signs in, pages the inbox to its settings page and clicks the
 * version row. openItem then clicks one menu item and returns the activity it starts. The homebase
 * test runs a local HTTP server to see where requests land, and the others edit the cache database
 * directly or type into settings fields and read the stored values back.
 */
package com.prividor.android.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.SearchableListFragment;
import com.prividor.android.console.DebugConsoleActivity.DebugConsoleFragment.MenuItem;
import com.prividor.android.inbox.InboxActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cache.query.CacheDatabaseHelper;
import app.model2.ConversationInfo;
import app.util.MessageDialogFragment;
import stubs.api.ApiServer;

/** Job 59: the debug console opened from Settings' version row lists the store; its homebase URL points the app at another server. */
public class DebugConsoleTest extends AppTestBase {

    /**
     * Finds the item's row by identity, so the item must be one the console's list adapter holds.
     * The click goes through performItemClick with that row's own id, and launchNext returns the
     * screen the click starts.
     */
    private Activity openItem(DebugConsoleActivity console, MenuItem item) {
        ListView items = console.findViewById(android.R.id.list);
        int row = 0;
        while (items.getItemAtPosition(row) != item) row++;
        items.performItemClick(null, row, items.getItemIdAtPosition(row));
        return launchNext();
    }

    /** Signs in and opens the console from Settings' version row. */
    private DebugConsoleActivity openConsole() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        // Page index 4, the fifth page, is switched to without smooth scrolling; its views, the
        // version row among them, may not exist at once, hence the wait.
        waitUntil(() -> inbox.findViewById(R.id.settings_version) != null);
        inbox.findViewById(R.id.settings_version).performClick();
        return (DebugConsoleActivity) launchNext();
    }

    @Test
    public void homebaseUrlEditedThereSendsRequestsToTheNewServer() throws Exception {
        ApiServer.addConversation("Lunch", ME, "bob@acme.example");
        DebugConsoleActivity console = openConsole();

        // The store must hold the server's conversation before the list is opened, or the listing
        // asserted below would be empty.
        waitUntil(() -> account().requireAccountData().getConversationCount() > 0);
        AllConversationsActivity conversations = (AllConversationsActivity) openItem(console, MenuItem.ALL_CONVERSATIONS);
        ListView listed = conversations.findViewById(android.R.id.list);
        assertEquals(1, listed.getCount());
        assertEquals("Lunch", ((ConversationInfo) listed.getItemAtPosition(0)).getTitle());
        // one row a value of the signed-in authorization, the last one too (as the list scrolled to it shows it)
        ListView authorization = openItem(console, MenuItem.AUTHORIZATION).findViewById(android.R.id.list);
        // Thirteen rows are expected; getView(12) builds the thirteenth row straight from the
        // adapter, with a header view for the label and a footer view for the value.
        assertEquals(13, authorization.getCount());
        View last = authorization.getAdapter().getView(12, null, authorization);
        assertEquals("Supports Google Auth", ((TextView) last.findViewById(R.id.list_item_header)).getText().toString());
        assertEquals("false", ((TextView) last.findViewById(R.id.list_item_footer_text)).getText().toString());
        EditHomebaseUrlActivity edit = (EditHomebaseUrlActivity) openItem(console, MenuItem.EDIT_HOMEBASE_URL);

        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is recorded as method and path and answered 503 with no body (length -1),
        // so the app gets a failure but the test still sees the call. The list is copy-on-write
        // because the server's thread adds to it while the test thread reads.
        other.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        other.start();
        try {
            EditText field = edit.findViewById(R.id.editText_homebase_url);
            // The editor must start out showing the stub server's base URL.
            assertEquals(ApiServer.baseUrl(), field.getText().toString());
            field.setText("http://127.0.0.1:" + other.getAddress().getPort());
            edit.findViewById(R.id.button_change_url).performClick();
            // The change asks for confirmation through a MessageDialogFragment that appears
            // asynchronously; its positive button applies the new URL.
            waitUntil(() -> edit.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG) != null);
            MessageDialogFragment confirm =
                    (MessageDialogFragment) edit.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Idling the main looper lets the confirmed change take effect before the next request
            // is made.
            shadowOf(edit.getMainLooper()).idle();
            account().updatePrimaryContactName("Homebase", "Moved");
            // A profile update must reach the other server as PUT /talker, and the stub server's
            // talker must not get the first name Homebase, which shows the request did not go
            // there.
            waitUntil(() -> seen.contains("PUT /talker"));
            assertFalse("Homebase".equals(ApiServer.talker(ME).path("first_name").asText()));
        } finally {
            // Stopping with a delay of 0 frees the port at once, also when an assertion above
            // fails.
            other.stop(0);
        }
    }

    @Test
    public void launchDatePickedInItsDialogIsKept() {
        DebugConsoleActivity console = openConsole();
        openItem(console, MenuItem.SET_FIRST_LAUNCH_TIMESTAMP);
        // Idling lets the date dialog show before it is looked up as the latest dialog.
        shadowOf(console.getMainLooper()).idle();

        // OK fits in the dialog below both pickers
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.ok_button);
        // The OK button must be visible, end within the decor view's height and be more than 1 px
        // tall, so that it is laid out and not cut off below the pickers.
        assertTrue(ok.isShown() && ok.getBottom() <= dialog.getWindow().getDecorView().getHeight() && ok.getHeight() > 1);
        ok.performClick();
        assertFalse(dialog.isShowing());
        // The toast's text is passed as the failure message, so a mismatch shows what was actually
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("App was launched "));
    }

    @Test
    public void officialGroupsSearchListsOfficialGroupsAlone() {
        long official = ApiServer.addConversation("Lunch board", ME, "bob@acme.example", "ada@acme.example");
        long crew = ApiServer.addConversation("Lunch crew", ME, "bob@acme.example", "ada@acme.example");
        DebugConsoleActivity console = openConsole();
        waitUntil(() -> account().requireAccountData().getConversationCount() == 2);
        SQLiteDatabase database = CacheDatabaseHelper.getInstance(app, ME).getWritableDatabase();
        // Only the first conversation is flagged official, directly in the cache database by its
        // remote id, once the wait above shows both are stored.
        database.execSQL("UPDATE conversations SET officialGroup = 1 WHERE remoteId = ?", new Object[] {official});

        OfficialGroupsActivity groups = (OfficialGroupsActivity) openItem(console, MenuItem.OFFICIAL_GROUPS);
        SearchableListFragment list = (SearchableListFragment) groups.getContentFragment();
        list.getSearchMenuItem().expandActionView();
        list.getSearchView().setQuery("Lunch", false);
        // Both titles match Lunch but only one is official, so one row and a count of 1 in the
        // title are expected. idleFor 250 ms runs any work the query change posts with up to that
        // delay.
        shadowOf(groups.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("Official Groups (1)", groups.getSupportActionBar().getTitle().toString());
        // the search key runs the same query again, and lists a group made official since
        database.execSQL("UPDATE conversations SET officialGroup = 1 WHERE remoteId = ?", new Object[] {crew});
        // A submitted query is expected to update the title to the new count of 2 at once, with no
        // idling in between.
        list.getSearchView().setQuery("Lunch", true);
        assertEquals("Official Groups (2)", groups.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void realTimeSettingsWithAnInvalidNumberKeepTheStoredConfig() {
        // An MQTT host and port are seeded so the account data gets a real-time config; the wait
        // below holds until its keep-alive interval is stored.
        ApiServer.setMqtt("127.0.0.1", 1);
        DebugConsoleActivity console = openConsole();
        waitUntil(() -> account().requireAccountData().getMqtt().getKeepAliveInterval() != null);
        Activity settings = openItem(console, MenuItem.REAL_TIME_SETTINGS);

        EditText keepAlive = settings.findViewById(R.id.editText_mqtt_keep_alive_interval);
        // A non-numeric value must leave the interval at 60000, the value already stored. The
        // looper is idled before the second update so that anything the first one posted has run.
        keepAlive.setText("soon");
        settings.findViewById(R.id.button_update_mqtt_configs).performClick();
        assertEquals(Long.valueOf(60000L), account().requireAccountData().getMqtt().getKeepAliveInterval());
        shadowOf(settings.getMainLooper()).idle();
        keepAlive.setText("90000");
        settings.findViewById(R.id.button_update_mqtt_configs).performClick();
        assertEquals(Long.valueOf(90000L), account().requireAccountData().getMqtt().getKeepAliveInterval());
    }

    @Test
    public void externalTalkersStayExternalWhenTheScreenIsRecreated() {
        signInAndSync(ApiServer.addConversation("Vendors", ME, "bob@acme.example", "eve@vendor.example"));
        // setup takes the screen through create, start and resume. The false flag is expected to
        // open the external talkers list, as the title's prefix asserted below shows.
        ActivityController<DomainTalkersActivity> screen =
                Robolectric.buildActivity(DomainTalkersActivity.class, DomainTalkersActivity.createIntent(app, false)).setup();
        String external = screen.get().getSupportActionBar().getTitle().toString();

        // recreate destroys and rebuilds the activity as a configuration change does; get() then
        // returns the new instance, whose title must equal the first.
        screen.recreate();
        shadowOf(screen.get().getMainLooper()).idle();
        assertEquals(external, screen.get().getSupportActionBar().getTitle().toString());
        assertTrue(external, external.startsWith("External Talkers ("));
    }
}
