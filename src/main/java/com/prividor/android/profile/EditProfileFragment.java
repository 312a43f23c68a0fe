/*
 * Lets the user edit their profile name, photo and phone number on a screen whose views are bound
 * in onCreateView and released in onDestroyView. The name fields start from the current contact in
 * the store, and every edit re-checks whether Save may be enabled. Save sends both trimmed names
 * to AccountManager, and the outcome comes back as a ProfileUpdatedEvent. Phone actions (enter,
 * delete, authorize, remove unverified) start work through the app and show a progress bar; the
 * matching bus events hide the bar and redraw the phone row. The fragment listens on the event bus
 * only between onResume and onPause, while photo picking and editing run through onActivityResult
 * request codes and ChangeAvatarDialogFragment.
 */
package com.prividor.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.photos.ImageService;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import app.core.AccountManager;
import app.core.AppLogger;
import app.prefs.ShowEnterPhoneNumberEvent;
import app.prefs.ShowPhoneNumberConfirmationEvent;
import app.media.error.PhoneNumberVerifiedEvent;
import app.model.records.PhoneNumberAuthorizedEvent;
import app.media.error.PhoneNumberDeletedEvent;
import app.media.error.RemoveProfilePhotoEvent;
import app.media.error.ProfileUpdatedEvent;
import app.core.TaskScheduler.DebouncedTask;
import app.util.AvatarBinder;
import app.util.ErrorDialogs;
import app.util.KeyboardUtils;
import app.util.MessageDialogFragment;
import app.util.UiUtils;

/**
 * Profile fragment
 */
public class EditProfileFragment extends BaseFragment implements TextWatcher, ImageService.ActivityLauncher {

    /**
     * Used as the log tag when a stored phone number fails to parse.
     */
    public static final String TAG = EditProfileFragment.class.getSimpleName();

    @BindView(R.id.edit_profile_profile_photo_container) RelativeLayout _editPhotoContainer;
    @BindView(R.id.edit_profile_profile_photo_image) ImageView _imageViewProfilePhoto;
    @BindView(R.id.edit_profile_profile_photo_avatar) ImageView _imageViewPhotoAvatar;
    @BindView(R.id.edit_profile_profile_photo_text) TextView _textViewProfilePhotoText;

    @BindView(R.id.editProfile_firstName) EditText _firstNameField;
    @BindView(R.id.editProfile_lastName) EditText _lastNameField;

    @BindView(R.id.edit_profile_phone_container) LinearLayout _editPhoneContainer;
    @BindView(R.id.textProfile_phonenumber) TextView _textViewPhoneNumber;
    @BindView(R.id.textViewPhoneNumberDisclaimer) TextView _textViewPhoneNumberDisclaimer;
    @BindView(R.id.textViewVerifyNumber) TextView _textViewVerifyNumber;
    @BindView(R.id.toolbar_save_menu_item) TextView _textViewMenuItem;

    @BindView(R.id.editProfilePhone_progressBar) ProgressBar _progressBarPhoneEdit;
    @BindView(R.id.editProfilePhone_checkmark) ImageView _imageViewCheckMark;

    private Unbinder unbinder;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Last number successfully parsed by showVerifiedPhoneNumber or showUnverifiedPhoneNumber;
     * onClickVerifyNumber sends it in E.164 form and does nothing while it is null.
     */
    private Phonenumber.PhoneNumber parsedPhoneNumber;
    /**
     * Passed to ChangeAvatarDialogFragment; it stays null until photoCallback delivers, so opening
     * the photo dialog before then passes null.
     */
    private String currentPhoto;

    /**
     * Started from onCreate on the app's dispatcher; the value returned by process is handed to
     * deliver, which assigns it to currentPhoto.
     */
    private DebouncedTask<Void, String> photoCallback = new DebouncedTask<Void, String>() {
        @Override public String process(Void task) {
            return getApp().getContactName();
        }
        @Override public void deliver(String photoUrl, Void task) {
            currentPhoto = photoUrl;
        }
    };


    /**
     * Trimmed, so a field holding only spaces reads as empty and keeps Save disabled.
     */
    public String getFirstName() { return getFirstNameField().getText().toString().trim(); }
    public EditText getFirstNameField() { return this._firstNameField; }

