/*
 * Drives the conversation screen end to end against the stub API server. Tests seed talkers,
 * conversations and messages, open the screen through open or openSyncedPage, and act on views,
 * touch events or the account's event bus. They then check both the server's records and the
 * locally stored messages. Helpers bridge the two sides: row scrolls the timeline until a holder
 * is bound, stored reads the local cache oldest first, and postedContent waits for an upload to
 * settle on both ends. Media tests swap device pieces for Robolectric shadows and providers that
 * produce or refuse bytes.
 */
package com.prividor.android.conversation;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.fasterxml.jackson.databind.JsonNode;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.api.Location;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.PrividorClientImpl;
import com.prividor.android.conversation.adapters.viewholders.ConversationViewHolder;
import com.prividor.android.conversation.adapters.viewholders.EmojiPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.EmojiViewHolder;
import com.prividor.android.conversation.adapters.viewholders.RoutePrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.RouteViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbParentViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbPrimaryParentViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbViewHolder;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;
import com.prividor.android.conversation.keyboard.ConversationEditText;
import com.prividor.android.conversation.keyboard.KeyboardAwareRelativeLayout;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.photos.PhotoDetailActivity;
import com.prividor.android.photos.VideoDetailActivity;
import com.prividor.android.profile.EditProfileActivity;
import com.prividor.android.photos.PhotoAndVideoSendingDelegate;
import com.prividor.android.photos.PhotoMarkupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import app.location.PrividorLocationHolder;
import app.model.links.UriHolder;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import stubs.api.ApiServer;

/** Jobs 17-24, 26 and 30: a conversation opened from the server, what is sent from it, its rows and its cards. */
public class ConversationTest extends AppTestBase {

    /**
     * The other participant in most tests; each test registers Bob Stone under this address before
     * opening the screen.
     */
    static final String BOB = "bob@acme.example";

    /** Signs in, syncs the conversations as a push does, and opens the server's conversation as the inbox does. */
    ConversationActivity open(long remoteId) {
        // signInAndSync returns the stored conversation record, which createIntent needs in order
        // to open it.
        ConversationInfo stored = signInAndSync(remoteId);
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
        // A non-empty action bar title is taken as the sign that the screen has loaded the
        // conversation.
        waitUntil(() -> texts(screen.findViewById(R.id.action_bar_conversation_title)).length() > 0);
        return screen;
    }

    @Test
    public void opensWithTheServersMessagesAndMarksThemRead() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ApiServer.addMessage(conv, BOB, "the build is green");
        ApiServer.addMessage(conv, BOB, "ship it today?");

