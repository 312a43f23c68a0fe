/*
 * Robolectric tests that drive the app's Salesforce link against ApiServer: connecting from the
 * inbox's settings page, a login the server refuses, browsing recent records into a new group
 * conversation, and building a record's conversation directly. Each test signs in as ME, then
 * steps through the screens one at a time, starting each from the intent the shadow application
 * recorded and waiting on a condition before it asserts. followLoginPage replays what the WebView
 * would do: it fetches the login URL itself and hands the 302 redirect to the activity's
 * WebViewClient, so the app's token handling runs without a browser. The assertions check both
 * sides of the link: ApiServer's record and the account data stored in the app.
 */
package com.prividor.android.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.api.SalesforceObject;
import com.prividor.android.conversation.ConversationService;
import com.prividor.android.conversation.actionpanel.ActionPanelActivity;
import com.prividor.android.conversation.actionpanel.GroupActionPanelTest;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model2.Contact;
import stubs.api.ApiServer;

/** Job 46: a Salesforce account linked from Settings through the login page's redirect, its records, unlinked. */
public class SalesforceTest extends AppTestBase {

    /** Does what the WebView does with the login page it was given: loads it and hands its redirect to the app's client. */
    private static void followLoginPage(SalesforceAuthActivity auth, boolean tamper) throws Exception {
        // getLastLoadedUrl stays null until the activity has called loadUrl, which is why the next
        // line waits before the URL is read.
        WebView page = auth.findViewById(R.id.authWebView);
        waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Redirects are turned off so that getResponseCode reports the 302 itself and its Location
        // header can be read; if they were followed, that header would be lost.
        HttpURLConnection login = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        String redirect = login.getHeaderField("Location");
        // With tamper set, the first access_token value, up to the next & or the end, becomes
        // "forged". For example, "...#access_token=abc&x=1" turns into
        // "...#access_token=forged&x=1". A redirect with no access_token is left unchanged.
        if (tamper) redirect = redirect.replaceFirst("access_token=[^&]+", "access_token=forged");
        // A true return means the app's client took the redirect instead of letting the WebView
        // navigate to it, and that is where the token is read.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
    }

