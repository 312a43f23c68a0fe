package com.prividor.android.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.records.PhoneNumberAuthorizedEvent;
import app.prefs.PhoneVerificationFinishedEvent;
import app.prefs.ShowPhoneNumberConfirmationEvent;
import app.prefs.ShowSelectPhoneCodeEvent;
import app.core.util.StringUtils;
import app.util.KeyboardUtils;
import app.util.MessageDialogFragment;

/**
 * Collects a country code and phone number and submits them in E.164 form. Any edit or country
 * change sets needsConfirmation, and verify then asks the user first.
 */
public class EnterPhoneNumberFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

  public static final String TAG = EnterPhoneNumberFragment.class.getSimpleName();
  private static final String COUNTRY_CODE_EXTRA = "country_code_extra";
  private static final String PHONE_NUMBER_EXTRA = "phone_number_extra";

  private Unbinder unbinder;
  //phone utils library
  private PhoneNumberUtil phoneUtil;
  //we keep track of this "watcher" so we can detach/attach it
  private PhoneNumberFormattingTextWatcher formattingWatcher;

  @BindView(R.id.editPhoneNumber)
  EditText _editTextPhoneNumber;
  @BindView(R.id.verifyButton)
  Button _buttonVerify;
  @BindView(R.id.toolbar_close_image)
  ImageView _toolbarCloseImage;
  @BindView(R.id.editCountryCode)
  TextView _textViewEditCountryCode;
  @BindView(R.id.editPhoneNumber_progressBar)
  ProgressBar _progressBar;
  @BindView(R.id.pageTitle)
  TextView _textViewPageTitle;
  @BindView(R.id.pageDescription)
  TextView _textViewPageDescription;

  //we only ask for confirmation when the country-code or number have changed
  private boolean needsConfirmation = false;

  public EnterPhoneNumberFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_enter_phone_number, container, false);
    unbinder = ButterKnife.bind(this, view);
    phoneUtil = PhoneNumberUtil.getInstance();

    // Restored text survives prefillPhoneNumber, which only overwrites empty fields or a country
    // code that differs from the saved country.
    if (savedInstanceState != null) {
      //restore values
      if (savedInstanceState.getString(PHONE_NUMBER_EXTRA) != null) {
        _editTextPhoneNumber.setText(savedInstanceState.getString(PHONE_NUMBER_EXTRA));
      }
      if (savedInstanceState.getString(COUNTRY_CODE_EXTRA) != null) {
        _textViewEditCountryCode.setText(savedInstanceState.getString(COUNTRY_CODE_EXTRA));
      }
    }
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    //persist our user entered data
    outState.putString(COUNTRY_CODE_EXTRA, _textViewEditCountryCode.getText().toString());
    outState.putString(PHONE_NUMBER_EXTRA, _editTextPhoneNumber.getText().toString());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override
  public void onPause() {
    // Removing the text watcher pairs with the add in onResume, so the fragment is never registered
    // twice.
    setInputListening(false);
    saveTempNumber();
    KeyboardUtils.hideKeyboard(_editTextPhoneNumber);
    getApp().getEventBus().unregister(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Prefill runs before the button update and the formatting watcher, both of which read the
    // country code it may set. Input listening starts last, so prefill's own setText calls never
    // reach onTextChanged.
    getApp().getEventBus().register(this);
    prefillPhoneNumber();
    updateVerifyButton(isNumberValid());
    attachFormattingWatcher();
    setInputListening(true);
    updateHeaderText();
    KeyboardUtils.showKeyboardDelayed(_editTextPhoneNumber);
  }

  @OnClick(R.id.editCountryCode)
  public void onClickEditCountryCode() {
    AccountManager.getInstance().getEventBus().post(new ShowSelectPhoneCodeEvent());
  }

  @OnClick(R.id.toolbar_close_image)
  public void onClickToolbarClose() {
    ComponentActivity activity = getActivity();
    if (activity != null) {
      activity.onBackPressed();
    }
  }

  @OnClick(R.id.verifyButton)
  public void onClickVerifyButton() {
    if (needsConfirmation) {
      showConfirmationDialog();
    } else {
      submitPhoneNumber();
    }
  }

  private void showConfirmationDialog() {
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.signin_confirmation_title)
      .setMessage(_editTextPhoneNumber.getText())
      .setPositiveButton(R.string.signin_confirmation_confirm, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          submitPhoneNumber();
        }
      })
      .setNegativeButton(R.string.signin_confirmation_deny, null)
      .create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  private void attachFormattingWatcher() {
    if (formattingWatcher != null) _editTextPhoneNumber.removeTextChangedListener(formattingWatcher);
    // Removing the old watcher first keeps exactly one. The new one formats for the current
    // country code's region, and getCountryCodeNumber throws if that field is not "+digits".
    formattingWatcher = new PhoneNumberFormattingTextWatcher(phoneUtil.getRegionCodeForCountryCode(getCountryCodeNumber()));
    _editTextPhoneNumber.addTextChangedListener(formattingWatcher);
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    boolean handled = false;
    // The keyboard's next action behaves like the verify button, including the confirmation
    // dialog.
    if (actionId == EditorInfo.IME_ACTION_NEXT) {
      if (isNumberValid()) {
        onClickVerifyButton();
      }
      handled = true;
    }
    return handled;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Any edit, even one restoring the old text, requires confirmation before submit.
    needsConfirmation = true;
    updateVerifyButton(isNumberValid());
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void afterTextChanged(Editable editable) {
  }

  /**
   * Update header text based on where flow is triggered from
   */
  private void updateHeaderText() {
    // The host must be an EditProfileActivity or this cast throws. A null host falls through to
    // mode 3.
    EditProfileActivity activity = (EditProfileActivity) getActivity();
    int headerTextModeCode = 0;  //0 edit phone number
    if (getApp().getAccountPrefs().getTempPhoneNumber() != null) {
      //a temp phone number exists: mode 0
    } else if (activity != null && activity.isEntryFromGroupMembers()) {
      headerTextModeCode = 1;
    } else if (activity != null && activity.isEntryFromNewPhoneNumber()) {
      headerTextModeCode = 2;
    } else {
      headerTextModeCode = 3;
    }
    setHeaderTextForState(headerTextModeCode);
  }

  /**
   * Submit entered phone number and show the progress bar
   */
  private void submitPhoneNumber() {
    // The bar stays visible on success; only the error branch of onEventMainThread hides it.
    _progressBar.setVisibility(View.VISIBLE);
    // getE164Number passes null here when the number does not parse.
    getApp().authorizePhoneNumber(getE164Number());
  }

  /**
   * Pre-populate the phone number input fields with the country-code & number from the account settings,
   * the temp number or the device. Called on resume. If we already have a phone-number entered, we'll preserve it,
   * unless the saved country differs from the entered country-code.
   */
  private void prefillPhoneNumber() {
    String countryIdentifier = getApp().getAccountPrefs().getTempPhoneCountry();
    String currentCountryIdentifier = StringUtils.emptyToNull(_textViewEditCountryCode.getText().toString());
    String currentPhoneNumber = StringUtils.emptyToNull(_editTextPhoneNumber.getText().toString());
    // Example: saved country "GB" with "+1" entered does not match "+44", so the saved country
    // wins and the entered number is cleared.
    if (countryIdentifier != null && currentCountryIdentifier != null && !currentCountryIdentifier.equals("+" + getCountryCallingCode(phoneUtil.getExampleNumber(countryIdentifier)))) {
      setCountryCode(countryIdentifier);
      return;
    }
    //if there's no current entered text, pre-fill the hint, so the hint updates when the user changes their input country
    if (currentCountryIdentifier == null && currentPhoneNumber == null) {
      //default is the country associated with users current account
      if (countryIdentifier != null) {
        // A saved country stops here; temp and pending numbers are not consulted.
        setCountryCode(countryIdentifier);
        return;
      }
      String phoneNumber = null;
      //prefer the temp phone number, then the pending number, then the detected one
      if (!StringUtils.isEmpty(getApp().getAccountPrefs().getTempPhoneNumber())) {
        phoneNumber = getApp().getAccountPrefs().getTempPhoneNumber();
      } else if (getApp().getAccountPrefs().getTempPhoneNumber() != null) {
        phoneNumber = getApp().getAccountPrefs().getTempPhoneNumber();
        if (phoneNumber != null) {
          // Prefilling from the pending number requires confirmation before submit.
          needsConfirmation = true;
        }
      } else {
        phoneNumber = getApp().getCallRouter().getOwnPhoneNumber(getActivity());
      }
      if (phoneNumber != null) {
        try {
          fillFromParsedNumber(phoneNumber);
          return;
        } catch (NumberParseException e) {
          AppLogger.logInfo(TAG, "Error parsing temp phone number with default country", e);
        }
      }
      // No number, or one that failed to parse, ends with the US default through setCountryCode.
      setCountryCode(null);
    }
  }

  /**
   * Update headerTexts based on code
   * @param headerTextModeCode 0 = edit phone number, 1 = before call, 2 = after call, 3 = add phone number
   */
  private void setHeaderTextForState(int headerTextModeCode) {
    switch (headerTextModeCode) {
      case 0:
        _textViewPageTitle.setText(R.string.add_phone_number_edit);
        _textViewPageDescription.setText(R.string.add_phone_number_message_edit);
        break;
      case 1:
        _textViewPageTitle.setText(R.string.add_phone_number_before_call);
        _textViewPageDescription.setText(R.string.add_phone_number_message_before_call);
        break;
      case 2:
        _textViewPageTitle.setText(R.string.add_phone_number_after_call);
        _textViewPageDescription.setText(R.string.add_phone_number_message_after_call);
        break;
      case 3:
        _textViewPageTitle.setText(R.string.add_phone_number);
        _textViewPageDescription.setText(R.string.add_phone_number_message);
        break;
    }
  }

  /**
   * Helper method that fills the fields based on the entered phone number
   * @param phoneNumber phone number string to parse
   */
  private void fillFromParsedNumber(String phoneNumber) throws NumberParseException {
    // Numbers without a leading + are read as belonging to the device locale's region.
    Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
    int countryCode = getCountryCallingCode(parsedNumber);
    _editTextPhoneNumber.setText(phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
    _textViewEditCountryCode.setText(getString(R.string.country_code, String.valueOf(countryCode)));
  }

  /**
   * Enable or disable listeners which respond to user typing.
   * We don't want to listen for these events while this fragment is inactive.
   */
  private void setInputListening(boolean listen) {
    if (listen) {
      _editTextPhoneNumber.addTextChangedListener(this);
      _editTextPhoneNumber.setOnEditorActionListener(this);
      _editTextPhoneNumber.requestFocus();
    } else {
      // Only the text watcher is removed. setOnEditorActionListener replaces rather than adds, so
      // resuming again never duplicates it.
      _editTextPhoneNumber.removeTextChangedListener(this);
    }
  }

  private void updateVerifyButton(boolean enableVerifyButton) {
    _buttonVerify.setEnabled(enableVerifyButton);
    int textColor;
    if (enableVerifyButton) {
      textColor = androidx.core.content.ContextCompat.getColor(getContextOrApp(), R.color.prividor_blue_button_text_active);
    } else {
      textColor = androidx.core.content.ContextCompat.getColor(getContextOrApp(), R.color.prividor_blue_button_text_disabled);
    }
    _buttonVerify.setTextColor(textColor);
  }

  /**
   * Get country-code in integer form
   */
  public int getCountryCodeNumber() {
    // Expects "+" followed by digits; for example, "+44" gives 44. Empty text, a lone "+" or a
    // missing "+" throw IllegalArgumentException, and non-digits after "+" throw
    // NumberFormatException from parseInt.
    if (_textViewEditCountryCode.getText() == null || StringUtils.isEmpty(_textViewEditCountryCode.getText().toString())) {
      throw new IllegalArgumentException("Country code should be present in TextView.");
    }
    String value = _textViewEditCountryCode.getText().toString();
    if (value.length() < 2) throw new IllegalArgumentException("Country code should be longer than 1 character.");
    if (!value.substring(0, 1).equals("+")) throw new IllegalArgumentException("Country code should start with +.");
    return Integer.parseInt(value.substring(1));
  }

  private int getCountryCallingCode(Phonenumber.PhoneNumber phoneNumber) {
    int result = phoneNumber.getCountryCode();
    //if there's no country code fall back to 1
    if (result == 0) result = 1;
    return result;
  }

  private void setCountryCode(String countryCode) {
    //whenever the country changes we need confirmation
    needsConfirmation = true;

    if (countryCode == null) {
      // A null country is also saved to the account preferences as "US".
      getApp().getAccountPrefs().setTempPhoneCountry("US");
      countryCode = "US";
    }
    int callingCode;
    Phonenumber.PhoneNumber phoneNumber = phoneUtil.getExampleNumber(countryCode);
    // An unknown country falls back to the US example number for both the hint and the calling
    // code.
    if (phoneNumber == null) {
      phoneNumber = phoneUtil.getExampleNumber("US");
    }
    callingCode = getCountryCallingCode(phoneNumber);

    //clear current edit field if country changes
    _editTextPhoneNumber.setText("");
    //show the country's example number as hint
    _editTextPhoneNumber.setHint(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
    _textViewEditCountryCode.setText(getString(R.string.country_code, String.valueOf(callingCode)));
  }

  /**
   * Get the entered number in E.164 format, or null if it cannot be parsed
   */
  public String getE164Number() {
    try {
      // Joins the shown "+code" and the typed number; for example, "+44" and "20 7946 0000" give
      // "+442079460000". getCountryCodeNumber can still throw on a malformed code field.
      Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(_textViewEditCountryCode.getText().toString() + " " + _editTextPhoneNumber.getText().toString(), phoneUtil.getRegionCodeForCountryCode(getCountryCodeNumber()));
      return phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException e) {
      AppLogger.logInfo(TAG, "Error parsing phone numbered entered by user.", e);
      return null;
    }
  }

  /**
   * A number must have a valid country-code, and at least one digit of valid text
   */
  public boolean isNumberValid() {
    //empty / null check
    if (_textViewEditCountryCode.getText() == null || StringUtils.isEmpty(_textViewEditCountryCode.getText().toString())) {
      // The empty checks come first because getCountryCodeNumber throws on an empty code field.
      return false;
    }
    if (_editTextPhoneNumber.getText() == null || StringUtils.isEmpty(_editTextPhoneNumber.getText().toString())) {
      return false;
    }
    //check country code exists
    if ("ZZ".equals(phoneUtil.getRegionCodeForCountryCode(getCountryCodeNumber()))) {
      //country code is invalid
      return false;
    }
    // "ZZ" is the library's unknown-region code, returned when the calling code maps to no region.
    // The final check validates the joined number against that region.
    return phoneUtil.isPossibleNumber(_textViewEditCountryCode.getText().toString() + " " + _editTextPhoneNumber.getText().toString(), phoneUtil.getRegionCodeForCountryCode(getCountryCodeNumber()));
  }

  /**
   * Saves the entered phone number as the pending number, to populate in the future
   */
  public void saveTempNumber() {
    if (isNumberValid()) {
      // Stored in E.164 form, so a later prefill parses it with its leading +.
      getApp().getAccountPrefs().setTempPhoneNumber(getE164Number());
    }
  }

  /**
   * Handles the result of submitting the phone number
   */
  public void onEventMainThread(PhoneNumberAuthorizedEvent event) {
    // Success leaves the progress bar visible. The event posted depends on whether a temp number
    // exists.
    if (event.getError() == null) {
      if (getApp().getAccountPrefs().getTempPhoneNumber() == null) {
        getApp().getEventBus().post(new ShowPhoneNumberConfirmationEvent());
      } else {
        getApp().getEventBus().post(new PhoneVerificationFinishedEvent(true));
      }
    } else {
      _progressBar.setVisibility(View.GONE);
      PrividorException exception = event.getError();
      // Only an unprocessable API error shows a dialog; other errors just hide the progress bar.
      if (exception instanceof ApiException && ((ApiException) exception).isUnprocessable()) {
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.alertUtils_invalid_phone_number);
        builder.setMessage(R.string.alertUtils_enter_valid_phone_number);
        builder.setPositiveButton(R.string.ok);
        // The dialog can only be closed with its OK button.
        builder.setCancelable(false);
        MessageDialogFragment dialog = builder.create();
        dialog.show(getChildFragmentManager(), MessageDialogFragment.TAG);
      }
    }
  }
}
