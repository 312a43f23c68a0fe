/*
 * Robolectric tests of a group's invitation-link screen against the stub ApiServer, checked both
 * as the server records it and as the screen draws it. The first test reaches the screen from the
 * group's action panel, turns the link on, resets it through a confirmation dialog, opens the
 * security page and turns the link off. After each change it waits until the server's share_url
 * and the shown URL agree. The second test builds the screen with an ActivityController so it can
 * stop the screen by hand and check that the copied snackbar went with it.
 */
package com.prividor.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.actionpanel.ActionPanelActivity;
import com.prividor.android.conversation.actionpanel.GroupActionPanelTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.api.ApiServer;

/** Job 35: a group's invitation link enabled, reset and disabled, and its security page. */
public class InvitationLinkTest extends AppTestBase {

    /**
     * Reads the group's share_url as ME sees it on the stub server; path gives a missing node when
     * the field is absent, and asText(null) turns that or a JSON null into null, so null means the
     * link is off.
     */
    private static String shareUrl(long group) {
        return ApiServer.conversationFor(group, ME).path("share_url").asText(null);
    }

    @Test
    public void linkIsEnabledResetDisabledAndExplained() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long group = ApiServer.addConversation("Launch team", ME, "bob@acme.example");
        // The panel's intent takes the conversation's local id from the synced copy, not the
        // server id that group holds.
        long local = signInAndSync(group).getLocalId();
        // the group panel offers the link while the group may be shared, though its link is off
        ActionPanelActivity panel = launch(ActionPanelActivity.class, ActionPanelActivity.createConversationIntent(app, local));
        GroupActionPanelTest.show(panel, panel.getString(R.string.action_panel_menu_invitation_link_title_enabled)).performClick();
        InvitationLinkActivity screen = (InvitationLinkActivity) launchNext();
        View toggle = screen.findViewById(R.id.invitation_link_switch);
        TextView url = screen.findViewById(R.id.invitation_link_url);
        // Before the link is enabled there is no URL to show, so the field is gone from the
        // layout.
        assertEquals(View.GONE, url.getVisibility());

        toggle.performClick();
        // Waiting on the server and the view together ensures the text compared is the server's
        // URL, not an earlier or empty one.
        waitUntil(() -> shareUrl(group) != null && url.isShown() && url.getText().toString().equals(shareUrl(group)));
        // Kept so the reset can be shown to produce a different URL.
        String first = shareUrl(group);

        // Reset and the security page are drawn with their words, and clicked as drawn
        View reset = screen.findViewById(R.id.invitation_link_reset);
        View security = screen.findViewById(R.id.invitation_link_securityInfo);
        // Heights above one pixel show that both rows were laid out, not merely inflated, and
        // texts proves each carries words.
        assertTrue(reset.getHeight() > 1 && !texts(reset).isEmpty() && security.getHeight() > 1 && !texts(security).isEmpty());
        reset.performClick();
        // An always-true wait gives queued work a turn, so the reset's confirmation dialog exists
        // before it is fetched.
        waitUntil(() -> true);
        // button1 is the dialog's positive button, which confirms the reset.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> !first.equals(shareUrl(group)) && url.isShown() && url.getText().toString().equals(shareUrl(group)));
        assertNotEquals(first, url.getText().toString());

        security.performClick();
        Activity info = launchNext();
        assertTrue(info instanceof GroupLinksSecurityInfoActivity);
        assertEquals("file:///android_asset/group-links-security.html",
                shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl());
        // open throws if the asset is absent, and a first byte above zero shows the page has
        // content.
        assertTrue(info.getAssets().open("group-links-security.html").read() > 0);

        toggle.performClick();
        // Turning the switch off again must clear share_url on the server and hide the URL.
        waitUntil(() -> shareUrl(group) == null && !url.isShown());
    }

    /** The "copied" snackbar of a tapped link is dismissed when the app goes to the background. */
    @Test
    public void copiedSnackbarIsDismissedInTheBackground() {
        long group = ApiServer.addConversation("Launch team", ME, "bob@acme.example");
        // setup() runs the activity through create, start and resume, so the pause and stop below
        // follow a started screen.
        ActivityController<InvitationLinkActivity> controller = Robolectric.buildActivity(InvitationLinkActivity.class,
                InvitationLinkActivity.createIntent(app, signInAndSync(group).getLocalId())).setup();
        TextView url = controller.get().findViewById(R.id.invitation_link_url);
        controller.get().findViewById(R.id.invitation_link_switch).performClick();
        waitUntil(() -> url.isShown() && url.getText().length() > 0);
        url.performClick();
        // Tapping the URL copies it, and the snackbar's text is found among all texts of the
        // window.
        waitUntil(() -> texts(controller.get().getWindow().getDecorView()).contains(app.getString(R.string.invitation_link_link_copied)));

        // the one started screen stops, as when the user leaves the app; a long snackbar would still stand a second later
        controller.pause().stop();
        // Advances the main looper's clock one second and runs whatever was posted to fall due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A null lookup means the snackbar's text view is no longer in the activity's view tree.
        assertNull(controller.get().findViewById(com.google.android.material.R.id.snackbar_text));
    }
}
