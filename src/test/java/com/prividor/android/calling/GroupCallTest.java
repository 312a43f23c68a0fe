/*
 * Drives group calling against the stub ApiServer and the app's TwilioCallSession. The main test
 * goes from a synced conversation through the group panel, the way-to-join list and the
 * confirmation screen to a connected conference. It checks the dialled target against the
 * conversation's conference_call_code and then hangs up. Started service actions are drained from
 * the shadow into the actions field by serviceActions, so earlier actions stay visible to later
 * checks. Two smaller tests cover a dial-in number whose location changes and the Bluetooth
 * receiver left after the call screen is recreated and closed.
 */
package com.prividor.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.bluetooth.BluetoothBroadcastReceiver;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.ConversationFragment;

import com.twilio.voice.Call;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.cache.query.ConversationStore;
import app.model2.ConversationInfo;
import app.model2.PhoneNumberInfo;
import stubs.api.ApiServer;

/** Job 42: a group conference call started from the group's panel, joined over the internet and hung up. */
public class GroupCallTest extends AppTestBase {

    @Test
    public void groupCallJoinsTheConferenceOverTheInternetAndHangsUp() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addTalker("cy@acme.example", "Cy", "Reed");
        long group = ApiServer.addConversation("Launch team", ME, "bob@acme.example", "cy@acme.example");
        signInAndSync(group);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ConversationInfo info = account().requireAccountData().getConversationRecordByRemote(group);
        ConversationActivity conversation = launch(ConversationActivity.class, ConversationActivity.createIntent(app, info));
        // the timeline loads the conversation off the main thread; its banner acts only once it is bound
        waitUntil(() -> ((ConversationFragment) conversation.getContentFragment()).getConversation() != null);
        // the Twilio token the conference connects with comes with the refresh that the app in the foreground starts
        waitUntil(() -> account().requireAccountData().getTwilioVoipCallToken() != null);

        // the group's panel, opened by the conversation's title, has the call button
        conversation.findViewById(R.id.action_bar_conversation_title).performClick();
        Activity panel = launchNext();
        assertTrue(panel.findViewById(R.id.call_button).isShown());
        panel.findViewById(R.id.call_button).performClick();
        GroupCallingActivity screen = (GroupCallingActivity) launchNext();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Launch team"));

        // the way to join is chosen: over the internet
        screen.findViewById(R.id.textView_phone_number).performClick();
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(GroupCallingPhoneSelectionFragment.TAG) != null);
        ListView ways = screen.findViewById(android.R.id.list);
        ways.performItemClick(ways.getChildAt(0), 0, 0);
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(GroupCallingConfirmationFragment.TAG) != null
                && screen.findViewById(R.id.relativeLayout_dial_button).isEnabled());
        assertTrue(account().requireAccountData().isGroupCallEnabled());

        screen.findViewById(R.id.relativeLayout_dial_button).performClick();
        TwilioCallSession session = account().getCallManager();
        waitUntil(() -> session.isConnected()
                && screen.getSupportFragmentManager().findFragmentByTag(GroupCallInProgressFragment.TAG) != null);
        // The active Call sits in a private field of TwilioCallSession, so reflection reads it to
        // compare its destination with the conference code the server gave the conversation.
        Field call = TwilioCallSession.class.getDeclaredField("call");
        call.setAccessible(true);
        assertEquals(ApiServer.conversationFor(group, ME).get("conference_call_code").asText(), ((Call) call.get(session)).getTo());
        // Once connected, the app starts the VoIP service, which shows up as its start action
        // among the started services.
        waitUntil(() -> serviceActions().contains("com.prividor.android.calling.voip.action.start_service"));

        screen.findViewById(R.id.imageView_disconnect).performClick();
        waitUntil(() -> serviceActions().contains("com.prividor.android.calling.voip.action.stop_service"));
        assertFalse(session.isConnected());
        // Hanging up stops the service, drops the connection and finishes the call screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDialInNumberWhoseLocationChangesIsStoredWithTheNewLocation() {
        signIn(ME);
        ConversationStore store = account().requireAccountData();
        PhoneNumberInfo.Builder number = PhoneNumberInfo.newBuilder().setPhoneNumber("+14155550199");
        store.setPrividorPhoneNumbers(List.of(number.setLocation("US").build()));
        // The same number is stored again with another location; the stored entry must carry the
        // new location rather than keep the first.
        store.setPrividorPhoneNumbers(List.of(number.setLocation("CA").build()));
        assertEquals("CA", store.getPhoneNumbers().get(0).getLocation());
    }

    @Test
    public void theCallScreenLeavesNoHeadsetReceiverBehindOnceRecreatedAndClosed() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ConversationInfo info = signInAndSync(ApiServer.addConversation("Launch team", ME, "bob@acme.example"));
        ActivityController<GroupCallingActivity> screen =
                Robolectric.buildActivity(GroupCallingActivity.class, GroupCallingActivity.createIntent(app, info)).setup();
        // recreate destroys the first instance and builds a second, so the first one's receiver
        // must also be gone after teardown.
        screen.recreate();
        screen.pause().stop().destroy();
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(registered -> registered.getBroadcastReceiver() instanceof BluetoothBroadcastReceiver));
    }

    private final List<String> actions = new ArrayList<>();

    /** The actions of the services the app started so far. */
    private List<String> serviceActions() {
        // getNextStartedService hands out each started intent once, so actions are appended here
        // and kept across calls.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) actions.add(next.getAction());
        return actions;
    }
}