        ConversationActivity screen = open(conv);

        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("ship it today?"));
        String shown = texts(screen.findViewById(R.id.conversationMessageList));
        // Server order must be kept: the first message added must appear above the second.
        assertTrue(shown, shown.indexOf("the build is green") < shown.indexOf("ship it today?"));
        List<Long> ids = ApiServer.messageIds(conv);
        // The user's read marker is expected to reach the newest message, ids.get(1); the Long is
        // unboxed for the == comparison.
        waitUntil(() -> ApiServer.lastViewedBy(conv, ME) == ids.get(1));
    }

    /** A group's own last message read by one member shows that member's name under it. */
    @Test
    public void anOwnMessageReadByOneMemberOfAGroupShowsWhoSawIt() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ApiServer.addTalker("carol@acme.example", "Carol", "Reed");
        long conv = ApiServer.addConversation("Launch", ME, BOB, "carol@acme.example");
        ApiServer.markViewed(conv, BOB, ApiServer.addMessage(conv, ME, "the build is green"));

        ConversationActivity screen = open(conv);

        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("Seen by"));
        String shown = texts(screen.findViewById(R.id.conversationMessageList));
        // Only Bob viewed the message and Carol did not, so the line must name him rather than say
        // everyone.
        assertTrue(shown, shown.contains("Seen by Bob"));
    }

    /** A group's own last message read by every other member says so. */
    @Test
    public void anOwnMessageReadByEveryMemberOfAGroupIsSeenByEveryone() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ApiServer.addTalker("carol@acme.example", "Carol", "Reed");
        long conv = ApiServer.addConversation("Launch", ME, BOB, "carol@acme.example");
        long id = ApiServer.addMessage(conv, ME, "the build is green");
        ApiServer.markViewed(conv, BOB, id);
        ApiServer.markViewed(conv, "carol@acme.example", id);

        ConversationActivity screen = open(conv);

        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("Seen by"));
        String shown = texts(screen.findViewById(R.id.conversationMessageList));
        assertTrue(shown, shown.contains("Seen by everyone"));
    }

    /** Opens a conversation of the given number of notes once the sync's page of the newest 30 is stored; shows that page. */
    ConversationFragment openSyncedPage(int notes) {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        for (int i = 1; i <= notes; i++) ApiServer.addMessage(conv, BOB, "note " + i);
        ConversationInfo stored = signInAndSync(conv);
        // the sync's page is stored before the screen opens: opened earlier, the screen asks for what follows message 0
        waitUntil(() -> account().requireAccountData().getConversationRecordById(stored.getLocalId()).getLatestSynchronizedRemoteMessageId() != 0);
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
        ConversationFragment timeline = (ConversationFragment) screen.getContentFragment();
        // 30 is the size of the sync's page, so the timeline first holds the newest 30 notes.
        waitUntil(() -> timeline.getMessageListSize() == 30);
        // The oldest note shown is notes - 29: with 42 notes that is note 13, with 35 it is note
        // 6.
        assertEquals("note " + (notes - 29), timeline.getMessageAt(0).getBody());
        return timeline;
    }

    @Test
    public void scrollingToTheTopShowsTheOlderMessagesFromTheServer() {
        ConversationFragment timeline = openSyncedPage(42);
        RecyclerView list = timeline.getView().findViewById(R.id.conversationMessageList);

        waitUntil(() -> {
            // Each check scrolls up another 300 px, so the list keeps reaching its top until the
            // older page has loaded and the size reaches 42.
            list.scrollBy(0, -300);
            return timeline.getMessageListSize() == 42;
        });
        assertEquals("note 1", timeline.getMessageAt(0).getBody());
    }

    @Test
    public void pullingDownAtTheTopShowsTheOlderMessagesFromTheServer() throws Exception {
        ConversationFragment timeline = openSyncedPage(35);
        ConversationActivity screen = (ConversationActivity) timeline.getActivity();

        ((RecyclerView) screen.findViewById(R.id.conversationMessageList)).scrollToPosition(0);
        // Idling lays out the jump to position 0, so the drag below starts with the list at its
        // top.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pull = screen.findViewById(R.id.ptr_layout);
        long t = SystemClock.uptimeMillis();
        // A downward drag on the pull-to-refresh layout: down at y 100, six moves from y 150 to
        // 900 in steps of 150 stamped 15 to 90 ms later, then up at y 900 after 100 ms.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 150; y <= 900; y += 150) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 900, 0));
        // no frame is drawn here: the frame that ends the spinner's animation, which starts the refresh, is played
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (pull.getChildAt(i).getAnimation() != null) {
                // onAnimationEnd is not public on View, so it is looked up by reflection and made
                // accessible before being invoked on each child that still has an animation.
                Method ended = View.class.getDeclaredMethod("onAnimationEnd");
                ended.setAccessible(true);
                ended.invoke(pull.getChildAt(i));
            }
        }

        // Once the refresh is done, all 35 notes must be present, with note 1 at the top.
        waitUntil(() -> timeline.getMessageListSize() == 35);
        assertEquals("note 1", timeline.getMessageAt(0).getBody());
    }

    @Test
    public void typedTextShowsAndReachesTheServerAsSent() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);

        ((EditText) screen.findViewById(R.id.replyBarEditText)).setText("on my way");
        screen.findViewById(R.id.replyBarSendButton).performClick();
        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("on my way"));

        waitUntil(() -> ApiServer.messageBodies(conv).contains("on my way"));
        waitUntil(() -> stored(conv).get(0).hasRemoteId());
        // The first stored message must carry the id the server gave it. State 3 is the value the
        // test expects once a send has finished.
        assertEquals(ApiServer.messageIds(conv).get(0).longValue(), stored(conv).get(0).getRemoteId());
        assertEquals(3, stored(conv).get(0).getState());
    }

    @Test
    public void aMentionPickedFromTheSuggestionsIsSentWithTheText() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long wen = ApiServer.addTalker("wen@acme.example", "Wen", "Li");
        long conv = ApiServer.addConversation("Dock team", ME, BOB, "wen@acme.example");
        ConversationActivity screen = open(conv);
        EditText field = screen.findViewById(R.id.replyBarEditText);
        ListView suggestions = screen.findViewById(R.id.participants_list_view);

        // Appending types @We at the end of the text as a keyboard would, and idling lets the
        // suggestion list filter on it.
        field.getText().append("@We");
        shadowOf(Looper.getMainLooper()).idle();
        // The single match must be listed as initials and then full name, each on its own text
        // line.
        assertEquals("WL\nWen Li\n", texts(suggestions));
        // Picking the suggestion must hide the list; the text appended next must follow the
        // inserted mention.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals(View.GONE, suggestions.getVisibility());
        field.getText().append("check the crane");
        screen.findViewById(R.id.replyBarSendButton).performClick();

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        // The body must read @Wen followed by the typed text, and the mention must carry Wen's
        // talker id from addTalker and indices [0,3] for a mention at the start.
        assertEquals("@Wen check the crane", posted.path("body").asText());
        assertEquals(wen, posted.path("mentions").path(0).path("talker_id").asLong());
        assertEquals("[0,3]", posted.path("mentions").path(0).path("indices").toString());
    }

    @Test
    public void aTextSentWhileTheServerIsDownIsMarkedFailedAndRetrySendsIt() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);
        PrividorClient up = account().getApiClient();
        // The client points at a port with no listener but shares the signed-in token, so the send
        // fails on the connection and not on authorization.
        PrividorClient down = new PrividorClientImpl(app, account().getUserAgent(), "http://127.0.0.1:1"); // nothing listens there
        down.setAuthToken(up.getAuthToken());
        account().setApiClient(down);

        ((EditText) screen.findViewById(R.id.replyBarEditText)).setText("on my way");
        screen.findViewById(R.id.replyBarSendButton).performClick();
        waitUntil(() -> !stored(conv).isEmpty() && stored(conv).get(0).isFailed());
        // The working client is put back before the retry, so only the first attempt fails.
        account().setApiClient(up);
        ((ConversationFragment) screen.getContentFragment()).onMessageClicked(stored(conv).get(0), null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // onMessageClicked on the failed row, with no view and position 0, is expected to open
        // this menu once the looper has idled.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Message not sent", shadowOf(menu).getTitle().toString());
        // The first item of the Message not sent menu is the one that resends.
        menu.getListView().performItemClick(null, 0, 0);

        waitUntil(() -> ApiServer.messageBodies(conv).equals(Arrays.asList("on my way")));
        waitUntil(() -> stored(conv).get(0).hasRemoteId());
        // The retry must reuse the failed row: one stored message, now with a remote id, and
        // exactly one body on the server.
        assertEquals(1, stored(conv).size());
    }

    @Test
    public void anEmptyFieldSendsAThumbsUpAlsoInReplyDrawnAsAThumb() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        long crane = ApiServer.addMessage(conv, BOB, "crane at dock 4");
        ConversationActivity screen = open(conv);
        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("crane at dock 4"));

        // tapped twice by mistake: one thumbs-up a second
        screen.findViewById(R.id.replyBarThumbButton).performClick();
        screen.findViewById(R.id.replyBarThumbButton).performClick();
        // Two taps must give exactly two messages, the crane message and one thumbs-up, so the
        // second tap is dropped.
        waitUntil(() -> ApiServer.messageIds(conv).size() == 2);
        assertEquals(Arrays.asList("crane at dock 4", "\uD83D\uDC4D"), ApiServer.messageBodies(conv));
        // Long-pressing the body of row 0, Bob's message, opens its menu, whose first item must be
        // Reply.
        row(screen, 0).itemView.findViewById(R.id.message_body).performLongClick();
        ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals("Reply", menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);
        // Idling a full second puts the next tap outside the one-a-second limit and lets the reply
        // state take hold before the thumb is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.replyBarThumbButton).performClick();

        waitUntil(() -> ApiServer.messageIds(conv).size() == 3);
        // The third message must name the crane message as its parent.
        assertEquals(crane, ApiServer.message(ApiServer.messageIds(conv).get(2)).path("parent_message_id").asLong());
        // Row 1 must be the user's own plain thumbs-up; row 2, the user's reply, is polled until
        // its holder is the reply-thumb kind.
        assertEquals(ThumbPrimaryViewHolder.class, row(screen, 1).getClass());
        waitUntil(() -> row(screen, 2) instanceof ThumbPrimaryParentViewHolder);
        // a finger's tap on the thumb selects it and shows its time
        assertTimeShownByFingerTap(screen, 1);
    }

    /** Taps the row's middle through the window as a finger does, waits out a second tap, and checks its time shows. */
    static void assertTimeShownByFingerTap(ConversationActivity screen, int position) {
        View item = row(screen, position).itemView;
        // The timestamp must start out hidden, so that the tap is what shows it.
        assertTrue(item.findViewById(R.id.list_item_message_timestamp).getVisibility() != View.VISIBLE);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // The row's centre is taken in window coordinates, because the events go to the decor view
        // and are routed down from the window's root.
        float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout plus 50 ms lets the tap be taken as a single tap,
        // since no second tap follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertEquals(View.VISIBLE, row(screen, position).itemView.findViewById(R.id.list_item_message_timestamp).getVisibility());
    }

    @Test
    public void aQuickSwipeRepliesToTheMessageWithoutItsMenu() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ApiServer.addMessage(conv, BOB, "crane at dock 4");
        ConversationActivity screen = open(conv);
        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("crane at dock 4"));
        // a finger drags the row from right of its bubble two thirds of its width leftwards, letting go within 250 ms
        View item = row(screen, 0).itemView, window = screen.getWindow().getDecorView();
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // The drag starts at five sixths of the row's width and moves a sixth leftwards per step,
        // so four steps end at one sixth, two thirds of the width in all.
        float x = at[0] + item.getWidth() * 5 / 6f, y = at[1] + item.getHeight() / 2f, step = -item.getWidth() / 6f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves at 50, 100, 150 and 200 ms, with the release at 250 ms, keep the swipe quick.
        for (int i = 1; i <= 4; i++) window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + step * 4, y, 0));
        // Idling past the long-press timeout plus 100 ms gives a long press time to fire, so the
        // null dialog check below shows the menu did not open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));

        // The reply panel is found as the parent of the bot reply list; its parent-message view
        // must show Bob's text.
        View keyboard = (View) screen.findViewById(R.id.lv_bot_reply).getParent();
        assertTrue(keyboard.findViewById(R.id.parent_message_view).isShown());
        assertEquals("crane at dock 4", texts(keyboard.findViewById(R.id.parent_message_body)).trim());
        assertTrue(ShadowAlertDialog.getLatestDialog() == null);
    }

    @Test
    public void anOwnMessageIsEditedOnTheServer() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ApiServer.addMessage(conv, ME, "meet at 10");
        ConversationActivity screen = open(conv);
        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("meet at 10"));

        ((ConversationFragment) screen.getContentFragment()).editMessage(stored(conv).get(0));
        // editMessage starts the editor activity, which launchNext returns.
        EditMessageActivity editor = (EditMessageActivity) launchNext();
        EditText field = editor.findViewById(R.id.message_edit_text);
        // The editor is expected to open with the message's text followed by a space.
        assertEquals("meet at 10 ", field.getText().toString());
        field.setText("meet at 11");
        // Saving is triggered as the editor's menu item, not as a button.
        shadowOf(editor).clickMenuItem(R.id.save_message);

        waitUntil(() -> ApiServer.messageBodies(conv).contains("meet at 11"));
        // Besides the new body, the server's record must gain an edited_at field.
        assertTrue(ApiServer.message(ApiServer.messageIds(conv).get(0)).has("edited_at"));
    }

    @Test
    public void eachNoticeIsDrawnByItsHolderAndTheLastMissedCallOffersACallBack() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        // Six messages are seeded, one per row kind: expired, plain text, status text,
        // new_messages, voip_call_missed and phone_call. Only the last one carries a phone number.
        ApiServer.addTypedMessage(conv, BOB, "expired", null, "", null);
        ApiServer.addMessage(conv, BOB, "the crane is ready");
        ApiServer.addTypedMessage(conv, BOB, "text", "status", "Bob renamed the conversation Launch", null);
        ApiServer.addTypedMessage(conv, BOB, "new_messages", null, "New messages", null);
        ApiServer.addTypedMessage(conv, BOB, "voip_call_missed", null, "Missed call", null);
        ApiServer.addTypedMessage(conv, BOB, "phone_call", null, "Missed call", "+14155550123");
        ConversationActivity screen = open(conv);
        waitUntil(() -> ((ConversationFragment) screen.getContentFragment()).getMessageListSize() == 6);

        // each drawn by its own holder as a line of its own, and Bob's text under a notice shows who wrote it; the last
        // call, from Bob with his number, offers to call him back
        String[][] rows = {{"ExpiredMessagesViewHolder", "\\d+ earlier messages have expired\n"},
                {"DefaultViewHolder", "BS\nBob Stone\nthe crane is ready\n"},
                {"StatusViewHolder", "Bob renamed the conversation Launch\n"}, {"NewMessagesViewHolder", "New messages\n"},
                {"VoipCallStatusViewHolder", "Missed call\n"}, {"PhoneCallStatusViewHolder", "Missed call Call Bob\n.*\\d:\\d\\d.*\n"}};
        // Each row's holder class name and its text, matched as a regular expression, are checked
        // in order; the phone call's time line only has to contain digits around a colon.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], row(screen, i).getClass().getSimpleName());
            assertTrue(texts(row(screen, i).itemView), texts(row(screen, i).itemView).matches(rows[i][1]));
        }
        // CALL_PHONE is granted first, so the permission is not what stops the call back.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        row(screen, 5).itemView.findViewById(R.id.message_body).performClick();
        // without a verified number of her own, Ann adds one first
        assertEquals(EditProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The conversation's stored messages, oldest first. */
    static List<MessageInfo> stored(long remoteId) {
        // Looks up the conversation's local id by its server id, then reads at most 50 of its
        // recent messages.
        ConversationInfo conversation = account().requireAccountData().getConversationRecordByRemote(remoteId);
        return account().requireAccountData().getRecentMessages(conversation.getLocalId(), 50);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the buttons' words laid out as drawn
    public void aCardShowsItsButtonsWhichPostBackOrOpenTheirLinkAndItsDetailView() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        // The card JSON gives id t7 and target details, plus two actions: a postback to the stub
        // server's URL for this conversation with payload a1, and a web_url link.
        ApiServer.addCardMessage(conv, BOB, "Expense 42 USD", "{\"id\":\"t7\",\"html_body\":\"<b>Expense</b> 42 USD\",\"target\":\"details\","
                + "\"actions\":[{\"type\":\"postback\",\"text\":\"Approve\",\"url\":\"" + ApiServer.baseUrl() + "/conversations/" + conv
                + "/postback\",\"payload\":{\"action_id\":\"a1\"}},{\"type\":\"web_url\",\"text\":\"Receipt\",\"url\":\"https://expenses.example/42\"}]}");
        ConversationActivity screen = open(conv);
        View list = screen.findViewById(R.id.conversationMessageList);
        waitUntil(() -> texts(list).contains("Receipt"));
        // The card's text must list sender, title, both button labels and View more, in that
        // order.
        assertTrue(texts(list), texts(list).contains("Bob Stone\nExpense 42 USD\nApprove\nReceipt\nView more\n"));
        ListView buttons = list.findViewById(R.id.actions_list);
        // as tall as its two buttons as drawn: measured at width 0 while the card was bound, it left a blank band under them
        assertEquals(buttons.getChildAt(0).getHeight() + buttons.getDividerHeight() + buttons.getChildAt(1).getHeight(), buttons.getHeight());

        buttons.getChildAt(0).findViewById(R.id.action_button_container).performClick();
        // The postback button is expected to send its label, Approve, as the user's own message.
        waitUntil(() -> ApiServer.messagesFrom(ME).equals(Arrays.asList("Approve")));
        buttons.getChildAt(1).findViewById(R.id.action_button_container).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://expenses.example/42", browser.getDataString());
        list.findViewById(R.id.layout_view_more).performClick();
        MessageCardDetailActivity detail = (MessageCardDetailActivity) launchNext();
        // The detail page must load the static drill-in URL with the card's id, t7, appended.
        assertEquals(app.getString(R.string.static_drill_in_url) + "t7", shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The timeline's row for the message at the given position, once a frame has laid it out. */
    static ConversationViewHolder row(ConversationActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.conversationMessageList);
        // A one-element array carries the holder out of the lambda, which cannot assign a local
        // variable.
        ConversationViewHolder[] row = new ConversationViewHolder[1];
        waitUntil(() -> {
            // Each try scrolls to the position and idles 20 ms, giving the list a frame to bind
            // the row before findViewHolderForAdapterPosition is asked for it.
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return (row[0] = (ConversationViewHolder) list.findViewHolderForAdapterPosition(position)) != null;
        });
        return row[0];
    }

    @Test
    public void eachKindOfMessageHasItsRowWhichOpensItsDetail() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        // An 8 by 6 bitmap filled with a known colour is PNG-encoded as the image message, so the
        // pixel of the loaded drawable can be compared with it.
        Bitmap orange = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        orange.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        orange.compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiServer.addContentMessage(conv, BOB, "image", "crane.png", "image/png", png.toByteArray());
        // The file message's id is kept so that a later thumbs-up can reply to it.
        long file = ApiServer.addContentMessage(conv, BOB, "file", "manifest.pdf", "application/pdf", "%PDF-1.4".getBytes("UTF-8"));
        ApiServer.addContentMessage(conv, BOB, "video", "dock.mp4", "video/mp4", new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        ApiServer.addContentMessage(conv, BOB, "audio", "note.aac", "audio/aac", new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50});
        ApiServer.addEmailMessage(conv, BOB, "Crane schedule", "Tuesday at 9");
        ApiServer.addMessage(conv, BOB, "\uD83D\uDC4D");
        ApiServer.addReply(conv, BOB, file, "\uD83D\uDC4D");
        ApiServer.addMessage(conv, BOB, "\uD83D\uDEA2 \u2693");
        ApiServer.addMessage(conv, ME, "\uD83C\uDF89\uD83C\uDF89");
        String route = "{\"id\":\"r4\",\"name\":\"Pilot run\",\"stops\":[{\"label\":\"A\",\"name\":\"Pier 1 gate\"},"
                + "{\"label\":\"B\",\"name\":\"Fuel dock\"},{\"label\":\"C\",\"name\":\"Customs quay\\nberth 7\"},{\"label\":\"D\",\"name\":\"Anchorage\"}]}";
        ApiServer.addRouteMessage(conv, BOB, "Pilot run", route);
        ApiServer.addRouteMessage(conv, ME, "Pilot run", route);
        ConversationActivity screen = open(conv);
        // Eleven messages: positions 0 to 4 are image, file, video, audio and email; 5 and 6 the
        // thumbs-up and its reply; 7 and 8 emoji-only texts from Bob and from the user; 9 and 10
        // routes from Bob and from the user.
        waitUntil(() -> ((ConversationFragment) screen.getContentFragment()).getMessageListSize() == 11);

        // the photo's row is looked up each time: when the timeline reloads, its holder may go to the video's row,
        // which is of the same kind
        Object[] photo = new Object[1];
        waitUntil(() -> (photo[0] = ((ImageView) row(screen, 0).itemView.findViewById(R.id.list_item_message_image_view))
                .getDrawable()) instanceof GlideBitmapDrawable);
        // The top-left pixel must keep the seeded colour, which shows the drawable comes from the
        // server's image.
        assertEquals(Color.rgb(200, 120, 40), ((GlideBitmapDrawable) photo[0]).getBitmap().getPixel(0, 0));
        assertTrue(texts(row(screen, 1).itemView).contains("manifest.pdf"));
        // the voice message's play button shows once its audio has loaded
        waitUntil(() -> row(screen, 3).itemView.findViewById(R.id.message_audio_play_button).getVisibility() == View.VISIBLE);
        assertTrue(texts(row(screen, 4).itemView).contains("Crane schedule\nTuesday at 9"));
        // thumbs-up, one in reply, emoji-only texts and routes, received and own
        Class<?>[] holders = {ThumbViewHolder.class, ThumbParentViewHolder.class, EmojiViewHolder.class, EmojiPrimaryViewHolder.class,
                RouteViewHolder.class, RoutePrimaryViewHolder.class};
        // Positions 5 to 10 are checked in order; the holders expected at 8 and 10, the user's own
        // messages, are the Primary kinds.
        for (int i = 0; i < holders.length; i++) assertEquals(holders[i], row(screen, 5 + i).getClass());
        // a finger's tap on a received or own emoji-only row shows its time
        assertTimeShownByFingerTap(screen, 7);
        assertTimeShownByFingerTap(screen, 8);
        // a route shows its first three stops of four and View more
        assertTrue(texts(row(screen, 9).itemView).contains("Route: Pilot run\nA\nPier 1 gate\nB\nFuel dock\nC\nCustoms quay berth 7\nView more\n"));
        // Positions 0 to 4, with audio at 3 skipped as null, so after the loop started holds the
        // email's intent.
        Class<?>[] opened = {PhotoDetailActivity.class, ContentDetailActivity.class, VideoDetailActivity.class, null, EmailMessageDetailActivity.class};
        Intent started = null;
        for (int i = 0; i < opened.length; i++) {
            if (opened[i] == null) continue;
            // a single tap, as the row's touch listener reports it once no second tap follows
            row(screen, i).onSingleTapped(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 20, 0));
            // getNextStartedActivity removes the intent it returns, so each pass reads the one its
            // own tap started.
            started = shadowOf(app).getNextStartedActivity();
            assertEquals(opened[i].getName(), started.getComponent().getClassName());
        }
        // the email's screen loads its body from the message's HTML link
        WebView body = launch(EmailMessageDetailActivity.class, started).findViewById(R.id.webview_email_detail);
        // loadedPage is expected to return the body text the server serves for the email.
        assertEquals("Tuesday at 9", loadedPage(body));
    }

    @Test
    public void aVideoThatCannotBeReachedShowsTheErrorWithARetry() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ApiServer.addContentMessage(conv, BOB, "video", "dock.mp4", "video/mp4", new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        ConversationActivity screen = open(conv);
        row(screen, 0).onSingleTapped(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 20, 0));
        // the network is gone when the player asks for the video (in the account's default format, mp4)
        String url = ApiServer.message(ApiServer.messageIds(conv).get(0)).path("content_url").asText();
        ShadowMediaPlayer.addException(DataSource.toDataSource(url + "-mp4"), new IOException("unreachable"));
        VideoDetailActivity video = launch(VideoDetailActivity.class, shadowOf(app).getNextStartedActivity());
        SurfaceView surface = video.findViewById(R.id.video_detail_view);
        // Each callback registered on the fake surface holder is told the surface was created, as
        // the system would tell it, which lets playback start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The retry control must show once the load has failed.
        assertTrue(video.findViewById(R.id.video_detail_error_retry).isShown());
    }

    @Test
    public void aPhotoPickedWithTheGallerysPlusIsUploadedAndPostedAsAnImage() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);
        // Storage permissions are granted so that the gallery panel opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = devicePhoto("desk.png");

        screen.findViewById(R.id.imageButton_keyboard_gallery).performClick();
        waitUntil(() -> screen.findViewById(R.id.fragment_gallery_fab) != null);
        screen.findViewById(R.id.fragment_gallery_fab).performClick();
        // The gallery's plus button starts a document picker for a result; the photo's file URI is
        // sent back with RESULT_OK.
        ShadowActivity.IntentForResult picker = nextForResult(screen);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The server's content must equal the file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), postedContent(conv, "image"));
    }

    /** A small photo on the device, as a camera leaves it. */
    File devicePhoto(String name) throws Exception {
        // The file goes into the app's cache directory and is overwritten if the same name is
        // reused.
        File photo = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** The device's photos, as the media store lists them to the gallery strip (no media provider runs here). */
    public static class DevicePhotos extends android.content.ContentProvider {
        /**
         * Static, so a test can add rows before the provider is created and every query sees them;
         * each query returns this same cursor whatever its arguments.
         */
        static final android.database.MatrixCursor photos = new android.database.MatrixCursor(new String[] {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE});
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return photos; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPhotoPickedInTheGalleryStripIsSentWithItsSendControlOrOpenedWithEdit() throws Exception {
        android.content.pm.ProviderInfo media = new android.content.pm.ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Creating the provider under MediaStore's authority makes it answer the app's media
        // queries.
        Robolectric.buildContentProvider(DevicePhotos.class).create(media);
        File[] photos = {devicePhoto("desk.png"), devicePhoto("dock.png")};
        for (File photo : photos) {
            // Ids follow the row count, 1 and then 2, with each file's path in the data column.
            DevicePhotos.photos.addRow(new Object[] {DevicePhotos.photos.getCount() + 1, photo.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/png"});
        }
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        screen.findViewById(R.id.imageButton_keyboard_gallery).performClick();
        waitUntil(() -> screen.findViewById(R.id.recycler_view_gallery) != null
                && ((ViewGroup) screen.findViewById(R.id.recycler_view_gallery)).getChildCount() == 2);
        ViewGroup strip = screen.findViewById(R.id.recycler_view_gallery);
        // both photos show whole on the phone's screen
        assertTrue(strip.getChildAt(1).getRight() <= strip.getWidth());
        // A click on a photo shows its edit and send controls, each of which must be visible and
        // at least 40 px tall.
        strip.getChildAt(1).performClick();
        View edit = strip.getChildAt(1).findViewById(R.id.list_item_gallery_editButton);
        assertTrue(edit.isShown() && edit.getHeight() >= 40);
        edit.performClick();
        // Edit must start the markup screen for a result.
        assertEquals(PhotoMarkupActivity.class.getName(), nextForResult(screen).intent.getComponent().getClassName());

        strip.getChildAt(0).performClick();
        View send = strip.getChildAt(0).findViewById(R.id.list_item_gallery_sendButtonImage);
        assertTrue(send.isShown() && send.getHeight() >= 40 && texts(send).equals("Send\n"));
        send.performClick();
        // Send on the first photo must post desk.png's bytes as an image.
        assertArrayEquals(Files.readAllBytes(photos[0].toPath()), postedContent(conv, "image"));
    }

    /** Robolectric's camera, whose shutter gives the JPEG that a test puts before its lens (Robolectric's own gives no bytes). */
    @Implements(Camera.class)
    public static class LensCamera extends ShadowCamera {
        /**
         * Set by a test before the camera opens; these are the bytes handed to the JPEG callback.
         */
        static byte[] scene;
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls the shutter callback and then the JPEG callback with scene; the raw callback
            // is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(scene, camera);
        }
    }

    /** The screen the conversation started for a result, shown; its result then goes back to the conversation. */
    ShadowActivity.IntentForResult nextForResult(ConversationActivity screen) {
        // Peeking first keeps the wait from consuming the intent; getNextStartedActivityForResult
        // then removes and returns it.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    static void returnResult(ConversationActivity screen, ShadowActivity.IntentForResult started, PhotoMarkupActivity markup) {
        // Waits for the markup screen to finish after its send, then hands its result code and
        // intent back to the conversation as a returning activity would.
        waitUntil(markup::isFinishing);
        shadowOf(screen).receiveResult(started.intent, shadowOf(markup).getResultCode(), shadowOf(markup).getResultIntent());
    }

    /** The bytes the server holds for the conversation's only message, which must be of the given type and end sent in the app, as a text does. */
    static byte[] postedContent(long conv, String type) {
        // Waits for the server to hold a message and checks its type, then waits for the local row
        // to get a remote id, which must match the server's id, and state 3.
        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        assertEquals(type, posted.path("type").asText());
        waitUntil(() -> stored(conv).get(0).hasRemoteId());
        assertEquals(posted.path("id").asLong(), stored(conv).get(0).getRemoteId());
        assertEquals(3, stored(conv).get(0).getState());
        String url = posted.path("content_url").asText();
        // The content id is the last path segment of content_url: for a URL ending in /abc it is
        // abc.
        return ApiServer.content(url.substring(url.lastIndexOf('/') + 1));
    }

    /** The image the server holds for the conversation's only message, which must be an image. */
    static Bitmap postedImage(long conv) {
        byte[] content = postedContent(conv, "image");
        // Decodes the posted bytes into a bitmap so that tests can read its size and pixels.
        return BitmapFactory.decodeByteArray(content, 0, content.length);
    }

    /** Robolectric's recorder, which leaves a clip in its output file when stopped (Robolectric's own writes nothing); the last one made is kept. */
    @Implements(MediaRecorder.class)
    public static class LensRecorder extends ShadowMediaRecorder {
        /**
         * The bytes written as every clip; tests compare posted or saved content with them.
         */
        static final byte[] CLIP = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        /**
         * The instance initializer runs for each new shadow, so last always names the most
         * recently created recorder.
         */
        static LensRecorder last;
        { last = this; }

        @Implementation
        protected void stop() {
            // The shadow's own stop runs first so its state advances; then the clip is written to
            // the recorder's output path, and an IOException fails the test as an AssertionError.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), CLIP);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the conversation's camera panel, with the camera and its permissions granted. */
    ConversationActivity openCamera(long conv) {
        ConversationActivity screen = open(conv);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers camera 0, so the panel finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        screen.findViewById(R.id.imageButton_keyboard_camera).performClick();
        waitUntil(() -> screen.findViewById(R.id.media_capture_camera_preview) != null);
        // the preview's surface comes from the GPU, which Robolectric lacks: handed to the view's listener as the system does
        TextureView preview = screen.findViewById(R.id.media_capture_camera_preview);
        // The listener gets a SurfaceTexture with texture name 0 and a 400 by 600 size; idling 100
        // ms lets the panel react to it.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /** Taps the screen's control, once laid out, which must show whole inside the window. */
    static void tap(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View control = screen.findViewById(id);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // The control must be visible, have a height and end within the decor view, so that it is
        // not pushed off the window.
        assertTrue(control.isShown() && control.getHeight() > 0 && at[1] + control.getHeight() <= screen.getWindow().getDecorView().getHeight());
        control.performClick();
    }

    @Test
    @Config(shadows = LensCamera.class)
    public void aPhotoTakenWithTheCameraIsPreviewedAndPostedAsAnImage() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        // A 60 by 80 green JPEG at quality 95 becomes what the camera sees.
        Bitmap scene = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        LensCamera.scene = jpeg.toByteArray();
        ConversationActivity screen = openCamera(conv);

        // Tapping send takes the picture and starts the markup screen for a result.
        tap(screen, R.id.imageButton_send_photo);

        ShadowActivity.IntentForResult started = nextForResult(screen);
        PhotoMarkupActivity markup = launch(PhotoMarkupActivity.class, started.intent);
        markup.findViewById(R.id.imgSend).performClick();
        returnResult(screen, started, markup);

        Bitmap posted = postedImage(conv);
        assertEquals(60, posted.getWidth());
        assertEquals(80, posted.getHeight());
        int middle = posted.getPixel(30, 40);
        // JPEG is lossy, so the centre pixel is checked with margins rather than exactly: green
        // above 240, red below 16.
        assertTrue(Color.green(middle) > 240 && Color.red(middle) < 16);
    }

    @Test
    @Config(shadows = {LensCamera.class, LensRecorder.class})
    public void aVideoRecordedWithTheCameraIsPostedAsAVideo() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        // Registers a 480p profile for camera 0, so recording can be set up.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1638400, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ConversationActivity screen = openCamera(conv);

        tap(screen, R.id.imageButton_video_camera);
        tap(screen, R.id.imageButton_start_recording);
        // the recording's progress bar plays Robolectric's frames, and its clock with them, to the 30 s limit that stops it
        tap(screen, R.id.imageButton_send_photo);

        // The posted video must be the clip that LensRecorder wrote.
        assertArrayEquals(LensRecorder.CLIP, postedContent(conv, "video"));
    }

    /** A recording that the screen pauses on is stopped with its clip kept, and its recorder released. */
    @Test
    @Config(shadows = {LensCamera.class, LensRecorder.class})
    public void aRecordingIsStoppedAndReleasedWhenTheScreenPauses() throws IOException {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1638400, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ConversationActivity screen = openCamera(ApiServer.addConversation("Launch", ME, BOB));
        tap(screen, R.id.imageButton_video_camera);
        tap(screen, R.id.imageButton_start_recording);

        // Pausing through the instrumentation runs the activity's onPause while the recording is
        // still going.
        getInstrumentation().callActivityOnPause(screen);

        // The last recorder must be released and its output file must hold the clip, which shows
        // that stop ran before release.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, LensRecorder.last.getState());
        assertArrayEquals(LensRecorder.CLIP, Files.readAllBytes(new File(LensRecorder.last.getOutputPath()).toPath()));
    }

    /** Robolectric's recorder, whose stop fails as a device's does when no frame was recorded yet. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Every stop throws, because this shadow replaces the method entirely.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = EmptyRecorder.class)
    public void aRecordingStoppedBeforeItsFirstFrameLetsTheUserRecordAgain() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ConversationActivity screen = openCamera(ApiServer.addConversation("Launch", ME, BOB));
        tap(screen, R.id.imageButton_video_camera);
        // The profile is registered after switching to video and before recording starts.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1638400, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));

        tap(screen, R.id.imageButton_start_recording);
        screen.findViewById(R.id.imageButton_stop_recording).performClick(); // at once

        // the start button is back for another go
        tap(screen, R.id.imageButton_start_recording);
    }

    @Test
    public void withoutCameraAccessTheCameraPanelAsksForIt() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ConversationActivity screen = open(ApiServer.addConversation("Launch", ME, BOB));
        // No permissions are granted and no camera is registered in this test, so the panel is
        // expected to show its allow button.
        screen.findViewById(R.id.imageButton_keyboard_camera).performClick();
        waitUntil(() -> screen.findViewById(R.id.media_capture_camera_preview) != null);
        TextureView preview = screen.findViewById(R.id.media_capture_camera_preview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 600);
        View allow = screen.findViewById(R.id.button_allow_camera_access);
        waitUntil(() -> allow.isShown() && allow.getHeight() > 0);
        tap(screen, R.id.button_allow_camera_access);
        // The allow button's request must ask for CAMERA first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoMarkedUpWithAnArrowIsPostedWithTheArrow() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "wall.png");
        // A white 200 by 150 PNG, so any pixel that is not white in the posted image comes from
        // the markup.
        Bitmap white = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // as the gallery's edit button on a picked photo
        new PhotoAndVideoSendingDelegate().queueAttachmentWithSize(false, Uri.fromFile(photo), 2, 101);
        ShadowActivity.IntentForResult started = nextForResult(screen);
        PhotoMarkupActivity markup = launch(PhotoMarkupActivity.class, started.intent);
        // Idles in 100 ms steps until the brush layout is visible, which the test takes as the
        // editor being ready.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return markup.findViewById(R.id.layout_brush).getVisibility() == View.VISIBLE;
        });
        // The arrow tool is picked and the looper idled before sending.
        markup.findViewById(R.id.imgArrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        markup.findViewById(R.id.imgSend).performClick();
        returnResult(screen, started, markup);

        // the photo, with the blue arrow in its middle
        Bitmap posted = postedImage(conv);
        // The pixel at 5, 5 must stay white while the centre must be strongly blue; the pixel's
        // hex value serves as the failure message.
        assertEquals(Color.WHITE, posted.getPixel(5, 5));
        int arrow = posted.getPixel(posted.getWidth() / 2, posted.getHeight() / 2);
        assertTrue(Integer.toHexString(arrow), Color.blue(arrow) > 200 && Color.red(arrow) < 60 && Color.green(arrow) < 60);
    }

    @Test
    public void aLocationFromTheMapIsPostedAsALocationMessage() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);

        // Posting the location holder on the event bus hands the map's pick to the open
        // conversation; the third value, 0.04, is not checked.
        account().getEventBus().post(new PrividorLocationHolder(new Location(37.78, -122.41, 0.04)));

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        assertEquals("location", posted.path("type").asText());
        // Coordinates must come as latitude then longitude, compared within 1e-9.
        assertEquals(37.78, posted.path("location").path("coordinates").path(0).asDouble(), 1e-9);
        assertEquals(-122.41, posted.path("location").path("coordinates").path(1).asDouble(), 1e-9);
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedAndPostedAsAudio() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);
        // with the microphone allowed, the voice panel shows its hold area's word and no ALLOW button
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.imageButton_keyboard_microphone).performClick();
        waitUntil(() -> screen.findViewById(R.id.frameLayout_root_voice_recording) != null);
        // The panel's only text must be the hold-to-record string, so no ALLOW text shows.
        assertEquals(app.getString(R.string.audioRecording_hold_to_record) + "\n", texts(screen.findViewById(R.id.frameLayout_root_voice_recording)));
        File recording = new File(app.getCacheDir(), "voice.aac");
        Files.write(recording.toPath(), new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 1, 2, 3});

        // A UriHolder on the bus hands over the recorded file as the recorder would.
        account().getEventBus().post(new UriHolder(Uri.fromFile(recording)));

        assertArrayEquals(Files.readAllBytes(recording.toPath()), postedContent(conv, "audio"));
    }

    @Test
    public void anImageOfATypeTheFieldWasGivenIsTakenFromTheKeyboard() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ConversationActivity screen = open(ApiServer.addConversation("Launch", ME, BOB));
        ConversationEditText field = screen.findViewById(R.id.replyBarEditText);
        // The field is given GIF as its only accepted image type.
        field.setImgTypeString(new String[] {"image/gif"});

        InputConnection input = field.onCreateInputConnection(new EditorInfo());

        // commitContent must return true for a GIF, showing that the input connection accepts it.
        assertTrue(input.commitContent(new InputContentInfo(Uri.parse("content://keyboard/wave.gif"),
                new ClipDescription("wave", new String[] {"image/gif"})), 0, null));
    }

    /** A portrait layout measured at most its height and then shorter tells the keyboard's height. */
    @Test
    public void aPortraitLayoutMeasuredShorterReportsTheKeyboardHeight() {
        BaseKeyboardFragment below = new BaseKeyboardFragment();
        // The fragment is registered on the event bus only around the two measures, so it receives
        // the height event they produce.
        account().getEventBus().register(below);
        KeyboardAwareRelativeLayout layout = new KeyboardAwareRelativeLayout(app);
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        account().getEventBus().unregister(below);
        // 800 minus 500 gives the expected 300 px height.
        assertEquals(300, below.computeFragmentHeight());
    }

    @Test
    public void aPickedFileIsUploadedAndPostedAsAFile() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);
        File document = new File(app.getCacheDir(), "minutes.pdf");
        Files.write(document.toPath(), "%PDF-1.4 minutes".getBytes("UTF-8"));

        // queueFileMessage takes the file URI, name and MIME type and starts the upload.
        new PhotoAndVideoSendingDelegate().queueFileMessage(Uri.fromFile(document), "minutes.pdf", "application/pdf");

        assertArrayEquals(Files.readAllBytes(document.toPath()), postedContent(conv, "file"));
    }

    @Test
    public void aRecordedVideoIsTranscodedUploadedAndPostedAsAVideo() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});

        // Only the posted message's type is checked here, not its bytes.
        new PhotoAndVideoSendingDelegate().sendMedia(true, false, Uri.fromFile(clip));

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        assertEquals("video", ApiServer.message(ApiServer.messageIds(conv).get(0)).path("type").asText());
    }
}
