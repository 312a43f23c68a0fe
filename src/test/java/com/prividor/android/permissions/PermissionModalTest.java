/*
 * Drives the voice assist switch on the Settings page into a refused runtime permission prompt,
 * then checks the app's own permission screen in three outcomes. openModal is the shared setup
 * that each test calls first. It signs in, opens the inbox on that page, taps the switch and
 * answers the recorded system request with a denial for every permission. It then returns the
 * started intent for VoiceAssistPermissionModalActivity and keeps the inbox and switch in fields
 * for later checks. Each test launches that screen from the intent, acts on its buttons and hands
 * the screen's result code back to the inbox through receiveResult, as the system would on return.
 */
package com.prividor.android.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Job 60: a refused permission brings up the app's modal; granted there, the job goes on, refused, it stops. */
public class PermissionModalTest extends AppTestBase {

    /**
     * Set by openModal; the tests deliver the screen's result to this activity and then read the
     * switch's checked state.
     */
    private InboxActivity inbox;
    private View toggle;

    /** Opens Settings, turns voice assist on and refuses the system prompt; returns the modal the app started. */
    private Intent openModal(boolean refusedForGood) {
        signIn(ME);
        inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        // the tab loads the stored voice assist state twice (created, then shown); a load answered after the tap
        // would set the toggle back, so both are answered before the user taps, as on an idle device
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        // The hook is reset in finally, so later Rx work goes back to the real IO scheduler even
        // if the wait below throws.
        try {
            ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
            // setCurrentItem(4, false) jumps without animation to the page that holds the voice
            // assist row; the row appears later, so the test polls for it.
            waitUntil(() -> inbox.findViewById(R.id.voice_assist_toggle) != null);
        } finally {
            RxJavaHooks.reset();
        }
        // The clickable control is the setting_switch nested inside the voice assist row, not the
        // row itself.
        toggle = inbox.findViewById(R.id.voice_assist_toggle).findViewById(R.id.setting_switch);
        toggle.performClick();
        // The tap makes the app request runtime permissions through the activity, and Robolectric
        // records that request instead of showing a system dialog.
        waitUntil(() -> shadowOf(inbox).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(inbox).getLastRequestedPermission();
        // One PERMISSION_DENIED per requested name keeps the grant array aligned index by index
        // with requestedPermissions, e.g. two names give two denials.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // refused once (not for good), the system would explain it before asking again
        for (String permission : asked.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !refusedForGood);
        }
        // Calling the callback directly delivers the denial as the system would; idling the looper
        // then runs whatever the app posts in response, including starting the permission screen.
        inbox.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        shadowOf(inbox.getMainLooper()).idle();
        Intent modal;
        // Other activities may have been started before the permission screen, so started intents
        // are drained until one names that class; intents without a component are skipped.
        do {
            modal = shadowOf(app).getNextStartedActivity();
        } while (modal.getComponent() == null || !modal.getComponent().getClassName().equals(VoiceAssistPermissionModalActivity.class.getName()));
        return modal;
    }

    @Test
    public void refusedInTheModalVoiceAssistStaysOff() {
        // openModal(false) marks the permissions as refused only once, which is why the screen
        // shows its normal message rather than the dead-state text.
        Intent request = openModal(false);
        VoiceAssistPermissionModalActivity modal = launch(VoiceAssistPermissionModalActivity.class, request);
        assertEquals(app.getString(R.string.voice_assist_permissions_message), modal.messageView.getText().toString());
        modal.denyButton.performClick();
        shadowOf(modal.getMainLooper()).idle();
        assertTrue(modal.isFinishing());
        // The result intent is passed as null, so only the result code carries the outcome back to
        // the inbox.
        shadowOf(inbox).receiveResult(request, shadowOf(modal).getResultCode(), null);
        assertFalse(((CompoundButton) toggle).isChecked());
    }

    @Test
    public void grantedInTheModalVoiceAssistGoesOn() {
        Intent request = openModal(false);
        // Built with an ActivityController rather than launch so the test can pause and resume
        // this same instance after granting.
        ActivityController<VoiceAssistPermissionModalActivity> controller =
                Robolectric.buildActivity(VoiceAssistPermissionModalActivity.class, request).setup();
        VoiceAssistPermissionModalActivity modal = controller.get();
        modal.connectButton.performClick();
        String[] asked = shadowOf(modal).getLastRequestedPermission().requestedPermissions;
        // containsAll requires both the microphone and phone state permissions in the request and
        // still allows others.
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));
        shadowOf(app).grantPermissions(asked);
        // The grant happens outside the screen, and the pause and resume cycle is what makes it
        // check again; after idling, it must be finishing.
        controller.pause().resume();
        shadowOf(modal.getMainLooper()).idle();
        assertTrue(modal.isFinishing());
        // Clearing the recorded dialogs first makes getLatestAlertDialog below return only a
        // dialog that the inbox opens after it gets the result.
        ShadowAlertDialog.reset();
        shadowOf(inbox).receiveResult(request, shadowOf(modal).getResultCode(), null);
        shadowOf(inbox.getMainLooper()).idle();
        // With the permissions granted, the inbox goes on to show its options dialog and the
        // switch ends checked.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_options).isShown());
        assertTrue(((CompoundButton) toggle).isChecked());
    }

    @Test
    public void refusedForGoodTheModalSendsToAppInfo() {
        // The app details settings intent for this package is made resolvable before the screen
        // opens, so the connect button has an activity to start.
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppInfo";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.getPackageName())), details);
        VoiceAssistPermissionModalActivity modal = launch(VoiceAssistPermissionModalActivity.class, openModal(true));
        assertEquals(app.getString(R.string.permissions_modal_dead_state_title), modal.titleView.getText().toString());
        assertEquals(app.getString(R.string.voice_assist_permissions_dead_state_message), modal.messageView.getText().toString());
        // The dialog must be at least 300 dp wide, counted in pixels as 300 times density, e.g.
        // 600 px at density 2.
        assertTrue(modal.dialog.getWindow().getDecorView().getWidth() >= 300 * app.getResources().getDisplayMetrics().density);
        modal.connectButton.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }
}
