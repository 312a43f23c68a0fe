package com.prividor.android.conversation.actionpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.GalleryFileManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Job 28: from a hotline conversation's panel, its gallery lists its photos and its files list its files, as the server has them. */
@Config(qualifiers = "w400dp-h2400dp")
public class ConversationAttachmentsTest extends AppTestBase {

    @Test
    public void galleryShowsThePhotoAndFilesListTheFile() throws Exception {
        ApiServer.addHotline("help@acme.example", "IT Help");
        long conv = ApiServer.addConversation(null, ME, "help@acme.example");
        ApiServer.addMessage(conv, "help@acme.example", "see attached");
        long photo = ApiServer.addContentMessage(conv, "help@acme.example", "image", null, "image/png", new byte[] {1, 2, 3});
        ApiServer.addContentMessage(conv, ME, "file", "minutes.pdf", "application/pdf", "%PDF-1.4".getBytes("UTF-8"));
        ConversationInfo stored = signInAndSync(conv);
        // the hotline's panel, as its conversation opens it
        ActionPanelActivity panel = launch(ActionPanelActivity.class,
                ActionPanelActivity.createBotIntent(app, stored.getLocalId(), stored.findRelatedBuilder().getId()));
        View root = panel.getWindow().getDecorView();
        String galleryRow = panel.getString(R.string.photos_and_videos_gallery_title);
        waitUntil(() -> GalleryFileManager.getInstance().getFileCount() == 1 && GroupActionPanelTest.find(root, galleryRow) != null);

        GroupActionPanelTest.find(root, galleryRow).performClick();
        Activity gallery = launchNext();
        assertTrue(gallery instanceof ConversationGalleryActivity);
        RecyclerView grid = gallery.findViewById(R.id.grid_view);
        waitUntil(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(photo, GalleryFileManager.getInstance().getGalleryItems().get(0).getRemoteId());

        GroupActionPanelTest.find(root, panel.getString(R.string.files_gallery_title)).performClick();
        Activity files = launchNext();
        assertTrue(files instanceof ConversationFilesActivity);
        View list = files.findViewById(R.id.files_list_view);
        waitUntil(() -> texts(list).contains("minutes.pdf"));
        assertTrue(!texts(list).contains("see attached"));
    }
}
