package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.RequestInfo;
import app.registry.RequestManager;
import app.registry.RequestService;
import stubs.api.ApiServer;

/** Job 16: open service requests on the Recent tab; claiming, closing and transferring one reach the server. */
public class RequestsTest extends AppTestBase {

    private static List<RequestInfo> requestRows(ListAdapter adapter) {
        List<RequestInfo> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof RequestInfo) out.add((RequestInfo) adapter.getItem(i));
        return out;
    }

    @Test
    public void openRequestsAreListedAndCloseAndTransferReachTheServer() {
        ApiServer.addHotline("help@acme.example", "Help desk");
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("zed@guest.example", "Zed", "Far");
        long printer = ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "printer broken");
        long vpn = ApiServer.addRequest("zed@guest.example", "help@acme.example", null, "vpn down");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ListAdapter list = inbox.getRecentFragment().getListAdapter();
        waitUntil(() -> requestRows(list).size() == 2);

        RequestInfo shown = requestRows(list).get(0), other = requestRows(list).get(1);
        if (shown.getId() != vpn) {
            shown = other;
            other = requestRows(list).get(0);
        }
        assertEquals(List.of(vpn, printer), List.of(shown.getId(), other.getId()));
        assertEquals("Zed", shown.getCreator().getFirstName());
        assertEquals("2", ((TextView) inbox.findViewById(R.id.tab_badge_text_view)).getText().toString());

        RequestService service = RequestManager.getInstance().getRequestService();
        List<Contact> found = service.searchTalkers("bob").toBlocking().value();
        assertEquals("bob@acme.example", found.get(0).getAddress());
        assertTrue(service.transferRequest(shown, found.get(0)).toBlocking().value());
        assertEquals("active", ApiServer.requestStatus(vpn));

        assertTrue(service.closeRequest(other).toBlocking().value());
        assertEquals("closed", ApiServer.requestStatus(printer));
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
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) instanceof RequestInfo) row = list.getChildAt(i);
        assertTrue(row.isShown() && row.getHeight() > 0);
        row.performClick();
        // the user joins its conversation as its owner: the row goes, the conversation is listed
        waitUntil(() -> {
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i) instanceof ConversationInfo && "Help desk".equals(((ConversationInfo) list.getItemAtPosition(i)).getTitle()))
                    return requestRows(list.getAdapter()).isEmpty();
            return false;
        });
        assertEquals("active", ApiServer.requestStatus(printer));
    }
}
