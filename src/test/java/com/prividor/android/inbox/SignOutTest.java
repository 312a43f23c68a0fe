/*
 * Drives sign-out end to end against the stub API server: it signs in, checks that the server
 * accepts the access token, opens the Settings page of the inbox, taps sign out and confirms the
 * prompt. It then waits for the account to report signed out and for the server to refuse the same
 * token. Finally it checks that the stored emails and the account's database file are gone, and
 * that the next activities are MainActivity and then LoginActivity.
 */
package com.prividor.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.signup.LoginActivity;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.cache.query.Preferences;
import app.util.MessageDialogFragment;
import stubs.api.ApiServer;

/** Job 8: sign out from Settings. */
public class SignOutTest extends AppTestBase {

    /** The status the server answers to GET /authorization with the token. */
    private static int authorizationStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.baseUrl() + "/authorization").openConnection();
        // The token is sent whole as Basic credentials, as Base64 of its UTF-8 bytes with no
        // user:password split. getResponseCode performs the request and returns a 401 as a status
        // rather than throwing.
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        return c.getResponseCode();
    }

    @Test
    public void signsOutFromSettings() throws Exception {
        signIn(ME);
        String token = account().requireAccountData().getAccount().getAccessToken();
        assertEquals(200, authorizationStatus(token));

        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        // The test expects index 4 of the pager to bring up SettingsFragment. The wait below needs
        // the view as well as the fragment, because the fragment can exist before its view does.
        inbox._inboxViewPager.setCurrentItem(4);
        waitUntil(() -> inbox.getSettingsFragment() != null && inbox.getSettingsFragment().getView() != null);
        SettingsFragment settings = inbox.getSettingsFragment();
        settings.getView().findViewById(R.id.settings_sign_out).performClick();
        waitUntil(() -> settings.getChildFragmentManager().findFragmentByTag(MessageDialogFragment.TAG) != null);
        MessageDialogFragment prompt =
                (MessageDialogFragment) settings.getChildFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> account().isSignedOut());
        // Revocation is polled until the server answers 401. A checked exception from the request
        // is rethrown as AssertionError so the lambda throws no checked exception.
        waitUntil(() -> {
            try {
                return authorizationStatus(token) == 401;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(new Preferences(app).getEmails().isEmpty());
        assertFalse(app.getDatabasePath(ME).exists());
        // The two launchNext calls must return MainActivity first and LoginActivity second, in
        // that order.
        assertEquals(MainActivity.class, launchNext().getClass());
        assertEquals(LoginActivity.class, launchNext().getClass());
    }
}
