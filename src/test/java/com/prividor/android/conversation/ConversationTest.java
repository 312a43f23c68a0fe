package com.prividor.android.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.api.Location;
import com.prividor.android.photos.PhotoAndVideoSendingDelegate;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.location.PrividorLocationHolder;
import app.model.links.UriHolder;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import stubs.api.ApiServer;

/** Jobs 17-24: a conversation opened from the server, and what is sent from it. */
public class ConversationTest extends AppTestBase {

    static final String BOB = "bob@acme.example";

    /** Signs in, syncs the conversations as a push does, and opens the server's conversation as the inbox does. */
    ConversationActivity open(long remoteId) {
        ConversationInfo stored = signInAndSync(remoteId);
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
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
        assertTrue(shown, shown.indexOf("the build is green") < shown.indexOf("ship it today?"));
        List<Long> ids = ApiServer.messageIds(conv);
        waitUntil(() -> ApiServer.lastViewedBy(conv, ME) == ids.get(1));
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
        assertEquals(ApiServer.messageIds(conv).get(0).longValue(), stored(conv).get(0).getRemoteId());
        assertEquals(3, stored(conv).get(0).getState());
    }

    @Test
    public void anEmptyFieldSendsAThumbsUpAndNoEmptyText() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ConversationActivity screen = open(conv);

        screen.findViewById(R.id.replyBarSendButton).performClick();

        waitUntil(() -> !ApiServer.messageBodies(conv).isEmpty());
        assertEquals(Arrays.asList("\uD83D\uDC4D"), ApiServer.messageBodies(conv));
    }

    @Test
    public void anOwnMessageIsEditedOnTheServer() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        ApiServer.addMessage(conv, ME, "meet at 10");
        ConversationActivity screen = open(conv);
        waitUntil(() -> texts(screen.findViewById(R.id.conversationMessageList)).contains("meet at 10"));

        ((ConversationFragment) screen.getContentFragment()).editMessage(stored(conv).get(0));
        EditMessageActivity editor = (EditMessageActivity) launchNext();
        EditText field = editor.findViewById(R.id.message_edit_text);
        assertEquals("meet at 10 ", field.getText().toString());
        field.setText("meet at 11");
        shadowOf(editor).clickMenuItem(R.id.save_message);

        waitUntil(() -> ApiServer.messageBodies(conv).contains("meet at 11"));
        assertTrue(ApiServer.message(ApiServer.messageIds(conv).get(0)).has("edited_at"));
    }

    /** The conversation's stored messages, oldest first. */
    List<MessageInfo> stored(long remoteId) {
        ConversationInfo conversation = account().requireAccountData().getConversationRecordByRemote(remoteId);
        return account().requireAccountData().getRecentMessages(conversation.getLocalId(), 50);
    }

    @Test
    public void aPickedPhotoIsUploadedAndPostedAsAnImage() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);
        File photo = new File(app.getCacheDir(), "desk.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        new PhotoAndVideoSendingDelegate().sendMedia(false, false, Uri.fromFile(photo));

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        assertEquals("image", posted.path("type").asText());
        String url = posted.path("content_url").asText();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), ApiServer.content(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void aLocationFromTheMapIsPostedAsALocationMessage() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);

        account().getEventBus().post(new PrividorLocationHolder(new Location(37.78, -122.41, 0.04)));

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        assertEquals("location", posted.path("type").asText());
        assertEquals(37.78, posted.path("location").path("coordinates").path(0).asDouble(), 1e-9);
        assertEquals(-122.41, posted.path("location").path("coordinates").path(1).asDouble(), 1e-9);
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedAndPostedAsAudio() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);
        File recording = new File(app.getCacheDir(), "voice.aac");
        Files.write(recording.toPath(), new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 1, 2, 3});

        account().getEventBus().post(new UriHolder(Uri.fromFile(recording)));

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        assertEquals("audio", posted.path("type").asText());
        String url = posted.path("content_url").asText();
        assertArrayEquals(Files.readAllBytes(recording.toPath()), ApiServer.content(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void aPickedFileIsUploadedAndPostedAsAFile() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);
        File document = new File(app.getCacheDir(), "minutes.pdf");
        Files.write(document.toPath(), "%PDF-1.4 minutes".getBytes("UTF-8"));

        new PhotoAndVideoSendingDelegate().queueFileMessage(Uri.fromFile(document), "minutes.pdf", "application/pdf");

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        JsonNode posted = ApiServer.message(ApiServer.messageIds(conv).get(0));
        assertEquals("file", posted.path("type").asText());
        String url = posted.path("content_url").asText();
        assertArrayEquals(Files.readAllBytes(document.toPath()), ApiServer.content(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void aRecordedVideoIsTranscodedUploadedAndPostedAsAVideo() throws Exception {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        open(conv);
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});

        new PhotoAndVideoSendingDelegate().sendMedia(true, false, Uri.fromFile(clip));

        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        assertEquals("video", ApiServer.message(ApiServer.messageIds(conv).get(0)).path("type").asText());
    }
}
