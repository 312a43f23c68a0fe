/*
 * Checks do-not-disturb end to end with the inbox's mode banner and Robolectric's controllable
 * clock. One test stores a two-hour do-not-disturb both remotely and locally, plus a ten-minute
 * voice assist. It then advances the main looper eleven minutes to see the banner switch from the
 * voice assist text to the do-not-disturb end text. The other test picks the first option in the
 * dialog from the Settings switch and checks that the server's mute end is one hour after the
 * click. It also checks that the banner shows that end and hides once 61 minutes have passed.
 */
package com.prividor.android.profile.donotdisturb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.voice.VoiceAssistPrefs;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.api.ApiServer;

/** Job 51: do-not-disturb chosen in Settings reaches the server, shows in the inbox banner and ends at its time. */
public class DoNotDisturbTest extends AppTestBase {

    @Test
    public void theBannerTurnsToDoNotDisturbWhenAnEarlierVoiceAssistEnds() {
        signIn(ME);
        DateTime until = DateTime.now().plusHours(2);
        // toBlocking().value() waits for the remote call, so the server knows of the mute before
        // the inbox starts.
        new DndRemoteStore().setMute(until).toBlocking().value();
        new DndPreferences().setDoNotDisturbUntil(until);
        new VoiceAssistPrefs().setUntilTime(DateTime.now().plusMinutes(10));
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        TextView text = inbox.findViewById(R.id.mode_notification_banner_text);
        String dnd = DndTextFormatter.getUntilText(inbox, new DndPreferences().getDoNotDisturbUntil());
        // The banner first shows something other than the do-not-disturb text, namely the
        // earlier-ending voice assist.
        waitUntil(() -> text.isShown() && !text.getText().toString().equals(dnd));

        // voice assist, shown first, ends while do-not-disturb goes on: the banner then tells do-not-disturb's end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(text.isShown());
        assertEquals(dnd, text.getText().toString());
    }

    @Test
    public void oneHourFromSettingsIsSentShownAndEnds() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        waitUntil(() -> inbox.findViewById(R.id.do_not_disturb_toggle) != null);
        View toggle = inbox.findViewById(R.id.do_not_disturb_toggle);
        // The tap is repeated until it is answered by a dialog, since an early tap may produce
        // none.
        waitUntil(() -> {
            toggle.findViewById(R.id.setting_switch).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });

        long before = System.currentTimeMillis();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_options);
        options.performItemClick(options.getChildAt(0), 0, 0);
        waitUntil(() -> ApiServer.muteUntilOf(ME) != null);
        long until = DateTime.parse(ApiServer.muteUntilOf(ME)).getMillis();
        // The mute end must fall one hour (3,600,000 ms) after a moment between the time read just
        // before the click and the time read after the server got it.
        assertTrue(until >= before + 3_600_000L && until <= System.currentTimeMillis() + 3_600_000L);

        View banner = inbox.findViewById(R.id.mode_notification_banner);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(DndTextFormatter.getUntilText(inbox, new DateTime(until)),
                ((TextView) inbox.findViewById(R.id.mode_notification_banner_text)).getText().toString());

        // 61 minutes moves the looper's clock past the one-hour end, after which the banner must
        // be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
