/*
 * Covers service requests sent to a hotline: their rows on the Recent tab, closing, claiming, the
 * details page and transfer. Each outcome is checked against the stub server's request status or
 * owner. requestRows reads RequestInfo items from an adapter, whether or not they are drawn, while
 * requestRow returns the first drawn request view. The tapping tests therefore wait for a drawn
 * row first. Each test seeds its own hotline, people and requests before signing in, and several
 * sync a conversation so that the list is shown.
 */
package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.ConversationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.model2.ConversationInfo;
import app.model2.RequestInfo;
import app.registry.RequestManager;
import stubs.api.ApiServer;

/**
 * Job 16: open service requests on the Recent tab; claiming and closing one reach the server, a hotline's details action
 * opens its request's page instead, and its conversation's banner transfers it.
 */
public class RequestsTest extends AppTestBase {

    /**
     * Scans every adapter item, not only the visible ones, and keeps adapter order.
     */
    private static List<RequestInfo> requestRows(ListAdapter adapter) {
        List<RequestInfo> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof RequestInfo) out.add((RequestInfo) adapter.getItem(i));
        return out;
    }

    @Test
    public void openRequestsAreListedAndClosingOneReachesTheServer() {
        ApiServer.addHotline("help@acme.example", "Help desk");
        ApiServer.addTalker("zed@guest.example", "Zed", "Far");
        long printer = ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "printer broken");
        long vpn = ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "vpn down");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ListAdapter list = inbox.getRecentFragment().getListAdapter();
        waitUntil(() -> requestRows(list).size() == 2);

        // The listing order is not fixed here: the pair is swapped when needed so that shown is
        // the vpn request, and the next assert checks that both ids were listed.
        RequestInfo shown = requestRows(list).get(0), other = requestRows(list).get(1);
        if (shown.getId() != vpn) {
            shown = other;
            other = requestRows(list).get(0);
        }
        assertEquals(List.of(vpn, printer), List.of(shown.getId(), other.getId()));
        // The request carries its creator as a full talker record, not just an address.
        assertEquals("Zed", shown.getCreator().getFirstName());
        // The badge counts the two open requests.
        assertEquals("2", ((TextView) inbox.findViewById(R.id.tab_badge_text_view)).getText().toString());

        // Closes through the app's request service rather than the UI; toBlocking().value() waits
        // for the single result, which must be true.
        assertTrue(RequestManager.getInstance().getRequestService().closeRequest(other).toBlocking().value());
        // The stub server must record the close, not only the local list.
        assertEquals("closed", ApiServer.requestStatus(printer));
    }

    /** The first request row that the Recent list draws. */
    private static View requestRow(ListView list) {
        // List children are only the drawn rows, so child i is adapter position
        // getFirstVisiblePosition() + i. Returns null when no drawn row is a request.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) instanceof RequestInfo) return list.getChildAt(i);
        return null;
    }

    @Test
    public void tappingAPendingRequestClaimsIt() {
        ApiServer.addHotline("help@acme.example", "Help desk");
        ApiServer.addTalker("zed@guest.example", "Zed", "Far");
        long printer = ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "printer broken");
        signInAndSync(ApiServer.addConversation("Launch", ME, "zed@guest.example")); // the list shows with a conversation
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ListView list = inbox.getRecentFragment().getListView();
        waitUntil(() -> requestRows(list.getAdapter()).size() == 1);
        View row = requestRow(list);
        // Checked before the click so the tap lands on a row that is laid out and visible.
        assertTrue(row.isShown() && row.getHeight() > 0);
        row.performClick();
        // the user joins its conversation as its owner: the row goes, the conversation is listed
        waitUntil(() -> {
            // Passes only when a Help desk conversation is listed and, at that moment, no request
            // row remains; otherwise waitUntil polls again.
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i) instanceof ConversationInfo && "Help desk".equals(((ConversationInfo) list.getItemAtPosition(i)).getTitle()))
                    return requestRows(list.getAdapter()).isEmpty();
            return false;
        });
        // The tap claimed the request, so the server moves it from pending to active.
        assertEquals("active", ApiServer.requestStatus(printer));
    }

    @Test
    public void aRequestOfAHotlineWithTheDetailsActionOpensItsDetailsPage() throws Exception {
        ApiServer.addHotline("help@acme.example", "Help desk");
        // With the details click action, a tap on this hotline's request opens its page rather
        // than claiming it.
        ApiServer.grantClickAction("help@acme.example", "details");
        ApiServer.addTalker("zed@guest.example", "Zed", "Far");
        // The angle brackets show that the page escapes the text, as the expected &lt;jammed&gt;
        // below confirms.
        long printer = ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "printer <jammed>");
        signInAndSync(ApiServer.addConversation("Launch", ME, "zed@guest.example"));
        ListView list = launch(InboxActivity.class, new Intent(app, InboxActivity.class)).getRecentFragment().getListView();
        waitUntil(() -> requestRow(list) != null);
        requestRow(list).performClick();
        // Waits until the tap has queued an activity start before launching it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Only the page's tail is compared: heading, requester, status and the escaped message, in
        // that order.
        assertTrue(loadedPage(launchNext().findViewById(R.id.webview)).endsWith(
                "<h3>Help desk</h3><p>From Zed Far<br>Status: pending</p><p><b>Zed Far</b><br>printer &lt;jammed&gt;</p></body></html>"));
        assertEquals("pending", ApiServer.requestStatus(printer)); // opened, not claimed
    }

    @Test
    public void aLinkOnTheDetailsPageThatNoAppOpensLeavesThePageOpen() {
        ApiServer.addHotline("help@acme.example", "Help desk");
        ApiServer.grantClickAction("help@acme.example", "details");
        ApiServer.addTalker("zed@guest.example", "Zed", "Far");
        ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "see ticket 7");
        signInAndSync(ApiServer.addConversation("Launch", ME, "zed@guest.example"));
        ListView list = launch(InboxActivity.class, new Intent(app, InboxActivity.class)).getRecentFragment().getListView();
        waitUntil(() -> requestRow(list) != null);
        requestRow(list).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity details = launchNext();
        WebView page = details.findViewById(R.id.webview);
        // With this on, starting an intent that no activity resolves throws, as on a device, so
        // the client must cope with it.
        shadowOf(app).checkActivities(true); // the device has no app for the link's scheme
        // True means the client took the URL itself instead of letting the page navigate.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tracker://tickets/7"));
        assertFalse(details.isFinishing());
    }

    @Test
    public void changeOwnerTransfersTheRequestToAPersonFoundAndOffersToLeave() {
        ApiServer.addHotline("help@acme.example", "Help desk");
        ApiServer.addHotline("hr@acme.example", "HR Desk");
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("zed@guest.example", "Zed", "Far");
        // Created with ME as owner, so the request is already active and has a conversation of
        // ME's.
        long vpn = ApiServer.addRequest("zed@guest.example", "help@acme.example", ME, "vpn down");
        // The conversation the owned request gave ME, taken as the first of ME's on the server.
        long conv = ApiServer.conversationsOf(ME).get(0);
        ConversationInfo stored = signInAndSync(conv);
        // The inbox loads the open requests into RequestManager; the wait below makes sure this
        // conversation's request is known before its screen opens, so the banner has something to
        // show.
        launch(InboxActivity.class, new Intent(app, InboxActivity.class)); // loads the open requests
        waitUntil(() -> RequestManager.getInstance().getRequestByConversation(conv) != null);
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
        View banner = screen.findViewById(R.id.active_request_banner);
        waitUntil(banner::isShown);
        String age = texts(banner);
        // The age is a whole number of seconds followed by sec, each on its own line, e.g.
        // "3\nsec\n".
        assertTrue(age, age.matches("\\d+\nsec\n"));

        // change owner lists the hotlines; typing lists the people found instead
        screen.findViewById(R.id.active_request_change_owner_layout).performClick();
        // The change-owner panel holds two lists, hotlines and people; the checks below show that
        // only one of them is visible at a time.
        ListView hotlines = screen.findViewById(R.id.lv_hotlines), people = screen.findViewById(R.id.lv_talkers);
        waitUntil(() -> hotlines.isShown() && hotlines.getChildCount() == 2);
        // Each hotline row shows an initial and then its name.
        assertEquals("H\nHelp desk\nH\nHR Desk\n", texts(hotlines));
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("bo", false);
        // Typing a query shows the people found and hides the hotlines.
        waitUntil(() -> people.isShown() && people.getChildCount() == 1 && !hotlines.isShown());
        // A person's row shows the initials of the first and last names, then the full name.
        assertEquals("BS\nBob Stone\n", texts(people));

        // a tap transfers the request to Bob, then Leave leaves its conversation
        people.getChildAt(0).performClick();
        // The transfer must reach the server and then raise the dialog that offers to leave.
        waitUntil(() -> "bob@acme.example".equals(ApiServer.requestOwner(vpn)) && ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(texts(leave.getWindow().getDecorView()).contains("Transferred to Bob Stone"));
        // The positive button is Leave.
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving finishes the screen and removes ME from the conversation on the server.
        waitUntil(() -> screen.isFinishing() && !ApiServer.conversationsOf(ME).contains(conv));
    }
}
