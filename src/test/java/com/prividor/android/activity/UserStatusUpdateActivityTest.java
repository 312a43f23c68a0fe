/*
 * Walks the status flow from the settings page. The inbox is paged to its fifth page, the
 * set-status control starts UserStatusUpdateActivity, and its clear-time control starts
 * ClearTimeSelectionActivity. Each started screen is launched by hand from its recorded intent,
 * and results are passed back with receiveResult. After saving, ApiServer must hold the emoji, the
 * text and a clear time about an hour ahead. The inbox must then show them, and clearing must
 * remove the server status and restore the default label.
 */
package com.prividor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;

import org.joda.time.DateTime;
import org.junit.Test;

import stubs.api.ApiServer;

/** Job 50: a status with a clear time set from Settings, sent to the server and shown; then cleared. */
public class UserStatusUpdateActivityTest extends AppTestBase {

    private InboxActivity settings() {
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        // Item 4 of the pager is the fifth page, which holds the status controls; they are waited
        // for because the page may not be built at once.
        waitUntil(() -> inbox.findViewById(R.id.set_status) != null);
        return inbox;
    }

    @Test
    public void statusWithClearTimeIsSentShownAndCleared() {
        signIn(ME);
        InboxActivity inbox = settings();
        inbox.findViewById(R.id.set_status).performClick();
        Intent statusRequest = shadowOf(inbox).getNextStartedActivity();
        UserStatusUpdateActivity status = launch(UserStatusUpdateActivity.class, statusRequest);
        ((EditText) status.findViewById(R.id.user_status_emoji)).setText("\uD83C\uDF34");
        ((EditText) status.findViewById(R.id.user_status_text)).setText("On holiday");

        status.findViewById(R.id.user_status_clear_time).performClick();
        Intent clearRequest = shadowOf(status).getNextStartedActivity();
        ClearTimeSelectionActivity clearTime = launch(ClearTimeSelectionActivity.class, clearRequest);
        // the date picker shows only once Custom is tapped, below the choices
        View picker = clearTime.findViewById(R.id.date_time_picker);
        assertFalse(picker.isShown());
        clearTime.findViewById(R.id.rb_custom).performClick();
        waitUntil(() -> picker.isShown() && picker.getHeight() > 0);
        // The picker's top is not above the bottom of the today choice, so the picker sits below
        // the choices, not over them.
        assertTrue(picker.getTop() >= clearTime.findViewById(R.id.rb_today).getBottom());
        // The final choice is one hour; Custom was tapped only to check the picker's placement.
        clearTime.findViewById(R.id.rb_1hour).performClick();
        clearTime.onBackPressed();
        // The result intent that the back press left on the clear-time screen is handed to the
        // status screen by hand.
        shadowOf(status).receiveResult(clearRequest, Activity.RESULT_OK, shadowOf(clearTime).getResultIntent());

        long before = System.currentTimeMillis();
        status.findViewById(R.id.user_status_save).performClick();
        waitUntil(status::isFinishing);
        String[] sent = ApiServer.statusOf(ME);
        assertEquals("\uD83C\uDF34", sent[0]);
        assertEquals("On holiday", sent[1]);
        long until = DateTime.parse(sent[2]).getMillis();
        // One hour is 3,600,000 ms, so the lower bound allows 10 s of slack below before plus an
        // hour, and the upper bound uses the time after saving.
        assertTrue(until >= before + 3_590_000L && until <= System.currentTimeMillis() + 3_600_000L);

        // The inbox receives the OK result the status screen returns; the shown text is then
        // waited for, not read at once.
        shadowOf(inbox).receiveResult(statusRequest, Activity.RESULT_OK, null);
        TextView shownText = inbox.findViewById(R.id.set_status_text_view);
        waitUntil(() -> shownText.getText().toString().equals("On holiday"));
        assertEquals("\uD83C\uDF34", ((TextView) inbox.findViewById(R.id.set_status_emoji)).getText().toString());

        inbox.findViewById(R.id.button_clear_status).performClick();
        // Clearing is checked on the server first; then the label must fall back to the set_status
        // string.
        waitUntil(() -> ApiServer.statusOf(ME) == null);
        assertEquals(app.getString(R.string.set_status), shownText.getText().toString());
    }
}
