package com.prividor.android.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.model2.Contact;
import stubs.api.ApiServer;

/** Job 2: sign in with a work email and the code the server sent, through the sign-in screens. */
public class SignInTest extends AppTestBase {

    private LoginActivity login;

    private Fragment screen() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void startLogin() {
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        login = (LoginActivity) launchNext();
    }

    @Test
    public void signsInThroughTheScreens() {
        ApiServer.setSubscription(ME, "paid");
        startLogin();
        assertTrue(screen() instanceof com.prividor.android.signup.welcome.WelcomeFragment);
        click(R.id.email_login_button);
        assertTrue(screen() instanceof EnterEmailFragment);
        type(R.id.signinEmail, ME);
        click(R.id.signinNextButton);
        waitUntil(() -> screen() instanceof EnterProfileInfoFragment);
        type(R.id.signinFirstName, "Ann");
        type(R.id.signinLastName, "Lee");
        click(R.id.signinNextButton);
        waitUntil(() -> screen() instanceof VerificationFragment);
        type(R.id.codeField, ApiServer.codeFor(ME));
        waitUntil(() -> {
            screen();
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(InboxActivity.class.getName());
        });
        assertTrue(account().isVerified());
        Contact me = account().requireAccountData().getCurrentContact();
        assertEquals(ME, me.getAddress());
        assertEquals("Ann", me.getFirstName());
        assertEquals("Lee", me.getLastName());
    }

    @Test
    public void wrongCodeShowsTheErrorAndStays() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        startLogin();
        click(R.id.email_login_button);
        screen();
        type(R.id.signinEmail, ME);
        click(R.id.signinNextButton);
        waitUntil(() -> screen() instanceof VerificationFragment);
        String wrong = ApiServer.codeFor(ME).equals("1111") ? "2222" : "1111";
        type(R.id.codeField, wrong);
        waitUntil(() -> screen() != null && login.findViewById(R.id.codeField).isEnabled());
        assertEquals(login.getString(R.string.verification_invalid_token_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof VerificationFragment);
        assertFalse(account().isVerified());
    }

    @Test
    public void emptyEmailIsRefused() {
        startLogin();
        click(R.id.email_login_button);
        screen();
        type(R.id.signinEmail, " ");
        assertFalse(login.findViewById(R.id.signinNextButton).isEnabled());
        ((EnterEmailFragment) screen()).onEditorAction(null, android.view.inputmethod.EditorInfo.IME_ACTION_NEXT, null);
        screen();
        assertTrue(account().isSignedOut());
        assertTrue(screen() instanceof EnterEmailFragment);
    }
}
