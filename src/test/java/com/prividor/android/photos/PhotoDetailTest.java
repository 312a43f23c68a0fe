/*
 * Covers two photo screens end to end against the stub API server. The first test sends a
 * generated 8 by 6 PNG into a conversation and waits until the server and the local store both
 * hold an image message with a content URL. It then opens that message full screen, saves it
 * through DownloadManager and shares it through the share submenu, checking that the shared
 * stream's bytes equal the file. The second test opens the selection screen twice for a picked
 * photo, once cancelling and once sending, and checks that sending returns RESULT_OK with the
 * photo's URI.
 */
package com.prividor.android.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.SubMenu;

import com.google.common.io.ByteStreams;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.ConversationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import stubs.api.ApiServer;

/** Job 26: an image message opened full screen, saved to the device and shared. */
public class PhotoDetailTest extends AppTestBase {

    @Test
    public void anImageMessageOpensIsSavedToThePicturesFolderAndShared() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        signInAndSync(conv);
        File photo = new File(app.getCacheDir(), "desk.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small bitmap compressed losslessly gives a real PNG file, whose bytes the share
            // check compares at the end.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ConversationInfo conversation = account().requireAccountData().getConversationRecordByRemote(conv);
        ConversationActivity open = launch(ConversationActivity.class, ConversationActivity.createIntent(app, conversation));
        // Waiting for the title shows the conversation screen has loaded before any media is sent
        // into it.
        waitUntil(() -> texts(open.findViewById(R.id.action_bar_conversation_title)).length() > 0);
        // Two waits follow the send because the server gets the message before the local store
        // holds its copy with a content URL.
        new PhotoAndVideoSendingDelegate().sendMedia(false, false, Uri.fromFile(photo));
        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        waitUntil(() -> account().requireAccountData()
                .getRecentMessages(conversation.getLocalId(), 5).stream().anyMatch(m -> m.isImage() && m.getContentUrl() != null));
        // The message to open is the first recent message in the conversation flagged as an image.
        MessageInfo image = account().requireAccountData().getRecentMessages(conversation.getLocalId(), 5).stream()
                .filter(MessageInfo::isImage).findFirst().get();
        // Storage permissions are granted in advance so the save item goes straight to the
        // download instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        PhotoDetailActivity screen = launch(PhotoDetailActivity.class, PhotoDetailActivity.createIntent(app, image.getLocalId(), image));
        shadowOf(screen).clickMenuItem(R.id.photo_detail_save);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        // Exactly one download request must exist, for the content_url that the server stored on
        // the conversation's first message.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(ApiServer.message(ApiServer.messageIds(conv).get(0)).path("content_url").asText(), request.getUri().toString());
        // The destination is compared in its encoded form, where each slash of the folder path
        // appears as %2F.
        assertTrue(request.getDestination().toString(), request.getDestination().toString().contains("Zinc%2FImages"));

        // share: the share button lists the apps that take an image (here only this one); the one picked gets a copy it can read
        Menu menu = shadowOf(screen).getOptionsMenu();
        SubMenu apps = menu.findItem(R.id.menu_item_share).getSubMenu();
        waitUntil(() -> { // the share button lists them once the copy is made
            // performIdentifierAction on the share item refills its submenu, so it is repeated
            // inside the wait until an app is listed.
            menu.performIdentifierAction(R.id.menu_item_share, 0);
            return apps.size() > 0;
        });
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // EXTRA_STREAM holds the copy's URI; reading it through the content resolver shows that
        // the receiving side can open it and that it matches the original bytes.
        try (InputStream in = app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), ByteStreams.toByteArray(in));
        }
    }

    @Test
    public void aPickedPhotoIsSentOrCancelledWithTheScreensButtons() {
        Uri photo = Uri.parse("file:///sdcard/desk.png");
        // Each launch is a fresh screen: the cancelled one only has to finish, while the other
        // must set a result.
        PhotoSelectionActivity cancelled = launch(PhotoSelectionActivity.class, PhotoSelectionActivity.createIntent(photo, "Launch"));
        cancelled.findViewById(R.id.photo_confirmation_modal_cancel).performClick();
        assertTrue(cancelled.isFinishing());

        PhotoSelectionActivity screen = launch(PhotoSelectionActivity.class, PhotoSelectionActivity.createIntent(photo, "Launch"));
        screen.findViewById(R.id.photo_confirmation_modal_send).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The picked URI comes back unchanged as the data of the result intent.
        assertEquals(photo, shadowOf(screen).getResultIntent().getData());
    }
}
