/*
 * Tests joining a group from its share link on the stub server. The preview helper has the server
 * issue a token, signs ME in, launches JoinGroupActivity with a link built from that token and
 * returns the dialog once the server's group name shows as its title. The tests then join, close
 * the dialog, or use a token the server never issued. ME is not among the groups' members, so
 * membership in conversationsOf(ME) tells whether a join happened.
 */
package com.prividor.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiServer;

/** Job 36: a group joined from its link, after the server's preview. */
public class JoinGroupTest extends AppTestBase {

    /**
     * Set by preview so the tests can wait for the screen to finish after a button is pressed.
     */
    private JoinGroupActivity screen;

    /** Opens the group's link as the app does and returns the dialog once the server's preview shows. */
    private Dialog preview(long group) {
        String token = ApiServer.shareLink(group);
        signIn(ME);
        screen = launch(JoinGroupActivity.class, JoinGroupActivity.createIntent(app, "https://tchat.example/g/" + token, token));
        // The dialog exists right after launch, but its title is filled from the server's preview
        // later, hence the wait.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.join_group_title);
        waitUntil(() -> "Launch team".contentEquals(title.getText()));
        return dialog;
    }

    @Test
    public void previewThenJoinMakesTheUserAMemberAndOpensTheGroup() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long group = ApiServer.addConversation("Launch team", "bob@acme.example", "cy@acme.example");
        Dialog dialog = preview(group);
        // Seeing the preview alone must not make ME a member.
        assertFalse(ApiServer.conversationsOf(ME).contains(group));

        dialog.findViewById(R.id.join_group_button).performClick();
        waitUntil(() -> screen.isFinishing());
        assertTrue(ApiServer.conversationsOf(ME).contains(group));
        // After the join the screen starts the conversation; this reads the next activity started
        // on the application.
        assertEquals(ConversationActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeLeavesTheGroupUnjoined() {
        long group = ApiServer.addConversation("Launch team", "bob@acme.example", "cy@acme.example");
        TextView close = preview(group).findViewById(R.id.join_group_close_button);
        // The close button must be visible and laid out with real height, not just present.
        assertTrue(close.isShown() && close.getHeight() > 1);
        assertEquals(app.getString(R.string.join_group_modal_close), close.getText().toString());
        close.performClick();
        waitUntil(screen::isFinishing);
        assertFalse(ApiServer.conversationsOf(ME).contains(group));
    }

    @Test
    public void unknownLinkShowsNotFound() {
        signIn(ME);
        // No token "nope" was made on the server, so the dialog's title turns to the not-found
        // title.
        JoinGroupActivity screen = launch(JoinGroupActivity.class,
                JoinGroupActivity.createIntent(app, "https://tchat.example/g/nope", "nope"));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.join_group_title);
        waitUntil(() -> screen.getString(R.string.join_group_modal_error_groupNotFound_title).contentEquals(title.getText()));
    }
}
