/*
 * Shows a field for a four-digit verification code, prefilled from a deep link when newInstance
 * gets a matching URI. Each text change runs verifyIfComplete. That method posts the code as a
 * SignInCodeEvent once four characters are present and AccountManager reports no verification
 * running. Submitting disables the field and the try-again view and shows the progress bar. The
 * outcome arrives through the public methods showError and showSuccessAnimation. showError
 * re-enables input, while the success animation's listener opens InboxActivity. onResume re-checks
 * app state, so a verified, stale or pending account is handled on return.
 */
package com.prividor.android.signup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.inbox.InboxActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.prefs.ReauthRequiredEvent;
import app.model.results.RestartSignInEvent;
import app.media.result.SignInCodeEvent;
import app.util.ActivityTransitions;
import app.util.Animations;
import app.util.DisplayUtils;
import app.util.ErrorDialogs;
import app.util.KeyboardUtils;
import app.util.Toaster;

public class VerificationFragment extends BaseFragment implements TextWatcher {

    /**
     * Bound views are valid only between ButterKnife.bind in onCreateView and unbind in
     * onDestroyView.
     */
    @BindView(R.id.codeField)
    EditText _codeField;

    @BindView(R.id.emailVerificationFooter)
    TextView _emailVerificationFooter;

    @BindView(R.id.emailVerificationFooterEmail)
    TextView _emailVerificationFooterEmail;

    @BindView(R.id.verificationTryAgainContainer)
    View _tryAgainContainer;

    @BindView(R.id.codeField_progressBar)
    ProgressBar _progressBar;

    @BindView(R.id.codeField_checkmark)
    ImageView _codeFieldCheckMark;

    private Unbinder viewUnbinder;

    /**
     * Holds the digits-only token from the deep link, or null. setupCodeField writes it into the
     * field.
     */
    private String verificationToken;

    /**
     * Clears any error colour and submits the code once four digits are entered and no
     * verification is running.
     */
    private void verifyIfComplete() {

        // if this is called then something has changed,
        // make sure and shut off any errors
        setCodeFieldError(false);

        boolean autoTrigger = false;
        // Counts characters. Example: typing the last digit of 1234 triggers submission, while a
        // fifth character does not, because the length is then 5.
        if (getCode().length() == 4 && !AccountManager.getInstance().isVerifying()) {
            autoTrigger = true;
        }

        if (autoTrigger) {
            submitVerificationCode();
        }
    }

    private void setupCodeField() {
        if (verificationToken != null) {
            // The text is set before the listener is attached, so the prefilled token does not
            // submit here. onResume calls verifyIfComplete for it.
            _codeField.setText(verificationToken);
        }
        _codeField.addTextChangedListener(this);
        _codeField.requestFocus();
    }

    private void showEmailFooter() {
        String text = AccountManager.getInstance().requireAccountData().getEmailAddress();
        _emailVerificationFooterEmail.setText(text);
        DisplayUtils.setFontFromResource(_emailVerificationFooter, 6);
    }

    /**
     * Does nothing unless content is ready and the app reports verified. Finishing the current
     * activity means back does not return to verification.
     */
    private void navigateToInbox() {
        Activity act = getActivity();
        if (this.isContentReady() && getApp().isVerified()) {
            Intent i = new Intent(act, InboxActivity.class);
            act.startActivity(i);
            ActivityTransitions.slideRightToLeft(act);
            act.finish();
        }
    }



    /**
     * Sends both the end and the cancel of the success animation to a single navigateToInbox call.
     * The finished flag stops a second navigation when a cancel is followed by an end.
     */
    public static class AnimationFinishListener extends AnimatorListenerAdapter {

        private final VerificationFragment fragment;

        private boolean finished;

        public AnimationFinishListener(VerificationFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            finishOnce();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            finishOnce();
        }

        private void finishOnce() {
            if (!finished) {
                finished = true;
                fragment.navigateToInbox();
            }
        }
    }

    /**
     * Disables input and posts the entered code for verification.
     */
    private void submitVerificationCode() {
        AppLogger.logInfo("VerificationActivity", "Verification code triggered");
        // turn off the field till we get an answer back
        _codeField.setEnabled(false);
        // don't allow a retry test till we get a response
        _tryAgainContainer.setEnabled(false);
        this.showProgress();
        // The code is read again at posting time. The field stays disabled until showError
        // re-enables it.
        getApp().getEventBus().post(new SignInCodeEvent(getCode()));
    }

