/*
 * Runs the phone-number verification screen, which has two modes. In the automatic mode a large
 * spinner shows while the phone number is authorized; in the manual mode the user types a code,
 * which is submitted as soon as the field holds exactly four characters. Results arrive as
 * PhoneNumberVerifiedEvent on the event bus, which the fragment listens to only between onResume
 * and onPause. On success a checkmark animation runs and then posts
 * PhoneVerificationFinishedEvent(true). On failure the UI is restored and the server error code is
 * mapped to a toast, a retry dialog or a jump to profile editing. Whether the large spinner is
 * visible tells the result handlers which mode the attempt was made in, and the mode flag survives
 * recreation through the saved-state bundle.
 */
package com.prividor.android.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import app.core.AccountManager;
import app.media.error.PhoneNumberVerifiedEvent;
import app.prefs.PhoneVerificationFinishedEvent;
import app.prefs.ShowEditProfileEvent;
import app.util.Animations;
import app.util.KeyboardUtils;
import app.util.MessageDialogFragment;

public class PhoneNumberConfirmationFragment extends BaseFragment implements MessageDialogFragment.PositiveListener, MessageDialogFragment.NegativeListener {
	public static final String TAG = PhoneNumberConfirmationFragment.class.getSimpleName();
	/*
	View references
	 */
	@BindView(R.id.toolbar_back_image) ImageView _toolbarBackImage;
	/**
	 * Its visibility doubles as state: resetVerificationUi and showVerificationSuccess treat
	 * VISIBLE as meaning the attempt came from the automatic mode.
	 */
	@BindView(R.id.progressBarVerifyPhone) ProgressBar _progressBarVerifyPhone;
	@BindView(R.id.largecheckmark) ImageView _largeCheckMark;
	@BindView(R.id.phoneVerificationTryAgainFooter) LinearLayout _phoneVerificationTryAgainFooter;
	@BindView(R.id.tryAgainFooterLink) TextView _tryAgainFooterLink;
	@BindView(R.id.textViewVerifyPhone) TextView _textViewVerifyPhone;
	@BindView(R.id.codeContainer) RelativeLayout _codeModeContainer;
	@BindView(R.id.codeField) EditText _editTextCodeField;
	@BindView(R.id.codeField_progressBar) ProgressBar _progressBarCodeField;
	@BindView(R.id.codeField_checkmark) ImageView _codeFieldCheckMark;
	@BindView(R.id.enterCodeManuallyLink) TextView _enterCodeManuallyLink;

	/**
	 * True while the code is typed by hand, false for the automatic mode; updateCodeModeUi turns
	 * it into view visibilities.
	 */
	private boolean manualCodeMode;
	/**
	 * Set by ButterKnife.bind in onCreateView and released in onDestroyView, after which every
	 * bound view field is null.
	 */
	private Unbinder unbinder;

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The key must match the one read back in onCreateView, or a rotation drops the user back
		// into the automatic mode.
		bundle.putBoolean("manual_code_mode_status_extra", manualCodeMode);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onPause() {
		super.onPause();
		AccountManager accountManager = getApp();
		// Paired with the register call in onResume, so results posted while the fragment is
		// paused never reach onEventMainThread.
		accountManager.getEventBus().unregister(this);
		KeyboardUtils.hideKeyboard(_editTextCodeField);
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getEventBus().register(this);
		// Reapplies the visibilities from manualCodeMode on each resume, which also covers a mode
		// restored from saved state.
		updateCodeModeUi();
	}

	@OnClick(R.id.toolbar_back_image)
	public void onClickBackArrow() {
		ComponentActivity activity = getActivity();
		if (null != activity) {
			activity.onBackPressed();
		}
	}

	@OnClick(R.id.enterCodeManuallyLink)
	public void onClickEnterCodeManuallyLink() {
		manualCodeMode = true;
		updateCodeModeUi();
	}

