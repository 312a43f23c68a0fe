/*
 * Checks one path: once ApiServer has revoked ME's tokens, starting the app marks the account as
 * needing reauth. After a restart, the login screen shows the expired-session fragment, and its
 * try-again button signs the account out and returns to the welcome screen.
 */
package com.prividor.android.signup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.signup.welcome.WelcomeFragment;

import org.junit.Test;

import stubs.api.ApiServer;

/** Job 7: the server answers 401 for a revoked session; the app shows the expired screen. */
public class SessionExpiryTest extends AppTestBase {

    @Test
    public void revokedSessionShowsTheExpiredScreen() {
        signIn(ME);
        ApiServer.revokeTokens(ME);
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        waitUntil(() -> account().isNeedsReauth());

        Intent next;
        // Skips any other started intents until it finds the one that restarts MainActivity. If
        // the queue runs out, next is null and the test fails here.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(MainActivity.class.getName()));
        launch(MainActivity.class, next);
        // The restarted MainActivity starts LoginActivity, which must open on the expired screen.
        LoginActivity login = (LoginActivity) launchNext();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof ExpiredAuthorizationFragment);

        login.findViewById(R.id.tryAgainButton).performClick();
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof WelcomeFragment);
        assertTrue(account().isSignedOut());
    }
}
