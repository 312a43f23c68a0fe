/*
 * Robolectric tests that walk the login screens from the launcher, covering the email flow, the
 * verification code, SSO, Salesforce sign-in and the trial gate. Each test starts MainActivity,
 * takes the LoginActivity it starts, and treats the fragment in R.id.fragmentContainer as the
 * current screen. redirect() hands a URL to the screen's WebViewClient in the way the identity
 * provider's page would. Outcomes are read from the account state, from toasts and dialogs, and
 * from the next activity the app starts.
 */
package com.prividor.android.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.signup.welcome.WelcomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.model2.Contact;
import stubs.api.ApiServer;

/** Jobs 2-6: sign-in through the screens with a work email, SSO and Salesforce, and the trial gate. */
public class SignInTest extends AppTestBase {

    private LoginActivity login;

    private Fragment screen() {
        // Advancing the main looper by 500 ms runs work posted by the last click, so that fragment
        // transactions are committed before the lookup. Each poll inside waitUntil also moves time
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** From the launcher to the email screen, then Next with the address. */
    private void submitEmail(String email) {
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        login = (LoginActivity) launchNext();
        assertTrue(screen() instanceof WelcomeFragment);
        click(R.id.email_login_button);
        assertTrue(screen() instanceof EnterEmailFragment);
        type(R.id.signinEmail, email);
        click(R.id.signinNextButton);
    }

    /**
     * Calls screen() first so that time passes. The intent is only peeked at, so it stays queued
     * and a later check sees it again. The null check on the component covers implicit intents
     * such as ACTION_SENDTO.
     */
    private boolean inboxStarted() {
        screen();
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(InboxActivity.class.getName());
    }

    /** The redirect the identity provider's page would make, handed to the screen's web view. */
    private void redirect(String url) {
        WebView web = login.findViewById(R.id.authWebView);
        // True means the client took the URL instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    @Test
    public void signsInThroughTheScreens() {
        // ME has no talker here, so the profile screen comes next. The paid subscription lets the
        // code lead straight to the inbox, unlike the test at the end, which reaches the trial
        // screen.
        ApiServer.setSubscription(ME, "paid");
        submitEmail(ME);
        waitUntil(() -> screen() instanceof EnterProfileInfoFragment);
        type(R.id.signinFirstName, "Ann");
        type(R.id.signinLastName, "Lee");
        click(R.id.signinNextButton);
        waitUntil(() -> screen() instanceof VerificationFragment);
        // Only the code is typed, with no button press. The code screen acts on the text itself.
        type(R.id.codeField, ApiServer.codeFor(ME));
        waitUntil(this::inboxStarted);
        assertTrue(account().isVerified());
        Contact me = account().requireAccountData().getCurrentContact();
        assertEquals(ME, me.getAddress());
        assertEquals("Ann", me.getFirstName());
        assertEquals("Lee", me.getLastName());
    }

    @Test
    public void wrongCodeShowsTheErrorAndStays() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        submitEmail(ME);
        waitUntil(() -> screen() instanceof VerificationFragment);
        // The wrong code always differs from the real one: "1111" is used unless the real code is
        // "1111", in which case "2222" is used.
        String wrong = ApiServer.codeFor(ME).equals("1111") ? "2222" : "1111";
        type(R.id.codeField, wrong);
        // The field becomes enabled again once the check has finished, and only then are the toast
        // and the screen asserted.
        waitUntil(() -> screen() != null && login.findViewById(R.id.codeField).isEnabled());
        assertEquals(login.getString(R.string.verification_invalid_token_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof VerificationFragment);
        assertFalse(account().isVerified());
    }

    @Test
    public void tryAgainOnTheCodeScreenStartsOver() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        submitEmail(ME);
        waitUntil(() -> screen() instanceof VerificationFragment);
        TextView tryAgain = login.findViewById(R.id.verificationTryAgainContainer);
        // The try-again target must be at least 40 dp tall. At density 2, for example, that means
        // 80 px or more.
        assertTrue(tryAgain.isShown() && tryAgain.getHeight() >= 40 * login.getResources().getDisplayMetrics().density);
        assertEquals(login.getString(R.string.tryAgain_text), tryAgain.getText().toString());
        tryAgain.performClick();
        assertTrue(screen() instanceof WelcomeFragment);
        assertFalse(account().isVerified());
    }

    @Test
    public void emptyEmailIsRefused() {
        // A single space keeps Next disabled, and the keyboard's Next action below must not move
        // past the email screen either.
        submitEmail(" ");
        assertFalse(login.findViewById(R.id.signinNextButton).isEnabled());
        ((EnterEmailFragment) screen()).onEditorAction(null, EditorInfo.IME_ACTION_NEXT, null);
        assertTrue(screen() instanceof EnterEmailFragment);
        assertTrue(account().isSignedOut());
    }

    @Test
    public void signsInWithSso() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        ApiServer.enableSso("acme.example");
        submitEmail(ME);
        waitUntil(() -> screen() instanceof SsoAuthorizeFragment);
        // A success redirect whose token is ME's code verifies the account.
        redirect("prividor://sso/success?token=" + ApiServer.codeFor(ME));
        waitUntil(this::inboxStarted);
        assertTrue(account().isVerified());
    }