	@OnClick(R.id.tryAgainFooterLink)
	public void onClickTryAgainFooterLink() {
		// Going back to the automatic mode before re-requesting makes the large spinner visible
		// again, so the next result is handled as an automatic attempt.
		manualCodeMode = false;
		updateCodeModeUi();
		_phoneVerificationTryAgainFooter.setVisibility(View.GONE);
		final String phoneNumber = getApp().getAccountData().getPhoneNumber();
		// With no stored number, nothing is sent and the spinner keeps showing.
		if (null != phoneNumber) {
			getApp().authorizePhoneNumber(phoneNumber);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A null exception means the verification succeeded; otherwise the UI is reset first, so it is
	 * usable again even when handleApiException shows nothing.
	 */
	public void onEventMainThread(PhoneNumberVerifiedEvent event) {
		if (null != event.getException()) {
			resetVerificationUi();
			handleApiException(event.getException());
		} else {
			showVerificationSuccess();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone_number_confirmation, container, false);
		unbinder = ButterKnife.bind(this, view);

		if (savedInstanceState != null) {
			// On a fresh start manualCodeMode keeps its default of false.
			manualCodeMode = savedInstanceState.getBoolean("manual_code_mode_status_extra", false);
		}
		// The watcher fires on every edit, including the setText("") in showInvalidTokenError,
		// which leaves zero characters and so submits nothing.
		_editTextCodeField.addTextChangedListener(new CodeTextWatcher());
		((ToolbarActivity) getActivity()).setToolbarTitle(null);

		return view;
	}

	private void submitCode() {
		// The field stays disabled while the request runs; resetVerificationUi enables it again
		// after a failure.
		_editTextCodeField.setEnabled(false);
		_progressBarCodeField.setVisibility(View.VISIBLE);
		getApp().verifyPhoneNumber(_editTextCodeField.getText().toString());
	}

	/**
	 * Only an ApiException produces a message. Any other PrividorException gets just the UI reset
	 * done by the caller.
	 */
	private void handleApiException(PrividorException exception) {
		if (exception instanceof ApiException) {
			ApiException apiException = (ApiException)exception;
			int error;

			// Error strings are first mapped to small ints, then dispatched; for example
			// "expired_verification" gives 2, which opens the code-expired retry dialog, and any
			// unlisted code gives -1, which shows nothing.
			switch (apiException.getErrorCode()) {
				case "record_not_found": error = 0; break;
				case "expired_verification": error = 2; break;
				case "invalid_verification_code": error = 1; break;
				case "too_many_code_attempts": error = 3; break;
				default: error = -1;
			}

			switch (error) {
				case 1: showInvalidTokenError();
					break;
				// A "record_not_found" result shows a toast and sends the user to profile editing
				// through ShowEditProfileEvent.
				case 0: showPhoneAuthUnavailable();
					break;
				case 3:
					showRetryDialog(R.string.phoneNumberConfirmationFragment_wrong_code_title,
							R.string.phoneNumberConfirmationFragment_wrong_code_message);
					break;
				case 2:
					showRetryDialog(R.string.phoneNumberConfirmationFragment_code_expired_title,
							R.string.phoneNumberConfirmationFragment_code_expired_message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Does nothing when detached. The positive button re-sends via onPositiveClick, and the
	 * negative one posts PhoneVerificationFinishedEvent(false).
	 */
	private void showRetryDialog(int titleResId, int messageResId) {
		final FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}

		MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(activity);
		builder.setTitle(titleResId);
		builder.setMessage(messageResId);
		builder.setNegativeButton(android.R.string.cancel);
		builder.setPositiveButton(R.string.phoneNumberConfirmationFragment_send_again);
		builder.setCancelable(true);
		MessageDialogFragment dialog = builder.build();
		// Showing it through the child fragment manager ties the dialog to this fragment's
		// lifecycle.
		dialog.show(getChildFragmentManager(), MessageDialogFragment.TAG);
	}

	private void showPhoneAuthUnavailable() {
		Context applicationContext = getApp().getContext();
		String message = getString(R.string.phoneNumberConfirmationFragment_no_phone_auth_toast);
		Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
		// Posts on the shared bus; this fragment does not handle the event itself.
		getApp().getEventBus().post(new ShowEditProfileEvent(1));
	}

	private void showInvalidTokenError() {
		Context applicationContext = getApp().getContext();
		String message = getString(R.string.verification_invalid_token_message);
		Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
		// resetVerificationUi has already enabled the field before this runs, so clearing it lets
		// the user type a new code at once.
		_editTextCodeField.setText("");
	}

	@Override
	public void onPositiveClick(DialogFragment dialog) {
		// Reapplies the current mode and asks for a new code for the stored number, hiding the
		// try-again footer.
		updateCodeModeUi();
		_phoneVerificationTryAgainFooter.setVisibility(View.GONE);
		String phoneNumber = getApp().getAccountData().getPhoneNumber();
		getApp().authorizePhoneNumber(phoneNumber);
	}

	@Override
	public void onNegativeClick(DialogFragment dialog) {
		// A cancelled retry ends the flow with a negative result.
		getApp().getEventBus().post(new PhoneVerificationFinishedEvent(false));
	}

	private void onCodeFieldChanged() {
		// Each edit turns the text black again.
		setCodeTextColor(false);

		// Submits whenever an edit leaves exactly four characters, for example on the fourth digit
		// of "1234"; shorter or longer text is never sent.
		boolean codeFieldFilled = _editTextCodeField.length() == 4;
		if (codeFieldFilled) submitCode();
	}

	private void setCodeTextColor(boolean forceRemove) {
		// true gives red and false gives black.
		int color = forceRemove ? R.color.prividor_red : R.color.black;
		_editTextCodeField.setTextColor(ContextCompat.getColor(getContext(), color));
	}

	private void resetVerificationUi() {
		boolean automatedVerificationInProgress = _progressBarVerifyPhone.getVisibility() == View.VISIBLE;

		if (automatedVerificationInProgress) {
			// In the automatic mode a failure stops the large spinner and offers the try-again
			// footer; in the manual mode the field is unlocked, its spinner is hidden and the
			// keyboard comes back.
			_phoneVerificationTryAgainFooter.setVisibility(View.VISIBLE);
			_progressBarVerifyPhone.setVisibility(View.GONE);
		} else {
			_editTextCodeField.setEnabled(true);
			_progressBarCodeField.setVisibility(View.GONE);
			KeyboardUtils.showKeyboardDelayed(_editTextCodeField);
		}
	}

	private void showVerificationSuccess() {
		// Each mode morphs its own spinner into its own checkmark, and in both the same listener
		// finishes the flow.
		boolean automatedVerificationInProgress = _progressBarVerifyPhone.getVisibility() == View.VISIBLE;
		if (automatedVerificationInProgress) {
			_enterCodeManuallyLink.setVisibility(View.GONE);
			Animations.scaleTransition(_progressBarVerifyPhone, _largeCheckMark, new CheckmarkAnimationListener());
		} else {
			Animations.scaleTransition(_progressBarCodeField, _codeFieldCheckMark, new CheckmarkAnimationListener());
		}
	}

	private void updateCodeModeUi() {
		if (manualCodeMode) {
			KeyboardUtils.showKeyboardDelayed(_editTextCodeField);
		} else {
			KeyboardUtils.hideKeyboard(_editTextCodeField);
		}

		_codeModeContainer.setVisibility(manualCodeMode ? View.VISIBLE : View.GONE);
		// The small field spinner is always hidden here; only submitCode shows it.
		_progressBarCodeField.setVisibility(View.GONE);
		_enterCodeManuallyLink.setVisibility(manualCodeMode ? View.GONE : View.VISIBLE);
		_textViewVerifyPhone.setVisibility(manualCodeMode ? View.GONE : View.VISIBLE);
		// INVISIBLE keeps the spinner's layout space, and because it is not VISIBLE the result
		// handlers treat the attempt as manual.
		_progressBarVerifyPhone.setVisibility(manualCodeMode ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Only onTextChanged acts; it forwards each change to onCodeFieldChanged.
	 */
	private class CodeTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onCodeFieldChanged();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Static, so it holds no fragment reference and reaches the event bus through
	 * AccountManager.getInstance(). It can therefore still post after the view is gone.
	 */
	static public class CheckmarkAnimationListener extends AnimatorListenerAdapter {
		/**
		 * Set on cancel because Android calls onAnimationEnd after onAnimationCancel, and without
		 * this flag the finished event would be posted twice.
		 */
		private boolean cancelled;

		@Override
		public void onAnimationCancel(Animator animation) {
			cancelled = true;
			final AccountManager accountManager = AccountManager.getInstance();
			accountManager.getEventBus().post(new PhoneVerificationFinishedEvent(true));
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// After the animation ends, PhoneVerificationFinishedEvent(true) is posted 200 ms later, keeping the
			// checkmark visible briefly. A cancelled animation posts at once instead.
			if (cancelled) return;
			// The Handler binds to the looper of the thread running the animation callback.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final AccountManager accountManager = AccountManager.getInstance();
					accountManager.getEventBus().post(new PhoneVerificationFinishedEvent(true));
				}
			}, 200);
		}
	}
}
