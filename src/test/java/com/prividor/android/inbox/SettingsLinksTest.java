/*
 * Checks the links on the Settings page and the rate banner's path to a contact-us compose.
 * clickAndNext clicks a view, runs the main looper's pending work and takes the next intent the
 * app started, so each link is judged by its intent's action and data rather than by a screen
 * opening. The first test reaches Settings by moving the inbox's pager without animation. The
 * second seeds the banner, declines, then follows the positive button into a compose addressed to
 * the contact-us identifier.
 */
package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.PrivacyPolicyActivity;
import com.prividor.android.activity.TermsOfUseActivity;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.compose.RecipientInfo;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

import stubs.api.ApiServer;

/** Job 58: Settings' links and pages, and the contact-us compose of the rate banner, which then slides away. */
public class SettingsLinksTest extends AppTestBase {

    private Intent clickAndNext(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted before the intent is read; getNextStartedActivity removes
        // the intent, so each call sees the one its own click started, or null.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirPages() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        waitUntil(() -> inbox.findViewById(R.id.settings_menu_help_center) != null);

        // a user with no name has the address for a name, and sees it once
        assertEquals(ME + "\n", texts(inbox.findViewById(R.id.recent_tab_display_name)) + texts(inbox.findViewById(R.id.recent_tab_email)));
        assertEquals(app.getString(R.string.action_panel_menu_notifications), texts(inbox.findViewById(R.id.notifications_settings)).trim());
        Intent notifications = clickAndNext(inbox, R.id.notifications_settings);
        // The platform's app-notification-settings action, written as a string.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        // The extra names this app's package, so the system opens this app's notification
        // settings.
        assertEquals(app.getPackageName(), notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));
        Intent help = clickAndNext(inbox, R.id.settings_menu_help_center);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link opens in whatever app views the URL held in resources.
        assertEquals(Uri.parse(app.getString(R.string.help_center_url)), help.getData());
        Intent status = clickAndNext(inbox, R.id.settings_menu_status);
        assertEquals(Uri.parse(app.getString(R.string.system_status_url)), status.getData());

        inbox.findViewById(R.id.settings_feature_flippers).performClick();
        // The row starts the activity; launchNext brings it up so its fragment can be checked.
        FeatureFlippersActivity flippers = (FeatureFlippersActivity) launchNext();
        assertTrue(flippers.getFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof FeatureFlippersActivity.FeatureFlippersFragment);

        // Launched directly rather than from a Settings row; the page is checked by the last URL
        // its WebView loaded.
        WebView terms = launch(TermsOfUseActivity.class, new Intent(app, TermsOfUseActivity.class)).findViewById(R.id.webview);
        assertEquals(app.getString(R.string.terms_of_use_url), shadowOf(terms).getLastLoadedUrl());
        WebView privacy = launch(PrivacyPolicyActivity.class, new Intent(app, PrivacyPolicyActivity.class)).findViewById(R.id.webview);
        assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(privacy).getLastLoadedUrl());
    }

    @Test
    public void declinedRatingOpensContactUsCompose() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        ApiServer.addConversation("Lunch", ME, "bob@acme.example");
        signIn(ME);
        // Set before launch, so the inbox reads the banner state as it starts; the wait below
        // confirms the rate banner's title.
        account().requireAccountData().setInviteBannerStatus(7);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        waitUntil(() -> inbox._rateOurAppSnackbarTitle.getText().toString().equals(app.getString(R.string.rate_our_app_banner_title)));

        View banner = inbox.findViewById(R.id.recent_rate_our_app_banner);
        // The banner is on screen before any answer.
        assertTrue(banner.getGlobalVisibleRect(new Rect()));
        // The negative answer comes first, and the looper runs its work; the positive button is
        // clicked next, and the loop below expects it to start ComposeActivity.
        inbox.findViewById(R.id.rate_our_app_banner_button_negative).performClick();
        shadowOf(inbox.getMainLooper()).idle();
        inbox.findViewById(R.id.rate_our_app_banner_button_positive).performClick();
        // Idling a second lets posted and delayed work, such as the banner sliding away, run.
        shadowOf(inbox.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent compose;
        // Discards any other started intents until a ComposeActivity one appears; if none appears,
        // compose ends as null and the next line fails.
        do {
            compose = shadowOf(app).getNextStartedActivity();
        } while (compose != null && !compose.getComponent().getClassName().equals(ComposeActivity.class.getName()));
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The recipients travel as a parcelable list; the first is the contact-us address.
        ArrayList<RecipientInfo> to = compose.getParcelableArrayListExtra("selectedComposableContacts");
        assertEquals(app.getString(R.string.contact_us_identifier), to.get(0).getAddress());
        // the banner has slid away, off the screen
        assertFalse(banner.getGlobalVisibleRect(new Rect()));
    }
}
