package com.prividor.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.api.ApiServer;

/** Job 27: text shared from another app reaches the conversation picked on the share screen. */
@Config(qualifiers = "w400dp-h2400dp")
public class ShareTest extends AppTestBase {

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static void dump(View v, String ind) {
        System.err.println("DBG " + ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + " lr=" + v.isLayoutRequested());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void sharedTextIsPostedToThePickedConversation() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        long conv = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        signInAndSync(conv);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the app is open (its launcher screen started) when the other app shares into it
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "the deck: https://files.example/deck");
        ShareActivity screen = launch(ShareActivity.class, send);
        ViewGroup list = screen.findViewById(R.id.recycler_view);
        try { waitUntil(() -> row(list, "Launch") != null); } catch (AssertionError e) {
            System.err.println("DBG bg=" + com.prividor.android.application.PrividorApplication.class + " " + app.isInForeground() + " started=" + account().getActivityTracker().getStartedCount());
            System.err.println("DBG finishing=" + screen.isFinishing() + " children=" + list.getChildCount() + " adapter=" + ((androidx.recyclerview.widget.RecyclerView)list).getAdapter().getItemCount());
            System.err.println("DBG recents=" + account().requireAccountData().getRecentConversationRecords().size());
            System.err.println("DBG texts=" + texts(list).replace('\n','|') + " w=" + list.getWidth() + " h=" + list.getHeight() + " shown=" + list.isShown());
            dump(screen.getWindow().getDecorView(), "");
            throw e; }
        dump(screen.getWindow().getDecorView(), "");
        row(list, "Launch").performClick();
        screen.findViewById(R.id.button_send).performClick();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ShareService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ShareService.class, service).create().startCommand(0, 1);
        waitUntil(() -> ApiServer.messageBodies(conv).size() == 1);
        assertEquals(Arrays.asList("the deck: https://files.example/deck"), ApiServer.messageBodies(conv));
    }
}
