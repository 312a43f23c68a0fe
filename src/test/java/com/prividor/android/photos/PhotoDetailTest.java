package com.prividor.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.ConversationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;

import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import stubs.api.ApiServer;

/** Job 26: an image message opened full screen and saved to the device. */
public class PhotoDetailTest extends AppTestBase {

    @Test
    public void anImageMessageOpensAndIsSavedToThePicturesFolder() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        signInAndSync(conv);
        File photo = new File(app.getCacheDir(), "desk.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ConversationInfo conversation = account().requireAccountData().getConversationRecordByRemote(conv);
        ConversationActivity open = launch(ConversationActivity.class, ConversationActivity.createIntent(app, conversation));
        waitUntil(() -> texts(open.findViewById(R.id.action_bar_conversation_title)).length() > 0);
        new PhotoAndVideoSendingDelegate().sendMedia(false, false, Uri.fromFile(photo));
        waitUntil(() -> !ApiServer.messageIds(conv).isEmpty());
        waitUntil(() -> account().requireAccountData()
                .getRecentMessages(conversation.getLocalId(), 5).stream().anyMatch(m -> m.isImage() && m.getContentUrl() != null));
        MessageInfo image = account().requireAccountData().getRecentMessages(conversation.getLocalId(), 5).stream()
                .filter(MessageInfo::isImage).findFirst().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        PhotoDetailActivity screen = launch(PhotoDetailActivity.class, PhotoDetailActivity.createIntent(app, image.getLocalId(), image));
        shadowOf(screen).clickMenuItem(R.id.photo_detail_save);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(ApiServer.message(ApiServer.messageIds(conv).get(0)).path("content_url").asText(), request.getUri().toString());
        assertTrue(request.getDestination().toString(), request.getDestination().toString().contains("Zinc%2FImages"));
    }
}
