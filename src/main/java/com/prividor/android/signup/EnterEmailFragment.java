/*
 * Runs the sign-up screen where the user enters an email address and asks for authorization with
 * it. The field is prefilled from the current contact, then the contact given to newInstance, then
 * the email saved in the account preferences. Each keystroke re-checks the normalized text and
 * turns the Next button on or off. Next, or the keyboard's Next action, disables the form, shows
 * progress and posts an AuthorizeEmailEvent on the app event bus. The fragment is registered on
 * that bus only between onResume and onPause, and an error result or an EmailDeniedEvent there
 * turns the form back on.
 */
package com.prividor.android.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.api.Authorization;

import java.util.List;

import app.core.AppLogger;
import app.model.results.AuthorizationResultEvent;
import app.model.results.AuthorizeEmailEvent;
import app.events.EmailDeniedEvent;
import app.model2.Contact;
import app.util.KeyboardUtils;

public class EnterEmailFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * The three view fields are filled by the ButterKnife bind call in onCreateView and set back
     * to null by unbind in onDestroyView, so they must not be touched outside that window.
     */
    @BindView(R.id.signinEmail) EditText _emailField;
    @BindView(R.id.signinEmail_progressBar) ProgressBar _progressBar;
    @BindView(R.id.signinNextButton) Button _nextButton;

    /**
     * Holds the binding made in onCreateView so that onDestroyView can release it; it is null
     * before the first onCreateView.
     */
    private Unbinder unbinder;
    /**
     * Set only through newInstance, and read only when getCurrentContact throws.
     */
    private Contact email;

    /**
     * Stores the normalized field text. It runs on every onPause, which is what lets
     * setupEmailField restore the text when no contact address is found.
     */
    public void saveEmail() {
        getApp().getAccountPrefs().setTempEmail(getEmailText());
    }

    private void setupEmailField() {
        Contact defaultEmail;
        // Any exception from the store is caught, not only a missing contact, and the fragment
        // falls back instead of failing view creation.
        try { defaultEmail = getStore().getCurrentContact(); }
        catch (Exception e) { defaultEmail = email; }
        // A null contact, or a contact whose address is null, both give null here and lead to the
        // preferences fallback.
        String defaultValue = defaultEmail != null ?
                              defaultEmail.getAddress() : null;
        if (defaultValue != null) { _emailField.setText(defaultValue); }
        else {
            // Fall back to the email saved in the account preferences
            String lastEmail = getApp().getAccountPrefs().getTempEmail();
            if (lastEmail != null) { _emailField.setText(lastEmail); }
        }
        // The listeners are attached after the prefill, so setText does not call onTextChanged.
        // onCreateView sets the first button state itself for that reason.
        _emailField.addTextChangedListener(this);
        _emailField.setOnEditorActionListener(this);
        _emailField.requestFocus();
    }

    // UI

    private void updateNextButton(boolean active) {
        // Enabled state and text colour are set together, because the colour does not follow the
        // enabled flag by itself.
        _nextButton.setEnabled(active);
        _nextButton.setTextColor(ContextCompat.getColor(getContextOrApp(),
                active ? R.color.prividor_blue_button_text_active : R.color.prividor_blue_button_text_disabled));
    }

    public EditText getEmailField() { return _emailField; }
    public ProgressBar getProgressBar() { return _progressBar; }

    private String getEmailText() {
        EditText emailField = getEmailField();
        // Both the validity check and the Contact sent in submitEmail use this normalized form, so
        // the address that is checked is the address that is sent.
        return Contact.normalizeAddress(emailField.getText().toString());
    }

    public boolean isEmailValid() {
        String emailAddress = getEmailText();
        return Contact.isValidEmail(emailAddress);
    }

    public void showProgress() { getProgressBar().setVisibility(View.VISIBLE); }
    public void hideProgress() { getProgressBar().setVisibility(View.GONE); }

    // Factory

    public static EnterEmailFragment newInstance(Contact email) {
        EnterEmailFragment instance = new EnterEmailFragment();
        instance.setEmail(email);
        return instance;
    }

    private void setEmail(Contact email) { this.email = email; }

    // Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_email, container, false);
        unbinder = ButterKnife.bind(this, view);
        setupEmailField();
        // Gives a prefilled valid address an active Next button straight away.
        updateNextButton(isEmailValid());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields. A second unbind on the same binding throws
        // IllegalStateException, so only one unbind may follow each onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        // Unregistering comes first, so no result handler runs on a paused fragment while the
        // email is saved and the keyboard is hidden.
        getApp().getEventBus().unregister(this);
        saveEmail();
        KeyboardUtils.hideKeyboard(_emailField);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_signup_email);
        getApp().getEventBus().register(this);
        // If an authorization is still pending when the screen returns, the busy state that
        // submitEmail set up is shown again.
        if (getApp().isPendingAuthorization()) {
            updateNextButton(false);
            showProgress();
        }
        KeyboardUtils.showKeyboardDelayed(_emailField);
    }

    // Events

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateNextButton(isEmailValid());
    }

    @OnClick(R.id.signinNextButton)
    public void onClickNextButton() {
        // The button and the keyboard's Next action both end up here, so both send the same
        // schemes list.
        submitEmail(Authorization.SSO_AND_CODE_MODE_AND_SF_SCHEMES);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Next action is consumed. Returning false for other actions leaves them to the
        // editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            onClickNextButton();
            return true;
        }
        return false;
    }

    public void onEventMainThread(AuthorizationResultEvent event) {
        // Only a failed result restores the form. A result with no error leaves the button
        // disabled and the progress bar visible.
        if (event.getError() != null) {
            updateNextButton(true);
            hideProgress();
        }
    }

    /**
     * A denial restores the form and logs the screen name again, the same as onResume does.
     */
    public void onEventMainThread(EmailDeniedEvent event) {
        updateNextButton(true);
        hideProgress();
        AppLogger.logResourceMessage(R.string.screen_signup_email);
    }

    private void submitEmail(List<String> schemes) {
        // The keyboard path is not gated by the button state, so this check stops an invalid
        // address from being posted.
        if (!isEmailValid()) { return; }
        updateNextButton(false);
        showProgress();
        // After this post, the busy state is cleared only by the two handlers above, or hidden
        // when the view is rebuilt.
        AuthorizeEmailEvent authenticate = new AuthorizeEmailEvent(buildEmailModel(), schemes);
        getApp().getEventBus().post(authenticate);
    }

    private Contact buildEmailModel() {
        String emailAddress = getEmailText();
        // Returns null only if normalization gives null, and then the event carries a null
        // contact.
        if (emailAddress != null) {
            return Contact.newBuilder(emailAddress).build();
        }
        return null;
    }
}
