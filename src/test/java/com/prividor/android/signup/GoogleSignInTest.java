package com.prividor.android.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.signup.welcome.IdentitySelectorFragment;
import com.prividor.android.signup.welcome.WelcomeFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.api.ApiServer;

/**
 * Job 3: sign-in with the device's Google account. Google Play services and Google's token service can't be
 * had here: the two shadows below are their plain stand-ins (the services are present; the token Google would
 * issue for the account is made by the stand-in API server, which checks it when the app verifies).
 */
@Config(shadows = {GoogleSignInTest.ShadowGoogleApiAvailability.class, GoogleSignInTest.ShadowGoogleAuthUtil.class})
public class GoogleSignInTest extends AppTestBase {

    /** Stand-in for Google Play services being on the device. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Stand-in for Google's token service: a token for the device's account, or a refusal that a test sets. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        static boolean refused;

        @Implementation
        protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
            if (refused) throw new GoogleAuthException("refused");
            return ApiServer.googleToken(account.name);
        }
    }

    private LoginActivity login;

    @After
    public void googleAnswersAgain() {
        ShadowGoogleAuthUtil.refused = false;
    }

    /** With a Google account on the device, the welcome screen shows the selector; taps the account's row. */
    private void chooseTheDevicesAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        login = (LoginActivity) launchNext();
        waitUntil(login::isIdentitySelectorVisible);
        IdentitySelectorFragment selector = (IdentitySelectorFragment) login.getSupportFragmentManager()
                .findFragmentByTag(WelcomeFragment.TAG).getChildFragmentManager().findFragmentByTag(IdentitySelectorFragment.TAG);
        RecyclerView accounts = selector.requireView().findViewById(R.id.emailList);
        waitUntil(() -> texts(accounts).contains(ME));
        accounts.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private boolean inboxStarted() {
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && InboxActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void signsInWithTheDevicesGoogleAccount() {
        chooseTheDevicesAccount();
        waitUntil(this::inboxStarted);
        assertTrue(account().isVerified());
        assertEquals(ME, account().requireAccountData().getCurrentContact().getAddress());
    }

    @Test
    public void refusedGoogleTokenFallsBackToTheCode() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        ApiServer.setSubscription(ME, "paid");
        ShadowGoogleAuthUtil.refused = true;
        chooseTheDevicesAccount();
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof VerificationFragment);
        ((EditText) login.findViewById(R.id.codeField)).setText(ApiServer.codeFor(ME));
        waitUntil(this::inboxStarted);
        assertTrue(account().isVerified());
    }
}
