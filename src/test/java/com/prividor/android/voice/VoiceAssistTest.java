package com.prividor.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import stubs.api.ApiServer;

/**
 * Job 52: voice assist turned on from Settings (after the permission request) and off again. The
 * reading aloud and recording can't run here (no text-to-speech engine or microphone).
 */
public class VoiceAssistTest extends AppTestBase {

    private Intent nextService(boolean stopped) {
        Intent intent;
        while ((intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(VoiceAssistService.class.getName())) return intent;
        }
        return null;
    }

    @Test
    public void turnedOnForAnHourAfterPermissionsThenOff() {
        signIn(ME);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        waitUntil(() -> inbox.findViewById(R.id.voice_assist_toggle) != null);
        View toggle = inbox.findViewById(R.id.voice_assist_toggle).findViewById(R.id.setting_switch);
        waitUntil(() -> {
            toggle.performClick();
            return shadowOf(inbox).getLastRequestedPermission() != null;
        });

        ShadowActivity.PermissionsRequest asked = shadowOf(inbox).getLastRequestedPermission();
        List<String> permissions = Arrays.asList(asked.requestedPermissions);
        assertTrue(permissions.containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        inbox.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(inbox.getMainLooper()).idle();

        long before = System.currentTimeMillis();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_options);
        options.performItemClick(null, 0, 0);
        waitUntil(() -> ApiServer.voiceAssistUntilOf(ME) != null);
        long until = DateTime.parse(ApiServer.voiceAssistUntilOf(ME)).getMillis();
        assertTrue(until >= before + 3_600_000L && until <= System.currentTimeMillis() + 3_600_000L);
        assertEquals(until, nextService(false).getLongExtra(VoiceAssistService.EXTRA_RUN_UNTIL, 0));

        toggle.performClick();
        waitUntil(() -> ApiServer.voiceAssistUntilOf(ME) == null);
        assertEquals(VoiceAssistService.class.getName(), nextService(true).getComponent().getClassName());
    }
}
