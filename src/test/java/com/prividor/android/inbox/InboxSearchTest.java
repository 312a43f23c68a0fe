package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.SearchDiscoveryModuleView;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.inbox.filter.FilterPreferences;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import app.cache.query.Preferences;

import app.model2.Contact;
import app.model2.ConversationInfo;
import stubs.api.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: typing in the inbox search box lists matching people and conversations; no match shows the empty state,
 * also when the server's search fails. Its Messages tab lists the messages that hold the word, each with its sender,
 * and its Requests tab, shown to a member who may update requests, the requests, each opening its details page; its
 * FILTERS narrow them to one requester.
 */
public class InboxSearchTest extends AppTestBase {

    private RecentFragment recent;

    private void type(String query) {
        recent.getSearchView().setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Opens the inbox and its Recent tab's search. */
    private void openSearch() {
        recent = launch(InboxActivity.class, new Intent(app, InboxActivity.class)).getRecentFragment();
        waitUntil(() -> recent.getSearchMenuItem() != null);
        recent.getSearchMenuItem().expandActionView();
    }

    /** Taps a tab of the search's header as drawn. */
    private void tap(int tabId) {
        waitUntil(() -> recent.getView().findViewById(tabId) != null && recent.getView().findViewById(tabId).isShown());
        recent.getView().findViewById(tabId).performClick();
    }

    private String results() {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = recent.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Contact) out.append(((Contact) item).getAddress()).append('\n');
            if (item instanceof ConversationInfo) out.append(((ConversationInfo) item).getTitle()).append('\n');
        }
        return out.toString();
    }

    /** The search discovery card draws its white fill with no background or divider of its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDiscoveryCardDrawsItsFill() {
        FrameLayout parent = new FrameLayout(app);
        parent.addView(new SearchDiscoveryModuleView(app));
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 100);
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(drawn));
        assertEquals(Color.WHITE, drawn.getPixel(100, 50));
    }

    @Test
    public void searchListsMatchesAndShowsTheEmptyStateForNone() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("ada@acme.example", "Ada", "King");
        long quarry = ApiServer.addConversation("Stone quarry", ME, "ada@acme.example", "bob@acme.example");
        ApiServer.addMessage(quarry, "ada@acme.example", "hello");
        signIn(ME);
        openSearch();

        type("stone");
        waitUntil(() -> results().contains("bob@acme.example") && results().contains("Stone quarry"));
        assertTrue(results(), !results().contains("ada@acme.example"));

        // a query that cannot be completed to an address at the user's domain, which would be offered as a row
        type("zzqx!");
        View empty = recent.getView().findViewById(R.id.search_no_results_found);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("", results());

        // after the server's rows of a match, the server's people search fails after the local answer of a new
        // query: the progress row and the last query's rows go, the tabs' header stays, and the empty state shows
        type("stone");
        waitUntil(() -> results().contains("Stone quarry"));
        try (ServerSocket failing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Preferences(app).setHomebaseUrl("http://127.0.0.1:" + failing.getLocalPort());
            PrividorApplication.resetNetworkClients();
            type("qxzz!");
            waitUntil(() -> "qxzz!".equals(((SearchResultsAdapter) recent.getListAdapter()).getQuery()));
            failing.accept().close();
        }
        waitUntil(() -> empty.getVisibility() == View.VISIBLE && recent.getListAdapter().getCount() == 1);
    }

    @Test
    public void messagesAndRequestsTabsFindTheWordWhereItIsWritten() throws Exception {
        ApiServer.addTalker("ada@acme.example", "Ada", "King");
        ApiServer.addHotline("help@acme.example", "Help desk");
        long quarry = ApiServer.addConversation("Stone quarry", ME, "ada@acme.example");
        ApiServer.addMessage(quarry, "ada@acme.example", "the crane arrives at nine");
        ApiServer.addRequest("ada@acme.example", "help@acme.example", null, "our crane is broken");
        ApiServer.addRequest("bob@acme.example", "help@acme.example", null, "the crane again");
        ApiServer.grantUserAbility(ME, "request", "update");
        signInAndSync(quarry);
        openSearch();

        type("crane");
        tap(R.id.search_header_messages);
        waitUntil(() -> texts(recent.getListView()).contains("Ada King\nthe crane arrives at nine"));
        tap(R.id.search_header_requests);
        waitUntil(() -> texts(recent.getListView()).contains("Ada King : our crane is broken")
                && texts(recent.getListView()).contains("the crane again"));
        // FILTERS: a requester picked from the suggestions under its field keeps just her requests
        recent.getView().findViewById(R.id.filter_button).performClick();
        Activity filterScreen = launchNext();
        assertEquals("Clear", texts(filterScreen.findViewById(R.id.button)).trim());
        ((SearchView) filterScreen.findViewById(R.id.requester_search_view)).setQuery("Ada", false);
        ListView suggested = filterScreen.findViewById(R.id.requesterListView);
        waitUntil(() -> suggested.isShown() && suggested.getChildCount() > 0);
        suggested.getChildAt(0).performClick();
        filterScreen.findViewById(R.id.filter_done_button).performClick();
        tap(R.id.search_header_requests);
        waitUntil(() -> texts(recent.getListView()).contains("Ada King : our crane is broken")
                && !texts(recent.getListView()).contains("the crane again"));
        FilterPreferences.getInstance().clear();
        // a request found opens its details page, made from the request
        recent.getListView().findViewById(R.id.requests_layout).performClick();
        assertTrue(loadedPage(launchNext().findViewById(R.id.webview)).contains("<b>Ada King</b><br>our crane is broken</p>"));
        // a word found nowhere: the no-results line shows below the FILTERS bar, not over it
        type("wombat");
        View empty = recent.getView().findViewById(R.id.search_no_results_found);
        waitUntil(() -> empty.isShown() && empty.getHeight() > 0);
        int[] line = new int[2], filters = new int[2];
        empty.getLocationInWindow(line);
        View filter = recent.getView().findViewById(R.id.filter_button);
        filter.getLocationInWindow(filters);
        assertTrue(line[1] >= filters[1] + filter.getHeight());
    }
}
