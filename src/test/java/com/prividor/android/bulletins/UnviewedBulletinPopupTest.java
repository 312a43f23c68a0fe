/*
 * Drives the inbox against the stub ApiServer to check unviewed-bulletin pop-ups. On launch they
 * show one at a time, and each is marked viewed as it shows. A push carrying only bulletin_id and
 * alert pops its bulletin up while the inbox is open. The two helpers find the dialog fragment by
 * its tag and read its visible text, and the feed test reuses them to close leftover pop-ups.
 */
package com.prividor.android.bulletins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.notifications.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import stubs.api.ApiServer;

/** Job 54: unviewed bulletins pop up one after the other when the app comes to the foreground. */
public class UnviewedBulletinPopupTest extends AppTestBase {

    @Test
    public void unviewedBulletinsPopUpOneByOneAndAreMarkedViewed() {
        ApiServer.addTalker(BulletinFeedTest.BOB, "Bob", "Stone");
        long first = ApiServer.addBulletin(BulletinFeedTest.BOB, "Elevator", "Out of service today", ME);
        long second = ApiServer.addBulletin(BulletinFeedTest.BOB, "Badges", "New badges at the desk", ME);
        signIn(ME);

        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        waitUntil(() -> shownDialogText(inbox).contains("Out of service today") || shownDialogText(inbox).contains("New badges"));
        // The test does not fix which of the two bulletins shows first, so it records the order
        // and checks the rest against it.
        boolean elevatorFirst = shownDialogText(inbox).contains("Out of service today");
        waitUntil(() -> ApiServer.bulletinViewed(elevatorFirst ? first : second, ME));
        // Only the shown pop-up is marked viewed; the other stays unviewed until it is itself
        // shown.
        assertFalse(ApiServer.bulletinViewed(elevatorFirst ? second : first, ME));

        shownDialog(inbox).getDialog().findViewById(R.id.bulletin_dialog_title_close_button).performClick();
        waitUntil(() -> shownDialogText(inbox).contains(elevatorFirst ? "New badges" : "Out of service today"));
        waitUntil(() -> ApiServer.bulletinViewed(elevatorFirst ? second : first, ME));

        shownDialog(inbox).getDialog().findViewById(R.id.bulletin_dialog_title_close_button).performClick();
        waitUntil(() -> !BulletinDialogFragment.isShowing());

        // Job 53: the feed reloads as the last pop-up closes (the event it posts; the load answered at once here, so
        // that it is surely undelivered) and the tab opens before that load is delivered: each bulletin shows once
        BulletinFeedFragment feed = BulletinFeedTest.feed(inbox);
        // With the IO scheduler made immediate, the reload's server call answers as the event is
        // posted. Its result is then still waiting for delivery when the tab opens. The finally
        // restores the default schedulers for later tests.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        try {
            account().getEventBus().post(new UnviewedBulletinsChangedEvent());
            inbox.getInboxViewPager().setCurrentItem(1);
            waitUntil(() -> feed.getListAdapter().getCount() >= 2);
        } finally {
            RxJavaHooks.reset();
        }
        // The wait stops at two or more rows, so exactly two shows neither bulletin was listed
        // twice.
        assertEquals(2, feed.getListAdapter().getCount());
    }

    @Test
    public void bulletinPushWithoutTypeWhileTheInboxIsOpenPopsTheBulletinUp() {
        ApiServer.addTalker(BulletinFeedTest.BOB, "Bob", "Stone");
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        long bulletin = ApiServer.addBulletin(BulletinFeedTest.BOB, "Parking", "Lot B closed", ME);

        waitUntil(() -> account().getCallSession() != null);
        // The message has no type key, only bulletin_id and alert, which is the case under test.
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("bulletin_id", String.valueOf(bulletin)).addData("alert", "Parking").build());
        waitUntil(() -> shownDialogText(inbox).contains("Lot B closed"));
        shownDialog(inbox).getDialog().findViewById(R.id.bulletin_dialog_title_close_button).performClick();
        waitUntil(() -> !BulletinDialogFragment.isShowing());
    }

    static String shownDialogText(InboxActivity inbox) {
        BulletinDialogFragment dialog = shownDialog(inbox);
        // Returns an empty string when there is no fragment, no dialog yet or a hidden dialog, so
        // waitUntil callers can call contains without a null check.
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) return "";
        View content = dialog.getDialog().getWindow().getDecorView();
        return texts(content);
    }

    static BulletinDialogFragment shownDialog(InboxActivity inbox) {
        return (BulletinDialogFragment) inbox.getSupportFragmentManager().findFragmentByTag(BulletinDialogFragment.TAG);
    }
}