    public String getLastName() { return getLastNameField().getText().toString().trim(); }
    public EditText getLastNameField() { return this._lastNameField; }





    //=============================================================================================
    // LIFECYCLE
    //=============================================================================================

    @Override public void onCreate(Bundle savedInstanceState) {
        // Fetched before any view exists because the show*PhoneNumber methods, reached from
        // onResume, parse with it.
        super.onCreate(savedInstanceState);
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        getApp().getDispatcher().execute(photoCallback, null);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // Binding must happen before the setup calls below, since each of them reads the bound
        // fields.
        this.unbinder = ButterKnife.bind(this, view);
        setupProfilePhoto();
        setupFirstName();
        setupLastName();
        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding made in onCreateView, nulling the view fields and detaching their
        // click listeners.
        this.unbinder.unbind();
    }


    @Override public void onResume() {
        super.onResume();
        // Registered only while resumed, so the onEventMainThread handlers below run only between
        // onResume and onPause.
        getApp().getEventBus().register(this);
        // Needed here because setupFirstName and setupLastName fill their text before attaching
        // the watcher, so the initial text never reaches onTextChanged.
        updateSaveButton();
        updatePhoneDisplay();
    }

    @Override public void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume.
        getApp().getEventBus().unregister(this);
        super.onPause();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 7, 11 and 17 share one path: a successful result is passed on to the photo manager
        // together with its own request code.
        switch (requestCode) {
            case 7:
            case 11:
            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    getApp().getPhotoManager().startProfilePhotoEdit(this, data, requestCode);
                }
                break;
            case 37:
                // 47: photo editing was cancelled, go back to where the image came from
                if (resultCode == 47) {
                    // With no imageOriginCode extra this reads 0, which matches neither branch;
                    // control then reaches the RESULT_OK check below, where 47 does not match
                    // either, so nothing happens.
                    int originRequestCode = data.getIntExtra("imageOriginCode", 0);
                    if (originRequestCode == 11) {
                        ImageService.launchPendingIntent(this);
                        break;
                    } else if(originRequestCode == 7) {
                        ImageService.pickImage(this);
                        break;
                    }
                }
                // A successful edit closes the hosting activity, so the activity that started it
                // receives RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                break;
        }
    }


     //=============================================================================================
     // EVENT BUS
     //=============================================================================================

    public void onEventMainThread(ProfileUpdatedEvent e) {
        if (!isContentReady()) return;
        // On success the hosting activity closes; on failure Save is enabled again, undoing the
        // disable done in saveProfile, and the error is shown.
        if (e.getException() == null) {
            getActivity().finish();
        } else {
            _textViewMenuItem.setEnabled(true);
            ErrorDialogs.handleError(getActivity(), e.getException());
        }
    }

    public void onEventMainThread(RemoveProfilePhotoEvent event) {
        getApp().removeProfilePhoto();
        // The photo is removed in the app before finishing; isAdded guards getActivity(), which
        // returns null once the fragment is detached.
        if (isAdded()) getActivity().finish();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PhoneNumberDeletedEvent event) {
        // The progress bar is hidden whether or not the delete failed; on failure the phone row is
        // left as it was.
        _progressBarPhoneEdit.setVisibility(View.GONE);
        if (event.getException() == null) updatePhoneDisplay();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PhoneNumberVerifiedEvent error) {
        // Same pattern as the delete handler: the progress bar is always hidden, and the row is
        // redrawn only on success.
        _progressBarPhoneEdit.setVisibility(View.GONE);
        if (error.getException() == null) updatePhoneDisplay();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PhoneNumberAuthorizedEvent event) {
        _progressBarPhoneEdit.setVisibility(View.GONE);
        // Only an ApiException reporting isUnprocessable shows the invalid-number dialog; any
        // other ApiException ends here with no further action, while a non-ApiException error
        // fails this test and falls into the branches below.
        if (event.getError() != null && event.getError() instanceof ApiException) {
            if (((ApiException) event.getError()).isUnprocessable()) {
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(getActivity());
                builder.setTitle(R.string.alertUtils_invalid_phone_number);
                builder.setMessage(R.string.alertUtils_enter_valid_phone_number);
                builder.setPositiveButton(R.string.ok);
                // Not cancelable, so the user must tap OK to close it.
                builder.setCancelable(false);
                builder.build().show(getChildFragmentManager(), MessageDialogFragment.TAG);
            }
        } else if (getStore().getPhoneNumber() == null){
            getApp().getEventBus().post(new ShowPhoneNumberConfirmationEvent());
        } else {
            updatePhoneDisplay();
        }
    }

    //=============================================================================================
    // BUTTERKNIFE
    //=============================================================================================

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for every edit of either name field, since both register this fragment as their
        // watcher.
        updateSaveButton();
    }


    @OnClick({R.id.toolbar_back_image})
    public void onClickBackButton() {
        // getActivity() is null once detached, so the tap is ignored then.
        if (getActivity() != null) getActivity().onBackPressed();
    }

    @OnClick({R.id.edit_profile_phone_container, R.id.textProfile_phonenumber, R.id.imagePhoneIcon})
    public void onClickProfilePhoneNumber() {
        // A stored verified number opens the edit dialog; otherwise the enter-number screen is
        // requested, even when an unverified temporary number is shown.
        if (getStore().getPhoneNumber() != null) {
            showEditNumberDialog();
        } else {
            getApp().getEventBus().post(new ShowEnterPhoneNumberEvent(0));
        }
    }

    @OnLongClick({R.id.edit_profile_phone_container, R.id.textProfile_phonenumber, R.id.imagePhoneIcon})
    public boolean onLongClickProfilePhoneNumber() {
        // Only an unverified temporary number can be removed this way; returning false leaves the
        // long press unconsumed, so Android still treats it as a click on release.
        if (getApp().getAccountPrefs().getTempPhoneNumber() != null) {
            showRemoveUnverifiedDialog();
            return true;
        }
        return false;
    }

    @OnClick({R.id.textViewVerifyNumber})
    public void onClickVerifyNumber() {
        // The result of authorizePhoneNumber arrives as a PhoneNumberAuthorizedEvent, whose
        // handler hides this progress bar again.
        if (parsedPhoneNumber != null) {
            _progressBarPhoneEdit.setVisibility(View.VISIBLE);
            getApp().authorizePhoneNumber(phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
        }
    }

    @OnClick({R.id.edit_profile_profile_photo_container})
    public void onClickProfilePhotoContainer() {
        showProfilePhotoDialog();
    }

    @OnClick({R.id.toolbar_save_menu_item})
    public void onClickSaveMenuItem() {
        saveProfile();
    }


    //=============================================================================================
    // HELPER METHODS
    //=============================================================================================

    private void setupFirstName() {
        getFirstNameField().setText(getStore().getCurrentContact().getFirstName());
        // Attached after setText on purpose; see onResume.
        getFirstNameField().addTextChangedListener(this);
    }

    private void setupLastName() {
        getLastNameField().setText(getStore().getCurrentContact().getLastName());
        getLastNameField().addTextChangedListener(this);
    }

    private void setupProfilePhoto() {
        // Taps on the photo image and its caption are forwarded to the container, whose click
        // opens the photo dialog.
        UiUtils.forwardClicks(_imageViewProfilePhoto, _editPhotoContainer);
        UiUtils.forwardClicks(_textViewProfilePhotoText, _editPhotoContainer);
        AvatarBinder.bindAvatar(_imageViewProfilePhoto, _imageViewPhotoAvatar, getStore().getCurrentContact());
    }

    private void saveProfile() {
        // Disabled before the request so repeated taps send one update. The ProfileUpdatedEvent handler
        // enables it again on failure.
        _textViewMenuItem.setEnabled(false);
        // getView() can be null, so the keyboard is hidden only when a view exists.
        View view = getView();
        if (view != null) KeyboardUtils.hide(view);
        // Completion is reported asynchronously through ProfileUpdatedEvent, handled above.
        AccountManager.getInstance().updatePrimaryContactName(getFirstName(), getLastName());
    }


    private void showEditNumberDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                setTitle(R.string.edit_profile_edit_number).
                setItems(getResources().getStringArray(R.array.edit_profile_edit_number_options), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int position) {
                        // Positions follow the order of the edit_profile_edit_number_options
                        // array: 0 asks for a new number and 1 deletes the current one; any other
                        // position does nothing.
                        switch (position) {
                            case 0:
                                getApp().getEventBus().post(new ShowEnterPhoneNumberEvent(0));
                                break;
                            case 1:
                                // The check mark is hidden at once; PhoneNumberDeletedEvent later
                                // hides the progress bar and redraws the row.
                                _progressBarPhoneEdit.setVisibility(View.VISIBLE);
                                _imageViewCheckMark.setVisibility(View.GONE);
                                getApp().deletePhoneNumber();
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showRemoveUnverifiedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_profile_remove_unverified_number)
                .setPositiveButton(R.string.signin_confirmation_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the preference and redrawing the empty row happen locally, with
                        // no app call or bus event.
                        getApp().getAccountPrefs().setTempPhoneNumber(null);
                        showNoPhoneNumber();
                    }
                })
                .setNegativeButton(R.string.signin_confirmation_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showNoPhoneNumber() {
        _textViewPhoneNumber.setText("");
        _textViewPhoneNumberDisclaimer.setVisibility(View.VISIBLE);
        _textViewVerifyNumber.setVisibility(View.GONE);
        _imageViewCheckMark.setVisibility(View.GONE);
    }

    private void showUnverifiedPhoneNumber() {
        try {
            // Parsed with the device's default country as the region. For example, with country
            // US, 4155550132 parses and formats NATIONAL as (415) 555-0132, and E.164 later gives
            // +14155550132.
            parsedPhoneNumber = phoneNumberUtil.parse(getApp().getAccountPrefs().getTempPhoneNumber(), Locale.getDefault().getCountry());
            _textViewPhoneNumber.setText(phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            _textViewPhoneNumberDisclaimer.setVisibility(View.GONE);
            _imageViewCheckMark.setVisibility(View.GONE);
            _textViewVerifyNumber.setVisibility(View.VISIBLE);
        } catch (NumberParseException e) {
            AppLogger.logError(TAG, "Exception parsing number from preference store.", e);
            showNoPhoneNumber();
        }
    }

    private void showVerifiedPhoneNumber() {
        try {
            parsedPhoneNumber = phoneNumberUtil.parse(getStore().getPhoneNumber(), Locale.getDefault().getCountry());
            _textViewPhoneNumber.setText(phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            // Unlike the unverified state, the disclaimer stays visible and the check mark takes
            // the place of the Verify link.
            _textViewPhoneNumberDisclaimer.setVisibility(View.VISIBLE);
            _textViewVerifyNumber.setVisibility(View.GONE);
            _imageViewCheckMark.setVisibility(View.VISIBLE);
        } catch (NumberParseException e) {
            AppLogger.logError(TAG, "Exception parsing number from Talker.", e);
            showNoPhoneNumber();
        }
    }

    private void updatePhoneDisplay() {
        // A verified number in the store wins over a temporary one in the account prefs; with
        // neither, the row is emptied.
        if (getStore().getPhoneNumber() != null) {
            showVerifiedPhoneNumber();
        } else if (getApp().getAccountPrefs().getTempPhoneNumber() != null) {
            showUnverifiedPhoneNumber();
        } else {
            showNoPhoneNumber();
        }
    }

    private void updateSaveButton() {
        // Example: first name "Ann" and last name " " trims to empty, so Save is disabled and
        // drawn in the light gray color.
        boolean saveEnabled = !getFirstName().isEmpty() && !getLastName().isEmpty();
        _textViewMenuItem.setEnabled(saveEnabled);
        int colorResource = saveEnabled ? R.color.zinc_very_dark_gray : R.color.zinc_very_light_gray;
        _textViewMenuItem.setTextColor(getContext().getResources().getColor(colorResource));
    }

    private void showProfilePhotoDialog() {
        if (!isContentReady()) return;
        ChangeAvatarDialogFragment dialogFragment = ChangeAvatarDialogFragment.newInstance(this, currentPhoto);
        // This fragment is passed both as the ActivityLauncher argument and as the target fragment
        // of the dialog.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), ChangeAvatarDialogFragment.TAG);
    }


    //=============================================================================================
    // UNUSED
    //=============================================================================================

    @Override public void afterTextChanged(Editable s) {}
    /**
     * Left empty along with afterTextChanged above; only onTextChanged drives the Save state.
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
}