    /**
     * A null or non-matching URI gives a null token, so the field starts empty.
     */
    public static VerificationFragment newInstance(Uri data) {

        VerificationFragment result = new VerificationFragment();
        result.setVerificationToken(parseToken(data));
        return result;
    }

    private void setCodeFieldError(boolean isError) {
        int resourceId = R.color.black;
        if (isError) {
            resourceId = R.color.prividor_red;
        }
        // Resolving the colour needs a Context, so this runs only while the fragment is attached.
        int color = ContextCompat.getColor(getContext(), resourceId);
        _codeField.setTextColor(color);
    }

    public String getCode() {
        return _codeField.getText().toString();
    }

    public ProgressBar getProgressBar() {
        return _progressBar;
    }

    public void hideProgress() {
        this.getProgressBar().setVisibility(View.GONE);
    }

    public void showSuccessAnimation() {
        // Animates from the progress bar to the check mark. Navigation waits until the animation
        // ends or is cancelled.
        Animations.scaleTransition(_progressBar, _codeFieldCheckMark, new VerificationFragment.AnimationFinishListener(this));
    }

    public void showProgress() {
        this.getProgressBar().setVisibility(View.VISIBLE);
    }

    public void setVerificationToken(String token) {
        this.verificationToken = token;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views. A second unbind throws IllegalStateException.
        viewUnbinder.unbind();
    }

    @Override
    public void onPause() {
        KeyboardUtils.hideKeyboard(_codeField);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_signup_verify);
        // if its already confirmed then do the spinning success animation
        if (getApp().isVerified()) {
            // Checks run in priority order: verified, then reauth needed, then an automatic submit
            // only when nothing is verifying.
            showSuccessAnimation();
        } else if (getApp().isNeedsReauth()) {
            // account is stale so remove and reauth
            showError(new PrividorException("Account is expired"));
        } else if (!getApp().isVerifying()) {
            // if there's a token verify it if it hasn't been verified
            verifyIfComplete();
        }
        KeyboardUtils.showKeyboardDelayed(_codeField);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verification, container, false);
        // Binding must come before setupCodeField and showEmailFooter, because both use bound
        // views.
        viewUnbinder = ButterKnife.bind(this, view);
        setupCodeField();
        showEmailFooter();
        return view;
    }

    @OnClick(R.id.verificationTryAgainContainer)
    public void onClickVerificationTryAgain() {
        KeyboardUtils.hideKeyboard(_codeField);
        // Hides the keyboard, then asks for the whole sign-in to restart rather than resubmitting
        // the code.
        getApp().getEventBus().post(new RestartSignInEvent());
    }

    /**
     * Clearing the text fires onTextChanged, but an empty code never submits. After re-enabling
     * input it picks one response. A reauth event goes out when the app needs reauthentication. An
     * unauthorized ApiException gets red text and an invalid-code toast. Anything else goes to
     * ErrorDialogs.
     */
    public void showError(PrividorException ex) {

        // clear the code
        _codeField.setText("");

        // offer a retry
        _tryAgainContainer.setEnabled(true);
        _codeField.setEnabled(true);

        hideProgress();
        KeyboardUtils.showKeyboard(_codeField);

        if (getApp().isNeedsReauth()) {
            getApp().getEventBus().post(new ReauthRequiredEvent());
        } else if (ex instanceof ApiException && ((ApiException)ex).isUnauthorized()) {
            // This runs after the setText("") above, whose text-change callback resets the colour
            // to black. Setting red first would be undone.
            setCodeFieldError(true);  // turn the entered value red
            Toaster.showShortToastRes(getActivity(), R.string.verification_invalid_token_message);
        } else {
            // handleError reports whether it dealt with the error. Only a false result falls back
            // to the generic toast.
            if (!ErrorDialogs.handleError(getActivity(), ex)) {
                setCodeFieldError(false);
                Toaster.showShortToastRes(getActivity(), R.string.verification_generic_error_message);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit, including programmatic ones such as the clear in showError, goes through
        // verifyIfComplete.
        verifyIfComplete();
    }

    @Override
    public void afterTextChanged(Editable s) {}

    private static String parseToken(Uri data) {
        String result = null;
        if (data != null) {
            if ("prividor".equals(data.getScheme()) &&
                ("/verify/".equals(data.getPath()) || "/verify".equals(data.getPath())))
            {
                result = data.getQueryParameter("token");
                if (result == null || result.isEmpty() || !result.matches("^\\d+$")) {
                    result = null;
                }
            }
        }
        return result;
    }
}
