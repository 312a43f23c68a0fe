/*
 * Runs the sign-up screen for first name, last name and an optional profile photo. The names are
 * prefilled from temporary account preferences and saved back on every pause, and Next is active
 * only while both trimmed names are non-empty. When Next is pressed and a token is set, a
 * SignInCodeEvent carrying the token is posted and a spinner shows until a CodeVerificationResult
 * arrives. With no token, the names are stored and either NewUserProfileSavedEvent or
 * SignInCodeEvent(null) is posted, chosen by newUser. Tapping any photo view opens
 * ChangeAvatarDialogFragment, and onActivityResult passes picked images to the photo manager or
 * loads the finished avatar. The skipNextResume flag stops the next onResume from overwriting that
 * avatar.
 */
package com.prividor.android.signup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.photos.ImageLoader;
import com.prividor.android.photos.ImageService;
import com.prividor.android.profile.ChangeAvatarDialogFragment;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.results.NewUserProfileSavedEvent;
import app.media.error.RemoveProfilePhotoEvent;
import app.media.result.CodeVerificationResult;
import app.media.result.SignInCodeEvent;
import app.core.TaskScheduler.DebouncedTask;
import app.util.AvatarBinder;
import app.util.KeyboardUtils;
import app.util.MediaUriResolver;

public class EnterProfileInfoFragment extends BaseFragment implements TextWatcher, ImageService.ActivityLauncher {

    /**
     * Runs through the dispatcher in onCreateView. process reads the contact name, and deliver
     * stores it in avatarKey for the photo dialog. Until deliver runs, avatarKey is null and the
     * dialog gets null.
     */
    private DebouncedTask<Void, String> avatarCallback = new DebouncedTask<Void, String>() {
        @Override
        public void deliver(String result, Void request) { avatarKey = result; }
        @Override
        public String process(Void nothing) { return getApp().getContactName(); }
    };

    @BindView(R.id.signinFirstName) EditText _firstNameField;
    @BindView(R.id.signinLastName) EditText _lastNameField;
    @BindView(R.id.signinNextButton) Button _nextButton;
    @BindView(R.id.signInNextProgress) ProgressBar _nextButtonProgress;

    @BindView(R.id.edit_profile_profile_photo_avatar) ImageView _profileImageAvatar;
    @BindView(R.id.edit_profile_profile_photo_text) TextView _addPhotoTextView;
    @BindView(R.id.edit_profile_profile_photo_image) ImageView _profileImagePlaceholder;
    @BindView(R.id.edit_profile_profile_photo_container) RelativeLayout _profileImageContainer;

    private Unbinder unbinder;

    /**
     * Used only on the no-token Next path, to choose which event to post.
     */
    private boolean newUser;
    /**
     * Set when a picked image is handed to the photo manager, and cleared again by the next
     * onResume.
     */
    private boolean skipNextResume;
    private String avatarKey;
    /**
     * When non-null, Next sends this token in a SignInCodeEvent and skips saving the names to the
     * contact.
     */
    private String token;

    /**
     * Stores the trimmed names. The setup methods read them back, so typed names survive the view
     * being rebuilt.
     */
    public void saveProfileInfo() {
        getApp().getAccountPrefs().setTempFirstName(getFirstName());
        getApp().getAccountPrefs().setTempLastName(getLastName());
    }

