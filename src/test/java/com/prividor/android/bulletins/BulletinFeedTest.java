package com.prividor.android.bulletins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.model2.BulletinInfo;
import rx.Single;
import stubs.api.ApiServer;

/**
 * Job 53: the bulletins tab lists the bulletins the server has for the user, marks them viewed when
 * the user leaves the tab, and searches them.
 */
public class BulletinFeedTest extends AppTestBase {

    static final String BOB = "bob@acme.example";

    @Test
    public void tabListsReceivedBulletinsMarksThemViewedAndSearches() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        long parking = ApiServer.addBulletin(BOB, "Parking", "Lot B closes Friday", ME);
        long canteen = ApiServer.addBulletin(BOB, "Canteen", "Closed for repairs", ME);
        ApiServer.addBulletin(BOB, "Picnic", "Bring a dish", BOB);
        ApiServer.grantAdminAbility(ME, "bulletin", "create");
        signIn(ME);

        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class).putExtra("action_bulletin", true));
        assertEquals(1, inbox.getInboxViewPager().getCurrentItem());
        BulletinFeedFragment feed = feed(inbox);
        waitUntil(() -> texts(feed.getListView()).contains("Lot B closes Friday")
                && texts(feed.getListView()).contains("Closed for repairs"));
        assertFalse(texts(feed.getListView()).contains("Picnic"));
        // sent without a link: no link button
        assertFalse(feed.getListView().findViewById(R.id.bulletin_dialog_cta_button).isShown());

        // the pop-up marks one of the two as viewed; leaving the tab marks the rest
        inbox.getInboxViewPager().setCurrentItem(0);
        waitUntil(() -> ApiServer.bulletinViewed(parking, ME) && ApiServer.bulletinViewed(canteen, ME));
        closeDialogs(inbox);
        // left a while after it loaded and shown again within five minutes: the reset that leaving scheduled no
        // longer empties the list
        inbox.getInboxViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        inbox.getInboxViewPager().setCurrentItem(0);
        inbox.getInboxViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> texts(feed.getListView()).contains("Lot B closes Friday"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(texts(feed.getListView()).contains("Lot B closes Friday"));

        feed.onOptionsItemSelected(new RoboMenuItem(R.id.search_menu_item));
        BulletinSearchActivity search = (BulletinSearchActivity) launchNext();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("lot b", false);
        ListView results = search.findViewById(R.id.bulletinsListView);
        waitUntil(() -> texts(results).contains("Parking"));
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("dish", false);
        waitUntil(() -> search.findViewById(R.id.search_no_results_found).isShown());
        assertTrue(results.getAdapter().isEmpty());
        // an admin's Sent tab searches all of the organization's bulletins
        results.findViewById(R.id.bulletin_feed_header_sent).performClick();
        waitUntil(() -> texts(results).contains("Picnic"));
    }

    @Test
    public void repositoryPagesByOffsetAndServesTheFirstPageFromTheCacheOffline() {
        ApiServer.addTalker(BOB, "Bob", "Stone");
        ApiServer.addBulletin(BOB, "Parking", "Lot B closes Friday", ME);
        ApiServer.addBulletin(BOB, "Canteen", "Closed for repairs", ME);
        signIn(ME);
        BulletinRepository repository = new BulletinRepository();
        // signIn returns once the account is verified, a moment before its token is in use
        waitUntil(() -> titles(repository.loadPage(0, 1)).size() == 1);
        List<String> pages = new ArrayList<>(titles(repository.loadPage(0, 1)));
        pages.addAll(titles(repository.loadPage(1, 1)));
        assertEquals(new HashSet<>(List.of("Parking", "Canteen")), new HashSet<>(pages));

        List<String> first = titles(repository.loadPage(0, 2));
        assertEquals(2, first.size());
        ApiServer.stop();
        waitUntil(() -> new HashSet<>(titles(repository.loadPage(0, 2))).equals(new HashSet<>(first)));
        assertNull(repository.loadPage(2, 2).toBlocking().value());
    }

    private static List<String> titles(Single<List<BulletinInfo>> page) {
        List<String> out = new ArrayList<>();
        for (BulletinInfo b : page.toBlocking().value()) out.add(b.getTitle());
        return out;
    }

    public static BulletinFeedFragment feed(InboxActivity inbox) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments())
            if (f instanceof BulletinFeedFragment) return (BulletinFeedFragment) f;
        throw new AssertionError("no bulletins tab");
    }

    /** Closes the unviewed-bulletin pop-ups the app showed (they stay app-wide state otherwise). */
    static void closeDialogs(InboxActivity inbox) {
        while (BulletinDialogFragment.isShowing()) {
            UnviewedBulletinPopupTest.shownDialog(inbox).onClickTitleClose();
            waitUntil(() -> true);
        }
    }
}
