/*
 * Walks the dialer's phone-call path against the stub ApiServer. A contact is chosen, the plain
 * dial method picked and CALL_PHONE granted. With no verified own number the profile editor opens;
 * once a number is verified the call is confirmed and ConnectingContactActivity dials the service
 * number. A second test checks that the no-results line hides again when a search is cleared. idle
 * runs the main looper's queued tasks so that posted dialogs and results take effect before the
 * assertions.
 */
package com.prividor.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.conversation.ConnectingContactActivity;
import com.prividor.android.profile.EditProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import app.model2.Contact;
import stubs.api.ApiServer;

/** Job 38: a phone call placed through the service from the dialer. */
public class PhoneCallTest extends AppTestBase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialWithoutVerifiedNumberAddsOneThenTheServiceCallIsDialled() throws Exception {
        signIn(ME);
        ApiServer.addTalker("bob@acme.example", "Bob", "Stone");
        ApiServer.addServicePhoneNumber("+14155550199");
        Contact bob = Contact.newBuilder("bob@acme.example").setFirstName("Bob").setPhoneNumber("+14155550123").build();

        UniversalDialerActivity dialer = launch(UniversalDialerActivity.class, UniversalDialerActivity.createAudioIntent(app));
        CallDialerFragment fragment = (CallDialerFragment) dialer.getContentFragment();
        fragment.createSelectionListener().onContactSelected(bob);
        idle();

        // the call method dialog: HD call or dial
        ListView methods = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Item 1 of the method list is the plain dial option, labelled with the contact's
        // formatted number; item 0 is the HD call.
        assertEquals("Dial (415) 555-0123", methods.getAdapter().getItem(1).toString());
        methods.performItemClick(methods.getChildAt(1), 1, 1);
        idle();
        assertTrue(shadowOf(dialer).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CALL_PHONE));

        // granted: without a verified own number the profile editor opens
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // The grant result 0 equals PackageManager.PERMISSION_GRANTED; the request code is passed
        // as given.
        fragment.onRequestPermissionsResult(9, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent profile = shadowOf(dialer).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), profile.getComponent().getClassName());

        // the user verifies a number there and comes back: the call is offered and placed
        account().authorizePhoneNumber("+14155550100");
        // The stub server keeps the code it sent, and the test reads it back to verify the number.
        waitUntil(() -> ApiServer.phoneCodeFor(ME) != null);
        account().verifyPhoneNumber(ApiServer.phoneCodeFor(ME));
        waitUntil(() -> ApiServer.phoneNumberOf(ME) != null && account().requireAccountData().getPhoneNumber() != null);
        // Returning from the editor with RESULT_OK makes the dialer offer the call again, answered
        // with the positive button.
        shadowOf(dialer).receiveResult(profile, Activity.RESULT_OK, null);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent connecting = shadowOf(dialer).getNextStartedActivity();
        assertEquals(ConnectingContactActivity.class.getName(), connecting.getComponent().getClassName());
        // the device's phone app takes the dial
        ComponentName phoneApp = new ComponentName("com.android.phone", "com.android.phone.Dialer");
        IntentFilter dials = new IntentFilter(Intent.ACTION_CALL);
        dials.addDataScheme("tel");
        dials.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a tel ACTION_CALL handler lets the dial intent resolve in Robolectric's
        // package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phoneApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phoneApp, dials);
        launch(ConnectingContactActivity.class, connecting);
        waitUntil(() -> !ApiServer.callsBy(ME).isEmpty());
        Intent[] dial = new Intent[1];
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the screen dials after its delay
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CALL.equals(next.getAction())) dial[0] = next;
            }
            return dial[0] != null;
        });
        // The dial goes to the service number added earlier, not the contact's own number, and the
        // server logs exactly one call.
        assertEquals("+14155550199", dial[0].getData().getSchemeSpecificPart());
        List<Long> calls = ApiServer.callsBy(ME);
        assertEquals(1, calls.size());
    }

    @Test
    public void aSearchWithoutMatchesClearedLeavesNoNoResultsLine() {
        signIn(ME);
        UniversalDialerActivity dialer = launch(UniversalDialerActivity.class, UniversalDialerActivity.createAudioIntent(app));
        MenuItem search = dialer.getToolbar().getMenu().findItem(R.id.universal_dialer_search);
        search.expandActionView();
        View none = dialer.findViewById(R.id.search_no_results_found);
        ((SearchView) search.getActionView()).setQuery("zzqx", false);
        // Results arrive after a delay, so the clock is advanced in 250 ms steps until the
        // no-results line shows.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return none.isShown();
        });
        ((SearchView) search.getActionView()).setQuery("", false);
        // After clearing the query and the same delay, the line must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(none.isShown());
    }
}
