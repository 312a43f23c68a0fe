/*
 * Creates a named group from GroupComposeActivity. The test first checks the screen's title, both
 * field hints and that the recipient field starts to the right of its icon. It then names the
 * group, picks Bob from the suggestions for "Stone" and presses the add button. Finally it checks
 * on the stub server that the group exists with that name for both Bob and ME, and that the
 * conversation screen was started.
 */
package com.prividor.android.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.compose.ComposeTest;
import com.prividor.android.conversation.ConversationActivity;

import org.junit.Test;

import java.util.List;

import stubs.api.ApiServer;

/** Job 33: a named group created from the screen the inbox menu opens. */
public class GroupComposeTest extends AppTestBase {

    @Test
    public void namedGroupFromTheInboxMenuIsCreatedOnTheServerAndOpened() {
        signIn(ME);
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        Activity screen = launch(GroupComposeActivity.class, GroupComposeActivity.createIntent(app));
        // the screen says what it is for, and its fields what they take
        assertEquals("Create group", screen.getTitle().toString());
        assertEquals("Group name", ((EditText) screen.findViewById(R.id.group_compose_name)).getHint().toString());
        assertEquals("Name or email", ((EditText) screen.findViewById(R.id.compose_recipients_edit_text)).getHint().toString());
        // the field starts after the group icon, not under it
        assertTrue(screen.findViewById(R.id.compose_recipients_icon).getRight() <= screen.findViewById(R.id.compose_recipients_edit_text).getLeft());
        ((EditText) screen.findViewById(R.id.group_compose_name)).setText("Launch team");
        ((EditText) screen.findViewById(R.id.compose_recipients_edit_text)).setText("Stone");
        // Picks Bob's address from what typing "Stone" offers.
        ComposeTest.pick(screen, "bob@acme.example");
        screen.findViewById(R.id.add_members_btn).performClick();

        // Waits for both the server's new group and the screen closing, so the next started
        // activity is already recorded.
        waitUntil(() -> !ApiServer.conversationsOf("bob@acme.example").isEmpty() && screen.isFinishing());
        // Bob belonged to no conversation before, so his first one is the group just made.
        List<Long> bobs = ApiServer.conversationsOf("bob@acme.example");
        assertEquals("Launch team", ApiServer.conversationTitle(bobs.get(0)));
        assertTrue(ApiServer.conversationsOf(ME).contains(bobs.get(0)));
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
