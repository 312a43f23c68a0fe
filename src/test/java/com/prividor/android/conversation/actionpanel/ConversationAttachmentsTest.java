/*
 * Tests a one-to-one conversation's action panel, reached by clicking the conversation's title.
 * The first test seeds Bob's two properties, a text message, an image and a PDF, then checks that
 * the panel shows the properties. It then opens the gallery and expects only the image there, and
 * the files list and expects only the PDF there. The second test posts presence updates for Bob
 * and for another address on the account's event bus and checks that the header text follows Bob's
 * alone.
 */
package com.prividor.android.conversation.actionpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.GalleryFileManager;

import org.joda.time.DateTime;
import org.junit.Test;

import app.realtime.presence.PresenceUpdate;
import com.prividor.android.realtime.PresenceOuterClass.Presence.AvailableStatus;

import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/** Jobs 28 and 31: a person's panel, opened by the conversation's title, shows the person's properties; its gallery lists its photos and its files list its files, as the server has them. */
public class ConversationAttachmentsTest extends AppTestBase {

    @Test
    public void galleryShowsThePhotoAndFilesListTheFile() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        // The test below expects Department shown before Office.
        ApiServer.setTalkerProperty("bob@acme.example", 7, "Department", "Harbour ops", 1);
        ApiServer.setTalkerProperty("bob@acme.example", 9, "Office", "Leeds", 2);
        // A null title gives an untitled conversation of ME and Bob, so its title opens Bob's
        // panel.
        long conv = ApiServer.addConversation(null, ME, "bob@acme.example");
        ApiServer.addMessage(conv, "bob@acme.example", "see attached");
        // The image's remote id is kept to match against the gallery's first item.
        long photo = ApiServer.addContentMessage(conv, "bob@acme.example", "image", null, "image/png", new byte[] {1, 2, 3});
        ApiServer.addContentMessage(conv, ME, "file", "minutes.pdf", "application/pdf", "%PDF-1.4".getBytes("UTF-8"));
        ConversationInfo stored = signInAndSync(conv);
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
        // The title is clicked only once it has text.
        waitUntil(() -> texts(screen.findViewById(R.id.action_bar_conversation_title)).length() > 0);
        screen.findViewById(R.id.action_bar_conversation_title).performClick();
        ActionPanelActivity panel = (ActionPanelActivity) launchNext();
        // Bob's properties, each label over its value, under his name
        GroupActionPanelTest.show(panel, "Harbour ops");
        String shown = texts(panel.getWindow().getDecorView());
        // shown is the failure message; texts puts each text on its own line, so this checks each
        // label directly above its value, in order.
        assertTrue(shown, shown.contains("Department\nHarbour ops\nOffice\nLeeds\n"));
        // Only the PDF counts as a file here, so the shared GalleryFileManager should report one
        // once it has loaded.
        waitUntil(() -> GalleryFileManager.getInstance().getFileCount() == 1);
        GroupActionPanelTest.show(panel, panel.getString(R.string.action_panel_menu_export));

        GroupActionPanelTest.show(panel, panel.getString(R.string.photos_and_videos_gallery_title)).performClick();
        Activity gallery = launchNext();
        assertTrue(gallery instanceof ConversationGalleryActivity);
        RecyclerView grid = gallery.findViewById(R.id.grid_view);
        waitUntil(() -> grid.getVisibility() == View.VISIBLE);
        // One grid item: the image, and nothing from the text or file messages.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(photo, GalleryFileManager.getInstance().getGalleryItems().get(0).getRemoteId());

        GroupActionPanelTest.show(panel, panel.getString(R.string.files_gallery_title)).performClick();
        Activity files = launchNext();
        assertTrue(files instanceof ConversationFilesActivity);
        View list = files.findViewById(R.id.files_list_view);
        waitUntil(() -> texts(list).contains("minutes.pdf"));
        // The text message must not be listed among the files.
        assertTrue(!texts(list).contains("see attached"));
    }

    /** The header shows the presence of the panel's person, not of another talker heard since. */
    @Test
    public void theHeaderShowsThePresenceOfItsPersonOnly() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ConversationInfo stored = signInAndSync(ApiServer.addConversation(null, ME, "bob@acme.example"));
        ConversationActivity screen = launch(ConversationActivity.class, ConversationActivity.createIntent(app, stored));
        waitUntil(() -> texts(screen.findViewById(R.id.action_bar_conversation_title)).length() > 0);
        screen.findViewById(R.id.action_bar_conversation_title).performClick();
        ActionPanelActivity panel = (ActionPanelActivity) launchNext();
        GroupActionPanelTest.show(panel, "Bob");
        // Bob is heard available first, then another address unavailable; the header must keep
        // showing Bob's state.
        account().getEventBus().post(new PresenceUpdate(AvailableStatus.AVAILABLE, DateTime.now(), "bob@acme.example"));
        account().getEventBus().post(new PresenceUpdate(AvailableStatus.UNAVAILABLE, DateTime.now(), "cy@acme.example"));
        assertEquals(app.getString(R.string.presence_active_now), texts(panel.findViewById(R.id.action_panel_header_text)).trim());
    }
}