    private void setupFirstNameField() {
        String defaultValue = getApp().getAccountPrefs().getTempFirstName();
        if (defaultValue != null) { _firstNameField.setText(defaultValue); }
        // The listener is attached after the prefill, so setText does not trigger it. onCreateView
        // sets the first button state itself.
        _firstNameField.addTextChangedListener(this);
        _firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action on the first name only moves focus to the last name
                // and never submits.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    getLastNameField().requestFocus();
                    return true;
                }
                return false;
            }
        });
        _firstNameField.requestFocus();
    }

    private void setupLastNameField() {
        String defaultValue = getApp().getAccountPrefs().getTempLastName();
        if (defaultValue != null) { _lastNameField.setText(defaultValue); }
        _lastNameField.addTextChangedListener(this);
        _lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits only when both names are present. Otherwise it returns false and leaves
                // the action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT && isFormValid()) {
                    onClickNextButton();
                    return true;
                }
                return false;
            }
        });
    }

    private void showSubmitting() {
        // The text is blanked so the progress bar shows in its place, and the button is disabled
        // to block repeat submits.
        _nextButton.setText("");
        _nextButton.setEnabled(false);
        _nextButtonProgress.setVisibility(View.VISIBLE);
    }

    private void hideSubmitting() {
        // Restores the label and enables the button whether or not the form is still valid.
        _nextButton.setText(getString(R.string.signin_nextButton_text));
        _nextButton.setEnabled(true);
        _nextButtonProgress.setVisibility(View.INVISIBLE);
    }

    // UI

    private String getFirstName() {
        EditText firstNameField = _firstNameField;
        // Trimming makes a whitespace-only name count as empty in isFormValid.
        return firstNameField.getText().toString().trim();
    }

    private String getLastName() {
        EditText lastNameField = _lastNameField;
        return lastNameField.getText().toString().trim();
    }

    private void updateNextButton(boolean active) {
        _nextButton.setEnabled(active);
        _nextButton.setTextColor(ContextCompat.getColor(getContextOrApp(),
                active ? R.color.prividor_blue_button_text_active : R.color.prividor_blue_button_text_disabled));
    }

    public void refreshProfilePhoto() {
        // With no stored URI, the placeholder and the add-photo text are shown and the avatar is
        // hidden. With a URI, loadProfilePhoto's listener sets these views once loading ends.
        Uri photoUri = getApp().getAccountPrefs().getAvatarUri();
        if (photoUri != null) {
            loadProfilePhoto(photoUri);
        } else {
            _profileImagePlaceholder.setVisibility(View.VISIBLE);
            _profileImageAvatar.setVisibility(View.GONE);
            _addPhotoTextView.setVisibility(View.VISIBLE);
        }
    }

    public EditText getLastNameField() { return _lastNameField; }

    protected boolean isFormValid() {
        // Example: "Ann" and "  " give "Ann" and "" after trimming, so the result is false and
        // Next stays disabled.
        return !getFirstName().isEmpty() && !getLastName().isEmpty();
    }

    // Factory

    public static EnterProfileInfoFragment newInstance(String token, boolean newUser) {
        EnterProfileInfoFragment instance = new EnterProfileInfoFragment();
        instance.setToken(token);
        instance.setNewUser(newUser);
        return instance;
    }

    public void setToken(String token) { this.token = token; }

    // Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_profile_info, container, false);
        unbinder = ButterKnife.bind(this, view);
        setupFirstNameField();
        setupLastNameField();
        updateNextButton(isFormValid());
        // The request is null because process ignores its argument.
        getApp().getDispatcher().execute(avatarCallback, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound view field, so nothing may touch those views after this.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        // Unregistering first keeps bus handlers from running while the names are saved and the
        // keyboard is hidden.
        getApp().getEventBus().unregister(this);
        saveProfileInfo();
        KeyboardUtils.hideKeyboard(_lastNameField);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getEventBus().register(this);
        // After a photo result has started editing, this resume skips the photo refresh and the
        // keyboard and resets the flag, so later resumes behave normally.
        if (!skipNextResume) {
            refreshProfilePhoto();
            KeyboardUtils.showKeyboardDelayed(_firstNameField);
        } else { skipNextResume = false; }
        AppLogger.logResourceMessage(R.string.screen_signup_profile);
    }

    // Events

    @OnClick(R.id.signinNextButton)
    public void onClickNextButton() {
        // The submitting state shown here lasts until a CodeVerificationResult event arrives.
        if (token != null) {
            // The spinner hides the button until onEventMainThread(CodeVerificationResult) calls
            // hideSubmitting.
            showSubmitting();
            getApp().getEventBus().post(new SignInCodeEvent(token));
        } else {
            // This path shows no submitting state. newUser picks the event: NewUserProfileSavedEvent for a new user,
            // SignInCodeEvent(null) otherwise.
            getApp().updatePrimaryContactName(getFirstName(), getLastName());
            // Saving here keeps the temporary preferences in step with the names just sent to
            // updatePrimaryContactName.
            saveProfileInfo();
            if (newUser) { getApp().getEventBus().post(new NewUserProfileSavedEvent()); }
            else { getApp().getEventBus().post(new SignInCodeEvent(null)); }
        }
    }

    /**
     * Any CodeVerificationResult restores the button, whatever its content.
     */
    public void onEventMainThread(CodeVerificationResult error) { hideSubmitting(); }

    public void setNewUser(boolean newUser) { this.newUser = newUser; }

    @Override
    public void afterTextChanged(Editable text) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Either name field changing re-checks both names, because both fields share this
        // listener.
        updateNextButton(isFormValid());
    }

    @OnClick({R.id.edit_profile_profile_photo_avatar, R.id.edit_profile_profile_photo_text,
              R.id.edit_profile_profile_photo_image, R.id.edit_profile_profile_photo_container})
    public void showProfilePhotoDialog() {
        // Passes this fragment as the ActivityLauncher for the image pick, plus the avatarKey that
        // avatarCallback may have filled. The dialog is shown in the child fragment manager.
        ChangeAvatarDialogFragment.newInstance(EnterProfileInfoFragment.this, avatarKey).show(getChildFragmentManager(), ChangeAvatarDialogFragment.TAG);
    }

    public void onEventMainThread(RemoveProfilePhotoEvent event) {
        // Clears the stored avatar URI, then refreshProfilePhoto redraws the photo views from the
        // stored URI.
        AccountManager.getInstance().getAccountPrefs().setAvatarUri(null);
        refreshProfilePhoto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 7, 11 and 17 share one path: on RESULT_OK the data goes to the photo
        // manager along with its code. Code 37 handles the edited result. Other codes and results
        // do nothing here.
        switch (requestCode) {
            case 7:
            case 11:
            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    // Set before the edit starts, so the resume that follows the pick does not
                    // redraw the old photo.
                    skipNextResume = true;
                    getApp().getPhotoManager().startProfilePhotoEdit(this, data, requestCode);
                }
                break;
            case 37:
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result without this extra falls back to whatever URI is stored in the
                    // preferences.
                    Uri uri = data.getParcelableExtra("local_uri_avatar");
                    if (uri != null) { loadProfilePhoto(uri); }
                    else { refreshProfilePhoto(); }
                } else if (resultCode == 47) {
                    // Another photo was asked for; start it from the chosen origin
                    int imageOriginCode = data.getIntExtra("imageOriginCode", 0);
                    // The origin code defaults to 0 when absent, and that matches neither branch,
                    // so nothing is launched.
                    if (imageOriginCode == 11) {
                        ImageService.launchPendingIntent(EnterProfileInfoFragment.this);
                    } else if (imageOriginCode == 7) {
                        ImageService.pickImage(EnterProfileInfoFragment.this);
                    }
                }
                break;
        }
    }

    protected void loadProfilePhoto(Uri uri) {
        // A completed load shows the avatar and hides the placeholder and the text. A cancelled
        // load returns to the same no-photo state that refreshProfilePhoto sets when no URI is
        // stored.
        ImageLoader.EmptyListener loadingListener = new ImageLoader.EmptyListener() {
            @Override
            public void onLoadCompleted(String imageUri, ImageView view, Drawable drawable, ImageLoader.LoadedFrom loadedFrom) {
                _profileImagePlaceholder.setVisibility(View.GONE);
                _profileImageAvatar.setVisibility(View.VISIBLE);
                _addPhotoTextView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadCancelled(String imageUri, ImageView view) {
                _profileImagePlaceholder.setVisibility(View.VISIBLE);
                _profileImageAvatar.setVisibility(View.GONE);
                _addPhotoTextView.setVisibility(View.VISIBLE);
            }
        };
        MediaUriResolver uriResolver = MediaUriResolver.getInstance();
        // The MIME type is resolved from the URI and passed to the loader together with the circle
        // transform, which draws the avatar round.
        String mimeType = uriResolver.getMimeType(uri);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.display(_profileImageAvatar, uri.toString(), mimeType,
                            AvatarBinder.imageCallback, AvatarBinder.circleTransform, loadingListener);
    }
}