    /**
     * Waits until a dialog exists and is showing, because getLatestDialog is null before the first
     * one appears. It then presses the positive button, android.R.id.button1. This serves both the
     * disconnect confirmation and the login error.
     */
    private static void dialogOk() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void connectFromSettingsShowsTheAccountAndDisconnectUnlinksIt() throws Exception {
        signIn(ME);
        // setup() takes the inbox through create, start and resume, so its views exist before the
        // pager is moved.
        ActivityController<InboxActivity> inbox = Robolectric.buildActivity(InboxActivity.class, new Intent(app, InboxActivity.class)).setup();
        ((ViewPager) inbox.get().findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        // The connect button is looked up only after the page at index 4 has inflated it.
        waitUntil(() -> inbox.get().findViewById(R.id.salesforce_connect_connect_button) != null);
        inbox.get().findViewById(R.id.salesforce_connect_connect_button).performClick();
        // The click only records the auth intent, and getNextStartedActivity takes it off the
        // queue so the screen can be launched by hand. The inbox is paused as if it had gone
        // behind that screen.
        Intent authIntent = shadowOf(app).getNextStartedActivity();
        inbox.pause();

        SalesforceAuthActivity auth = launch(SalesforceAuthActivity.class, authIntent);
        followLoginPage(auth, false);
        waitUntil(auth::isFinishing);
        // RESULT_OK from the auth screen, together with ApiServer recording ME as the linked
        // account, shows that the redirect's token was accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(ME, ApiServer.salesforceAccountOf(ME));
        // receiveResult gives the inbox the auth result as onActivityResult would, with the same
        // intent as the request. The inbox answers by starting the education screen.
        shadowOf(inbox.get()).receiveResult(authIntent, Activity.RESULT_OK, null);
        assertEquals(SalesforceEducationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After resuming, the subtext must show ME and the connect button must be gone.
        inbox.resume();
        TextView linked = inbox.get().findViewById(R.id.salesforce_connect_subtext);
        waitUntil(() -> linked.isShown() && ME.equals(linked.getText().toString()));
        assertEquals(View.GONE, inbox.get().findViewById(R.id.salesforce_connect_connect_button).getVisibility());

        View entry = inbox.get().findViewById(R.id.salesforce_connect_root);
        // The entry's text must be exactly the Salesforce title and then ME, each followed by a
        // newline.
        assertEquals(app.getString(R.string.salesforce) + "\n" + ME + "\n", texts(entry));
        entry.performClick();
        // The tap on the entry starts the account screen, which is launched from the recorded
        // intent.
        Activity account = launchNext();
        account.findViewById(R.id.fileProvider_disconnectButton).performClick();
        dialogOk();
        waitUntil(account::isFinishing);
        // After the confirmation, the link must be gone from both ApiServer and the local account
        // data.
        assertNull(ApiServer.salesforceAccountOf(ME));
        assertNull(account().requireAccountData().getSalesforceAccount());
    }

    @Test
    public void credentialsTheServerRefusesShowAnErrorAndLinkNothing() throws Exception {
        signIn(ME);
        // Launched directly, with no inbox behind it, and with tamper set so that the server
        // refuses the forged token.
        SalesforceAuthActivity auth = launch(SalesforceAuthActivity.class, new Intent(app, SalesforceAuthActivity.class));
        followLoginPage(auth, true);
        // The refusal shows a dialog, and its OK is pressed before the test waits for the screen
        // to close.
        dialogOk();
        waitUntil(auth::isFinishing);
        // A cancelled result and no link on either side.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertNull(ApiServer.salesforceAccountOf(ME));
        assertNull(account().requireAccountData().getSalesforceAccount());
    }

    @Test
    public void recentRecordsSearchAndComposeToARecordsGroupWithItsPeople() throws Exception {
        // addSalesforceRecord returns the record's id, which is reused below in the external id
        // and the record link. Acme gets two people with different roles and different flags.
        String acme = ApiServer.addSalesforceRecord("Account", "Acme Corp");
        ApiServer.addSalesforceRecord("Opportunity", "Globex renewal");
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("carol@buyer.example", "Carol", "Reyes");
        ApiServer.addSalesforcePerson(acme, "bob@acme.example", "Account executive", true);
        ApiServer.addSalesforcePerson(acme, "carol@buyer.example", "Head of purchasing", false);
        signIn(ME);
        followLoginPage(launch(SalesforceAuthActivity.class, new Intent(app, SalesforceAuthActivity.class)), false);
        // Both sides are awaited because the steps below read from ApiServer and from the app's
        // account data.
        waitUntil(() -> ApiServer.salesforceAccountOf(ME) != null && account().requireAccountData().getSalesforceAccount() != null);

        Activity recent = launch(SalesforceRecentActivity.class, SalesforceRecentActivity.newIntent(app));
        ListView records = recent.findViewById(android.R.id.list);
        // Two records were added, and the one added last is expected at position 0.
        waitUntil(() -> records.getAdapter() != null && records.getAdapter().getCount() == 2);
        assertEquals("Globex renewal", records.getAdapter().getItem(0));
        assertEquals("Acme Corp", records.getAdapter().getItem(1));
        List<String> found = new ArrayList<>();
        // Searches through the API client with "acme". Only Acme Corp may come back, not Globex
        // renewal.
        for (SalesforceObject o : account().getApiClient().searchSalesforceRecords("acme", new ArrayList<>(), 0).getSalesforceObjects()) {
            found.add(o.getName());
        }
        assertEquals(List.of("Acme Corp"), found);

        // Row 1 is Acme Corp. Tapping it starts the compose screen for that record.
        records.performItemClick(null, 1, records.getItemIdAtPosition(1));
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity compose = launchNext();
        ListView people = compose.findViewById(R.id.compose_suggestedContacts_list);
        // Three rows are expected for the record's two people. The loop below taps only the rows
        // whose item is a Contact, so any other row is skipped.
        waitUntil(() -> people.isShown() && people.getAdapter().getCount() == 3);
        shadowOf(compose.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
        assertTrue(texts(people).contains("Account executive"));
        assertTrue(texts(people).contains("Head of purchasing"));
        for (int row = 0; row < 3; row++) {
            if (people.getAdapter().getItem(row) instanceof Contact) people.performItemClick(null, row, people.getItemIdAtPosition(row));
        }
        // Adding the members creates the group on ApiServer, which the test then finds through
        // Carol's conversations.
        compose.findViewById(R.id.add_members_btn).performClick();

        waitUntil(() -> !ApiServer.conversationsOf("carol@buyer.example").isEmpty());
        long group = ApiServer.conversationsOf("carol@buyer.example").get(0);
        JsonNode created = ApiServer.conversationFor(group, ME);
        // The group takes the record's name as its title, and its external_id is "salesforce:"
        // plus the record id. A record id of "7", for example, gives "salesforce:7". Bob must be a
        // member as well.
        assertEquals("Acme Corp", created.path("title").asText());
        assertEquals("salesforce:" + acme, created.path("external_id").asText());
        assertTrue(ApiServer.conversationsOf("bob@acme.example").contains(group));

        // job 31: the group's panel shows the record as its context, whose tap opens the record's link
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // as the platform does at install
        // The panel is opened by the local id of the synced conversation, not by the remote id.
        ActionPanelActivity panel = launch(ActionPanelActivity.class, ActionPanelActivity.createConversationIntent(app, synced(group).getLocalId()));
        GroupActionPanelTest.show(panel, app.getString(R.string.salesforce));
        // Earlier intents are cleared, so the next one read comes from the context tap.
        shadowOf(app).clearNextStartedActivities();
        panel.findViewById(R.id.context_info_container).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is ApiServer's base URL, then "/salesforce/records/", then the record id.
        assertEquals(ApiServer.baseUrl() + "/salesforce/records/" + acme, link.getDataString());
    }

    @Test
    public void aRecordsConversationIsBuiltWithTheTitleAndMessageAsTyped() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        signIn(ME);
        // Calls the service directly and blocks for its single result. A title with "&" and the
        // message must both come back exactly as passed.
        ConversationService.ConnectedConversationResult built = new ConversationService().buildConversation(
                List.of("bob@acme.example"), "Q&A", "see you", "salesforce:1", false).toBlocking().value();
        assertEquals("Q&A", built.getConversation().getTitle());
        assertEquals("see you", built.getMessageBody());
    }
}
