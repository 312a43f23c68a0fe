/*
 * Runs the whole sign-in flow in one activity, which shows one fragment at a time in its container
 * according to a LoginScreen value. The first screen comes from the intent's "login_state_extra";
 * without that extra it is worked out from the AccountManager account state. After that, event-bus
 * handlers, back presses and activity results set currentScreen and call showScreen, which builds
 * the matching fragment and swaps it in with a forward or backward slide. The bus is registered in
 * onResume and unregistered in onPause, and every resume also fetches Salesforce sign-in URLs into
 * EnvironmentPreferences. Fields such as currentContact, ssoAuthorization, ssoToken and
 * salesforceSignInPending carry state from one handler to the next and are read when fragments are
 * built.
 */
package com.prividor.android.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prividor.android.R;
import com.prividor.android.api.Authorization;
import com.prividor.android.api.SalesforceSignInUrlEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.signup.welcome.IdentitySelectorFragment;
import com.prividor.android.signup.welcome.WelcomeFragment;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.results.StartSalesforceSignInEvent;
import app.model.results.AuthorizationResultEvent;
import app.model.results.RestartSignInEvent;
import app.model.results.NewUserProfileSavedEvent;
import app.model.results.GoogleAuthRecoveryEvent;
import app.model.results.AuthorizeEmailEvent;
import app.model.results.SalesforceSignInRequiredEvent;
import app.events.EmailConfirmedEvent;
import app.events.EmailDeniedEvent;
import app.prefs.ReauthRequiredEvent;
import app.prefs.ShowWelcomeScreenEvent;
import app.prefs.ShowEmailSignInEvent;
import app.prefs.SsoProfileRequiredEvent;
import app.media.result.CodeVerificationResult;
import app.media.result.SignInCodeEvent;
import app.model2.AuthorizationInfo;
import app.model2.Contact;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ActivityTransitions;
import app.util.ErrorDialogs;
import app.util.Toaster;
import app.util.UpdateRequiredDialogFragment;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private AccountManager app;
    private AuthorizationInfo ssoAuthorization;
    private Contact currentContact;
    /**
     * Fetches the Salesforce sign-in URL envelope through the API client in compute.
     * deliverWithError then receives either a result or the ApiException that replaced it.
     */
    DebouncedTask<Void, SalesforceSignInUrlEnvelope> signInUrlTask = new ApiTask<Void, SalesforceSignInUrlEnvelope>() {
        @Override
        protected SalesforceSignInUrlEnvelope compute(Void args) throws ApiException {
            return AccountManager.getInstance().getApiClient().fetchSalesforceSignInAuthUrl();
        }

        @Override
        protected void deliverWithError(SalesforceSignInUrlEnvelope result, Void args, ApiException exception) {

            // A non-null envelope is saved into EnvironmentPreferences; a null one sends the
            // exception to handleApiException instead.
            if (result != null) {

                storeSalesforceUrls(result);

            } else {

                handleApiException(exception);

            }

        }

    };

    /**
     * Clears the link URI, token and code from account prefs. handleLoginResult calls it when the
     * authorization does not require a profile.
     */
    private void resetSignupState() {
        app.getAccountPrefs().setLinkUri(null);
        app.getAccountPrefs().setLinkToken(null);
        app.getAccountPrefs().setLinkCode(null);
    }

    /**
     * Each constant maps to one fragment in showScreen. Constant names are saved and read back
     * with valueOf, so renaming one breaks any intent extra that still carries the old name.
     */
    public enum LoginScreen {

        WelcomeScreen,
        EnterEmailScreen,
        EnterProfileScreen,
        SsoAuthorizeScreen,
        VerificationScreen,
        WhyWorkEmailScreen,
        TrialScreen,
        ExpiredScreen,
        SalesForceSignInScreen,
        SalesforceSignInErrorScreen,
        RequireSFSignInScreen
    }

    /**
     * replaceFragment checks only for Forward, so Backwards and None both get the left-to-right
     * slide.
     */
    private enum TransitionDirection {

        Forward,
        Backwards,
        None
    }

    private ActionBar actionBar;
    /**
     * Set in onCreate before anything reads it; onSaveInstanceState calls toString on it, so it
     * must not be null by then.
     */
    private LoginScreen currentScreen;
    /**
     * trialExpired and planStatus are passed to TrialFragment, and salesforceErrorCode to
     * SalesforceSignInErrorFragment, the next time showScreen runs.
     */
    private boolean trialExpired;
    private String planStatus;
    private String salesforceErrorCode;

    // Set when the Salesforce sign-in screen is opened, cleared once that sign-in completes.
    private boolean salesforceSignInPending;
    /**
     * Filled from the intent extra or from SsoProfileRequiredEvent, and handed to
     * EnterProfileInfoFragment.
     */
    private String ssoToken; // sso token

    /**
     * Checks account states in a fixed order: signed out, pending authorization, awaiting domain,
     * verifying, then needs reauth. The first match wins, and an unmatched state is logged and
     * falls back to the welcome screen.
     */
    private LoginScreen determineScreen() {

        Contact contact = null;

        // A NullPointerException from the contact lookup is swallowed, leaving contact null, so
        // the checks below treat it as having no contact.
        try {

            contact = app.getAccountData().getCurrentContact();

        } catch (NullPointerException ignored) {

        }

        final LoginScreen endState;

        if (app.isSignedOut()) {

            endState = LoginScreen.WelcomeScreen;

        } else if (app.isPendingAuthorization()) {

            endState = LoginScreen.EnterEmailScreen;

        } else if (app.isAwaitingDomain()) {

            final AuthorizationInfo authorization = app.requireAccountData().getAccount();

            // An SSO scheme outranks a named contact. The authorization is stored because
            // showScreen reads ssoAuthorization to build SsoAuthorizeFragment.
            if (authorization != null && authorization.getSchemeType() == AuthorizationInfo.SchemeType.sso) {

                endState = LoginScreen.SsoAuthorizeScreen;

                ssoAuthorization = authorization;

            } else if ((contact != null && contact.hasName()) ||
                    (authorization != null && !authorization.isRequireProfile())) {

                // Reached when the contact has a name or the account needs no profile.
                // currentContact is filled only if no earlier handler has set it.
                if (currentContact == null) {

                    resolveAccount(contact);

                }

                endState = LoginScreen.VerificationScreen;

            } else {

                endState = LoginScreen.EnterProfileScreen;

            }

        } else if (app.isVerifying()) {



            endState = LoginScreen.VerificationScreen;

        } else if (app.isNeedsReauth()) {

            endState = LoginScreen.ExpiredScreen;

        } else {

            // Reached for any state none of the checks above covers; the current state is written
            // into the warning.
            AppLogger.logWarning(TAG, "Could not determine appropriate account state: " + app.getState());

            AppLogger.logWarning(TAG, "Could not determine appropriate account state: " + app.getState());

            endState = LoginScreen.WelcomeScreen;
        }

        return endState;
    }

    private void requestSalesforceSignInUrl(){

        // Queues signInUrlTask with no arguments on the AccountManager dispatcher; the result
        // arrives through deliverWithError.
        AccountManager.getInstance().getDispatcher().execute(signInUrlTask, null);

    }

    private Fragment createWelcomeFragment() {

        return WelcomeFragment.newInstance();
    }

    /**
     * If the account is not yet verified nothing happens, and the current screen stays.
     */
    private void openInboxIfReady() {
        if (app.isVerified()) {
            openInbox();
        }
    }

    private void dismissIdentitySelector() {
        // Searches the activity's own fragment manager, whereas isIdentitySelectorVisible searches
        // WelcomeFragment's child manager.
        IdentitySelectorFragment fragment = (IdentitySelectorFragment)getSupportFragmentManager()
                .findFragmentByTag(IdentitySelectorFragment.TAG);

        if (fragment != null && fragment.isAdded()) {

            fragment.dismiss();
        }
    }

    private void openInbox() {

        final Intent intent = new Intent(this, InboxActivity.class);

        startActivity(intent);

        ActivityTransitions.slideRightToLeft(this);

        // finish removes this activity, so pressing back in the inbox does not come back to
        // sign-in.
        finish();
    }

    /**
     * A contact without a name is replaced by one built from the temporary email kept in account
     * prefs.
     */
    private void resolveAccount(Contact contact) {

        if (contact != null && contact.hasName()) {

            currentContact = contact;

        } else {

            currentContact = Contact.newBuilder(app.getAccountPrefs().getTempEmail()).build();
        }
    }

    /**
     * The extra must be an exact constant name, because valueOf throws IllegalArgumentException
     * otherwise. For example, "TrialScreen" yields TrialScreen, while a missing extra falls
     * through to determineScreen.
     */
    private LoginScreen screenFromIntent(Intent intent) {

        if (intent == null || intent.getStringExtra("login_state_extra") == null) {

            return determineScreen();

        } else {

            return LoginScreen.valueOf(intent.getStringExtra("login_state_extra"));

        }
    }

    private void readSsoToken(Intent intent) {

        // Only overwrites ssoToken when the extra is present, so a token set earlier is kept.
        if (intent != null && intent.getStringExtra("authorization_token_sso_extra") != null) {

            ssoToken = intent.getStringExtra("authorization_token_sso_extra");
        }
    }

    public void hideActionBar() {
        actionBar.hide();
    }

    public boolean isIdentitySelectorVisible() {

        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);

        if (fragment != null && fragment instanceof WelcomeFragment) {

            final Fragment child = fragment.getChildFragmentManager().findFragmentByTag(IdentitySelectorFragment.TAG);

            if (child != null && child instanceof IdentitySelectorFragment) {

                // While the app is in the background the selector must actually be visible; in the
                // foreground, being added is enough.
                return AccountManager.isAppBackground() ? child.isVisible() : child.isAdded();
            }
        }

        return false;
    }

    public boolean isSsoAuthorizeVisible() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(SsoAuthorizeFragment.tag);

        if (fragment != null && fragment instanceof SsoAuthorizeFragment) {

            // Same background/foreground rule as isIdentitySelectorVisible, applied to the SSO
            // fragment found by its tag.
            return AccountManager.isAppBackground() ? fragment.isVisible() : fragment.isAdded();
        }

        return false;
    }

    public void styleSsoActionBar() {

        // A transparent up indicator hides the back arrow while the action bar still shows the SSO
        // title.
        actionBar.setHomeAsUpIndicator(android.R.color.transparent);

        actionBar.setTitle(R.string.sso_auth_activity_title);

        actionBar.show();
    }

    /**
     * Request code 257 matches the startActivityForResult call in onEvent(GoogleAuthRecoveryEvent). A null
     * result or RESULT_CANCELED (0) falls back to email authorization with all schemes, RESULT_OK
     * (-1) continues with Google, and any other status is ignored.
     */
    public void onActivityResult(int callbackCode, int status, Intent data) {
        if (callbackCode == 257) {
            if (data == null || status == 0) {

                AppLogger.logResourceTrace(R.string.event_signup_category, R.string.event_action_cancel, R.string.event_signup_googleAuthCancelled);

                app.authorizeEmails(currentContact, Authorization.SSO_AND_CODE_MODE_AND_SF_SCHEMES);

            } else if (status == -1) {
                app.authorizeWithGoogle(currentContact);
            }
        } else {
            super.onActivityResult(callbackCode, status, data);
        }

    }

    public void onBackPressed() {

        // Back is ignored while an email authorization is pending. The verification screen has no
        // branch here, so back does nothing there at all.
        if (currentScreen == LoginScreen.EnterEmailScreen) {

            if (app.isPendingAuthorization()) {

                return;

            } else {

                currentScreen = LoginScreen.WelcomeScreen;

                showScreen(TransitionDirection.Backwards);
            }

        } else if (currentScreen == LoginScreen.EnterProfileScreen) {

            // Signs out before going back to email entry so the account state matches the screen
            // shown. The SSO branch below does the same.
            app.signOut();

            currentScreen = LoginScreen.EnterEmailScreen;

            showScreen(TransitionDirection.Backwards);

        } else if (currentScreen == LoginScreen.SsoAuthorizeScreen) {

            app.signOut();

            currentScreen = LoginScreen.EnterEmailScreen;

            showScreen(TransitionDirection.Backwards);

        } else if (currentScreen != LoginScreen.VerificationScreen) {

            if (currentScreen == LoginScreen.ExpiredScreen) {

                currentScreen = LoginScreen.WelcomeScreen;

                showScreen(TransitionDirection.Backwards);

            } else if (currentScreen == LoginScreen.SalesForceSignInScreen) {

                currentScreen = LoginScreen.WelcomeScreen;

                showScreen(TransitionDirection.Backwards);

            } else if (currentScreen == LoginScreen.SalesforceSignInErrorScreen) {

                currentScreen = LoginScreen.WelcomeScreen;

                showScreen(TransitionDirection.Backwards);

            } else if (currentScreen == LoginScreen.RequireSFSignInScreen) {

                currentScreen = LoginScreen.WelcomeScreen;

                showScreen(TransitionDirection.Backwards);

            } else {

                // Welcome, trial and any other screen not handled above fall back to the default
                // behaviour, which closes the activity.
                super.onBackPressed();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // app must be set before screenFromIntent, because determineScreen reads it; actionBar
        // must be set before hideActionBar.
        app = AccountManager.getInstance();

        actionBar = getSupportActionBar();

        hideActionBar();

        currentScreen = screenFromIntent(getIntent());

        // Runs before showScreen so an EnterProfileInfoFragment built below already gets the
        // token.
        readSsoToken(getIntent());

        // On recreation the fragment manager restores the existing fragment, so it is not added a
        // second time.
        if (savedInstanceState == null) {

            showScreen(TransitionDirection.Forward);
        }
    }

    /**
     * An event with a null contact is ignored.
     */
    public void onEvent(AuthorizeEmailEvent event) {

        if (event.getContact() != null) {

            // Kept so later handlers, such as handleLoginResult and the Google result in
            // onActivityResult, act on the same contact.
            currentContact = event.getContact();

            AppLogger.setUser(event.getContact(), getApplicationContext());

            app.authorizeEmails(event.getContact(), event.getSchemes());

            //segment analytics - after authorised email
            final Analytics analytics = Analytics.with(this);

            final String email = event.getContact().getAddress();

            final Traits traits = new Traits();

            traits.putValue("email", event.getContact().getAddress());

            // The email address is used both as the Segment user id and as the email trait.
            analytics.identify(email, traits, null);
        }
    }

    public void onEventMainThread(AuthorizationResultEvent result) {

        final PrividorException error = result.getError();

        if (error == null) {

            handleLoginResult(result);

        } else {

            // An error while the SSO page is showing goes to the expired screen instead of the
            // general error handling.
            if (this.isSsoAuthorizeVisible()) {

                currentScreen = LoginScreen.ExpiredScreen;

                showScreen(TransitionDirection.Forward);

            } else {

                handleError(error);
            }
        }
    }

    protected void onPause() {

        app.getEventBus().unregister(this);

        super.onPause();
    }

    protected void onResume() {

        super.onResume();

        // Request the Salesforce OAuth URLs and parameters.
        requestSalesforceSignInUrl();

        // Registers after the URL request is queued; events posted while paused are not received
        // here.
        app.getEventBus().register(this);
    }

    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Uses the same key that screenFromIntent reads from the intent.
        outState.putString("login_state_extra", currentScreen.toString());
    }

    // Stores the Salesforce sign-in URLs from the response
    private void storeSalesforceUrls(SalesforceSignInUrlEnvelope result) {

        if (result != null) {

            // Saves the production and sandbox URLs and the OAuth query parameters into the
            // EnvironmentPreferences singleton.
            final EnvironmentPreferences environmentPreferences = EnvironmentPreferences.getInstance();

            environmentPreferences.saveEnvironmentUrls(result.getProductionUrl(), result.getSandboxUrl());
            environmentPreferences.setAuthQuery(result.getOauthParams());

        }
    }

    private void showScreen(TransitionDirection direction) {

        String tag = null;
        Fragment fragment = null;

        // Any identity selector is dismissed before the container is replaced.
        dismissIdentitySelector();

        // WhyWorkEmailScreen has no branch below, so fragment and tag stay null when it is the
        // current screen.
        if (currentScreen == LoginScreen.WelcomeScreen) {
            fragment = createWelcomeFragment();
            tag = WelcomeFragment.TAG;
        } else if (currentScreen == LoginScreen.EnterEmailScreen) {
            fragment = EnterEmailFragment.newInstance(currentContact);
            tag = "EnterEmailFragment";
        } else if (currentScreen == LoginScreen.EnterProfileScreen) {
            fragment = EnterProfileInfoFragment.newInstance(ssoToken, salesforceSignInPending);
            tag = "EnterProfileInfoActivity";
        } else if (currentScreen == LoginScreen.SsoAuthorizeScreen) {
            // Relies on ssoAuthorization having been set by determineScreen or handleLoginResult
            // before this screen is chosen.
            fragment = SsoAuthorizeFragment.newInstance(ssoAuthorization.getAddress(),
                    ssoAuthorization.getState(),
                    ssoAuthorization.getSuccessUrl(),
                    ssoAuthorization.getFailureUrl());

            tag = SsoAuthorizeFragment.tag;
        } else if (currentScreen == LoginScreen.VerificationScreen) {
            // Passes the data URI of the intent that launched this activity, which may be null.
            fragment = VerificationFragment.newInstance(getIntent().getData());
            tag = "VerificationActivity";
        } else if (currentScreen == LoginScreen.TrialScreen) {
            fragment = TrialFragment.newInstance(trialExpired, planStatus);
            tag = TrialFragment.TAG;
        } else if (currentScreen == LoginScreen.ExpiredScreen) {
            fragment = new ExpiredAuthorizationFragment();
            tag = ExpiredAuthorizationFragment.TAG;
        } else if (currentScreen == LoginScreen.SalesForceSignInScreen) {
            fragment = new SalesforceSignInFragment();
            tag = SalesforceSignInFragment.TAG;
        } else if (currentScreen == LoginScreen.SalesforceSignInErrorScreen) {
            fragment = SalesforceSignInErrorFragment.newInstance(salesforceErrorCode);
            tag = SalesforceSignInErrorFragment.TAG;
        } else if (currentScreen == LoginScreen.RequireSFSignInScreen){
            fragment = new RequiresSalesforceSignInFragment();
            tag = RequiresSalesforceSignInFragment.fragmentTag;
        }

        replaceFragment(fragment, direction, tag);
    }

    public void onEventMainThread(SignInCodeEvent event) {

        // A code is verified against the domain. A null text only moves the user to the
        // verification screen.
        if (event.getText() != null) {

            AccountManager.getInstance().verifyDomain(event.getText());

        } else {

            currentScreen = LoginScreen.VerificationScreen;

            showScreen(TransitionDirection.Forward);
        }
    }

    public void onEvent(GoogleAuthRecoveryEvent event) {

        // The contact is stored so that onActivityResult can authorize it when request 257
        // returns.
        if (event.getIntent() != null && event.getContact() != null) {

            currentContact = event.getContact();

            startActivityForResult(event.getIntent(), 257);
        }
    }

    public void onEvent(RestartSignInEvent event) {

        app.signOut();

        currentScreen = LoginScreen.WelcomeScreen;

        showScreen(TransitionDirection.Backwards);
    }

    public void onEventMainThread(CodeVerificationResult errorMessage) {

        // Looks up the fragment by the same tag showScreen gives VerificationFragment.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("VerificationActivity");

        if (fragment instanceof VerificationFragment && fragment.isAdded()) {

            final VerificationFragment cast = (VerificationFragment) fragment;

            if (errorMessage.getError() == null) {

                // Success with the message "paid" plays the success animation. Any other message
                // opens the trial screen with that message as planStatus and trialExpired false.
                if (TextUtils.equals(errorMessage.getMessage(), "paid")) {

                    cast.showSuccessAnimation();

                } else {

                    currentScreen = LoginScreen.TrialScreen;
                    this.trialExpired = false;
                    this.planStatus = errorMessage.getMessage();

                    showScreen(LoginActivity.TransitionDirection.Forward);
                }

            } else {

                cast.showError(errorMessage.getError());
            }

        } else {

            // With no verification fragment on screen, success opens the inbox only if the account
            // is verified, and errors go to handleVerificationError.
            if (errorMessage.getError() == null) {

                openInboxIfReady();

            } else {

                handleVerificationError(errorMessage);
            }
        }
    }

    public void onEvent(EmailDeniedEvent event) {
        // A denied email signs out only while the email entry screen is current; on other screens
        // it is ignored.
        if (currentScreen == LoginScreen.EnterEmailScreen) {
            app.signOut();
        }
    }

    public void onEventMainThread(EmailConfirmedEvent event) {

        // Assumes account data and its account exist when the confirmation arrives; a profile
        // requirement takes precedence over verification.
        if (app.requireAccountData().getAccount().isRequireProfile()) {

            currentScreen = LoginScreen.EnterProfileScreen;

        } else {

            currentScreen = LoginScreen.VerificationScreen;
        }

        showScreen(LoginActivity.TransitionDirection.Forward);
    }

    public void onEventMainThread(ReauthRequiredEvent event) {

        currentScreen = LoginScreen.ExpiredScreen;

        showScreen(TransitionDirection.Forward);
    }

    public void onEventMainThread(SsoProfileRequiredEvent event) {

        currentScreen = LoginScreen.EnterProfileScreen;

        ssoToken = event.getText();

        showScreen(TransitionDirection.Forward);
    }
    /**
     * Any fragment already in the container is replaced. The transaction is not added to the back
     * stack, so back navigation depends on onBackPressed changing currentScreen.
     */
    private void replaceFragment (Fragment targetFragment, TransitionDirection direction, String tag) {

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (direction == TransitionDirection.Forward) {

            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        } else {

            transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        transaction.replace(R.id.fragmentContainer, targetFragment, tag);

        transaction.commit();
    }

    public void onEventMainThread(ShowEmailSignInEvent event) {

        currentScreen = LoginScreen.EnterEmailScreen;

        showScreen(TransitionDirection.Forward);
    }

    public void onEventMainThread(ShowWelcomeScreenEvent event) {

        currentScreen = LoginScreen.WelcomeScreen;

        showScreen(TransitionDirection.Backwards);
    }

    public void onEventMainThread(StartSalesforceSignInEvent event) {

        // Set before showing the screen so EnterProfileInfoFragment can receive it later. It is
        // cleared in onEventMainThread(NewUserProfileSavedEvent) and in the Salesforce branch of handleLoginResult.
        salesforceSignInPending = true;

        currentScreen = LoginScreen.SalesForceSignInScreen;

        showScreen(TransitionDirection.Forward);
    }

    /**
     * Updates the contact name or clears signup link state first, then picks the next step by
     * scheme type. For example, a salesforce_auth result for an unregistered user whose contact
     * has no name opens profile entry and leaves salesforceSignInPending true. google_auth starts
     * domain verification with the access token, and an authorization that asks to confirm the
     * address shows a confirmation dialog unless the identity selector is visible.
     */
    private void handleLoginResult(AuthorizationResultEvent result) {

        final AuthorizationInfo config = result.getAuthorization();

        // Assumes an error-free result always carries an authorization; config is not
        // null-checked.
        if (currentContact != null && config.isRequireProfile()) {

            app.updatePrimaryContactName(currentContact.getFirstName(), currentContact.getLastName());

        } else if (!config.isRequireProfile()) {

            resetSignupState();
        }

        // Salesforce scheme, or a login coming from the Salesforce sign-in screen
        if (AuthorizationInfo.SchemeType.salesforce_auth == config.getSchemeType() || currentScreen == LoginScreen.SalesForceSignInScreen) {

            // Profile entry is needed only when the user is unregistered and has no named contact;
            // otherwise the pending Salesforce flag ends and the inbox opens if the account is
            // verified.
            if (!config.isRegistered() && (currentContact == null || !currentContact.hasName())) {

                currentScreen = LoginScreen.EnterProfileScreen;

                showScreen(TransitionDirection.Forward);

                return;

            } else {

                salesforceSignInPending = false;

                openInboxIfReady();
            }

        } else if (AuthorizationInfo.SchemeType.sso == config.getSchemeType()) {

            currentScreen = LoginScreen.SsoAuthorizeScreen;

            ssoAuthorization = config;

            showScreen(LoginActivity.TransitionDirection.Forward);

        } else if (AuthorizationInfo.SchemeType.google_auth == config.getSchemeType()) {

            AccountManager.getInstance().verifyDomain(config.getAccessToken()
            );

        } else if (!isIdentitySelectorVisible() && config.isConfirmAddress()) {

            // The dialog is shown over the current screen, and currentScreen is left unchanged.
            EmailConfirmationDialogFragment.newInstance(config.getAddress())
                    .show(getSupportFragmentManager(), "EmailConfirmationDialogFragment");

        } else {

            // Without a named contact the profile is collected first; otherwise the flow goes
            // straight to verification.
            if (config.isRequireProfile() && (currentContact == null || !currentContact.hasName())) {

                currentScreen = LoginScreen.EnterProfileScreen;

                showScreen(TransitionDirection.Forward);

                return;
            }

            currentScreen = LoginScreen.VerificationScreen;

            showScreen(TransitionDirection.Forward);
        }
    }

    public void onEventMainThread(NewUserProfileSavedEvent event) {

        // Saving the profile ends the Salesforce sign-in started in
        // onEventMainThread(StartSalesforceSignInEvent).
        salesforceSignInPending = false;

        openInboxIfReady();
    }

    public void onEventMainThread(SalesforceSignInRequiredEvent event) {

        currentScreen = LoginScreen.RequireSFSignInScreen;

        // Replaces the container directly instead of calling showScreen, so
        // dismissIdentitySelector is not run on this path.
        replaceFragment(new RequiresSalesforceSignInFragment(), TransitionDirection.Forward, RequiresSalesforceSignInFragment.fragmentTag);
    }

    /**
     * Re-enables a visible identity selector first. If the Salesforce sign-in fragment exists, a
     * 403 shows the Salesforce error screen with its code, and any other error returns to welcome.
     * Otherwise a 422 leads to the update dialog for a scheme failure, the expired trial screen
     * for "trial_expired", or the Salesforce error screen for other codes. Any remaining error
     * shows a toast.
     */
    private void handleError(PrividorException error) {

        if (isIdentitySelectorVisible()) {

            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);

            if (fragment != null && fragment instanceof WelcomeFragment) {

                final Fragment child = fragment.getChildFragmentManager().findFragmentByTag(IdentitySelectorFragment.TAG);

                if (child != null && child instanceof IdentitySelectorFragment) {

                    final IdentitySelectorFragment identitySelector = (IdentitySelectorFragment)child;
                    identitySelector.enableViewsAndClearSelection();
                }
            }
        }

        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(SalesforceSignInFragment.TAG);

        if (fragment != null && fragment instanceof SalesforceSignInFragment) {

            if (error instanceof ApiException&& ((ApiException) error).hasHttpStatus(403)) {

                final ApiException exception = (ApiException) error;
                salesforceErrorCode = exception.getErrorCode();

                currentScreen = LoginScreen.SalesforceSignInErrorScreen;

            } else {

                currentScreen = LoginScreen.WelcomeScreen;
            }

            // Both Salesforce outcomes slide backwards and hide the action bar, and the return
            // skips the 422 handling below.
            showScreen(TransitionDirection.Backwards);

            hideActionBar();

            return;
        }

        if (error instanceof ApiException && ((ApiException) error).hasHttpStatus(422)) {

            final ApiException e = (ApiException) error;

            if (e.isSchemeFailure()) {

                UpdateRequiredDialogFragment.newInstance().show(getSupportFragmentManager(), UpdateRequiredDialogFragment.TAG);

            } else {

                if (TextUtils.equals("trial_expired", e.getErrorCode())) {

                    currentScreen = LoginScreen.TrialScreen;
                    trialExpired = true;
                    // An expired trial has no plan status, so TrialFragment gets an empty string.
                    planStatus = "";
                    showScreen(TransitionDirection.Forward);


                } else {

                    salesforceErrorCode = e.getErrorCode();
                    currentScreen = LoginScreen.SalesforceSignInErrorScreen;

                    showScreen(TransitionDirection.Forward);
                }
            }
        } else {

            Toaster.showShortToastRes(this, R.string.signin_error_message);

        }
    }

    private void handleVerificationError(CodeVerificationResult errorMessage) {

        PrividorException error = errorMessage.getError();

        // A reauth state or an unauthorized response goes to the expired screen. Other errors go
        // to ErrorDialogs, and the toast appears only when ErrorDialogs reports it did not handle
        // the error.
        if (app.isNeedsReauth() || (error instanceof ApiException && ((ApiException) error).isUnauthorized())) {

            currentScreen = LoginScreen.ExpiredScreen;

            showScreen(TransitionDirection.Forward);

        } else {

            if (!ErrorDialogs.handleError(this, error)){

                Toaster.showShortToastRes(this, R.string.verification_generic_error_message);
            }
        }
    }

    private void handleApiException(ApiException error) {

    }

}