    @Test
    public void cancelledSsoFallsBackToACode() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        ApiServer.enableSso("acme.example");
        submitEmail(ME);
        waitUntil(() -> screen() instanceof SsoAuthorizeFragment);
        // A failure redirect drops back to the code screen, with the account waiting on its
        // domain.
        redirect("prividor://sso/failure");
        waitUntil(() -> screen() instanceof VerificationFragment);
        assertTrue(account().isAwaitingDomain());
    }

    @Test
    public void emptySalesforceRedirectCancelsTheSignIn() {
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        login = (LoginActivity) launchNext();
        click(R.id.salesforce_signin_button);
        screen();
        // Nothing follows the "#", so the redirect carries no tokens. The app returns to the
        // welcome screen and shows the error dialog.
        redirect("prividor://salesforce/connect#");
        // back on the welcome screen, under the error that the user reads
        assertTrue(screen() instanceof WelcomeFragment);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(login.getString(R.string.salesforce_auth_error_details)));
        assertTrue(account().isSignedOut());
    }

    @Test
    public void signsInWithSalesforceAfterARefusedToken() {
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        login = (LoginActivity) launchNext();
        click(R.id.salesforce_signin_button);
        assertTrue(screen() instanceof SalesforceSignInFragment);
        redirect("prividor://salesforce/connect#access_token=a1&refresh_token=r1&instance_url=https%3A%2F%2Fsf.example");
        waitUntil(() -> screen() instanceof SalesforceSignInErrorFragment);
        assertEquals(login.getString(R.string.salesforce_auth_error), text(R.id.error_message));
        assertFalse(account().isVerified());
        click(R.id.back_to_sign_in);
        assertTrue(screen() instanceof WelcomeFragment);
        click(R.id.salesforce_signin_button);
        assertTrue(screen() instanceof SalesforceSignInFragment);
        redirect("prividor://salesforce/connect#access_token=" + ApiServer.salesforceToken(ME)
                + "&refresh_token=r1&instance_url=https%3A%2F%2Fsf.example");
        waitUntil(this::inboxStarted);
        assertTrue(account().isVerified());
        assertEquals(ME, account().requireAccountData().getCurrentContact().getAddress());
    }

    @Test
    public void expiredTrialKeepsTheGateClosed() {
        // With an expired trial, the email alone leads to the trial screen, and its button opens
        // an email with ACTION_SENDTO instead of the inbox.
        ApiServer.markTrialExpired(ME);
        submitEmail(ME);
        waitUntil(() -> screen() instanceof TrialFragment);
        assertEquals(login.getString(R.string.your_free_trial_is_over), text(R.id.title_text_view));
        assertEquals(login.getString(R.string.email_sales), text(R.id.get_started_button));
        click(R.id.get_started_button);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(inboxStarted());
        assertTrue(account().isSignedOut());
    }

    @Test
    public void trialPlanJoinsTheTrialBeforeTheInbox() {
        ApiServer.addTalker(ME, "Ann", "Lee");
        submitEmail(ME);
        waitUntil(() -> screen() instanceof VerificationFragment);
        type(R.id.codeField, ApiServer.codeFor(ME));
        // Without a paid subscription, a correct code leads to the trial screen. Get started then
        // opens the inbox with no wait, because inboxStarted idles the looper itself.
        waitUntil(() -> screen() instanceof TrialFragment);
        assertEquals(login.getString(R.string.join_your_free_trial), text(R.id.title_text_view));
        assertFalse(inboxStarted());
        click(R.id.get_started_button);
        assertTrue(inboxStarted());
    }
}
