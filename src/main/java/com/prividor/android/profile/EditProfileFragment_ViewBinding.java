/*
 * Connects EditProfileFragment to its inflated layout. The constructor looks up each required view
 * by ID, stores it in the fragment's matching field, and attaches click and long-click listeners
 * that call the fragment's handler methods. The fragment gets this object as its Unbinder from
 * ButterKnife.bind in onCreateView and calls unbind in onDestroyView. Views that carry listeners
 * are also kept here, so unbind can detach those listeners after clearing the fragment's fields.
 * An instance can be unbound once; a second call throws because the target reference is already
 * gone.
 */
package com.prividor.android.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EditProfileFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind; null marks an unbound instance.
   */
  private EditProfileFragment target;

  /**
   * This field and the six below hold views only so unbind can remove their listeners;
   * backButtonView and phoneIconView have no matching field in the fragment.
   */
  private View photoContainerView;

  private View phoneContainerView;

  private View phoneNumberView;

  private View verifyNumberView;

  private View saveMenuItemView;

  private View backButtonView;

  private View phoneIconView;

  public EditProfileFragment_ViewBinding(final EditProfileFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming this description string, when the ID is missing from the
    // layout, and castView checks the type, so each of these views must exist in
    // fragment_edit_profile with the expected class.
    view = Utils.findRequiredView(source, R.id.edit_profile_profile_photo_container, "field '_editPhotoContainer' and method 'onClickProfilePhotoContainer'");
    target._editPhotoContainer = Utils.castView(view, R.id.edit_profile_profile_photo_container, "field '_editPhotoContainer'", RelativeLayout.class);
    photoContainerView = view;
    // DebouncingOnClickListener calls doClick for a tap but drops further taps until it re-enables
    // itself on the main thread, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickProfilePhotoContainer();
      }
    });
    target._imageViewProfilePhoto = Utils.findRequiredViewAsType(source, R.id.edit_profile_profile_photo_image, "field '_imageViewProfilePhoto'", ImageView.class);
    target._imageViewPhotoAvatar = Utils.findRequiredViewAsType(source, R.id.edit_profile_profile_photo_avatar, "field '_imageViewPhotoAvatar'", ImageView.class);
    target._textViewProfilePhotoText = Utils.findRequiredViewAsType(source, R.id.edit_profile_profile_photo_text, "field '_textViewProfilePhotoText'", TextView.class);
    target._firstNameField = Utils.findRequiredViewAsType(source, R.id.editProfile_firstName, "field '_firstNameField'", EditText.class);
    target._lastNameField = Utils.findRequiredViewAsType(source, R.id.editProfile_lastName, "field '_lastNameField'", EditText.class);
    // The phone container, the phone number text and the phone icon all send clicks to
    // onClickProfilePhoneNumber and long presses to onLongClickProfilePhoneNumber, so every part
    // of the row behaves the same.
    view = Utils.findRequiredView(source, R.id.edit_profile_phone_container, "field '_editPhoneContainer', method 'onClickProfilePhoneNumber', and method 'onLongClickProfilePhoneNumber'");
    target._editPhoneContainer = Utils.castView(view, R.id.edit_profile_phone_container, "field '_editPhoneContainer'", LinearLayout.class);
    phoneContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickProfilePhoneNumber();
      }
    });
    // Long presses are not debounced; the handler's boolean return tells the view whether the
    // press was consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClickProfilePhoneNumber();
      }
    });
    view = Utils.findRequiredView(source, R.id.textProfile_phonenumber, "field '_textViewPhoneNumber', method 'onClickProfilePhoneNumber', and method 'onLongClickProfilePhoneNumber'");
    target._textViewPhoneNumber = Utils.castView(view, R.id.textProfile_phonenumber, "field '_textViewPhoneNumber'", TextView.class);
    phoneNumberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickProfilePhoneNumber();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClickProfilePhoneNumber();
      }
    });
    target._textViewPhoneNumberDisclaimer = Utils.findRequiredViewAsType(source, R.id.textViewPhoneNumberDisclaimer, "field '_textViewPhoneNumberDisclaimer'", TextView.class);
    view = Utils.findRequiredView(source, R.id.textViewVerifyNumber, "field '_textViewVerifyNumber' and method 'onClickVerifyNumber'");
    target._textViewVerifyNumber = Utils.castView(view, R.id.textViewVerifyNumber, "field '_textViewVerifyNumber'", TextView.class);
    verifyNumberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVerifyNumber();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_save_menu_item, "field '_textViewMenuItem' and method 'onClickSaveMenuItem'");
    target._textViewMenuItem = Utils.castView(view, R.id.toolbar_save_menu_item, "field '_textViewMenuItem'", TextView.class);
    saveMenuItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSaveMenuItem();
      }
    });
    target._progressBarPhoneEdit = Utils.findRequiredViewAsType(source, R.id.editProfilePhone_progressBar, "field '_progressBarPhoneEdit'", ProgressBar.class);
    target._imageViewCheckMark = Utils.findRequiredViewAsType(source, R.id.editProfilePhone_checkmark, "field '_imageViewCheckMark'", ImageView.class);
    // The back image has no field in the fragment; only its listener is bound, and the view is
    // kept so unbind can detach it.
    view = Utils.findRequiredView(source, R.id.toolbar_back_image, "method 'onClickBackButton'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBackButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.imagePhoneIcon, "method 'onClickProfilePhoneNumber' and method 'onLongClickProfilePhoneNumber'");
    phoneIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickProfilePhoneNumber();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClickProfilePhoneNumber();
      }
    });
  }

  @Override
  public void unbind() {
    EditProfileFragment target = this.target;
    // Checked before anything is cleared, so a second unbind throws instead of touching views that
    // were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, which is what makes any later unbind call fail the check above.
    this.target = null;

    // The fragment's view fields become null, so fragment code running after onDestroyView must
    // not use them.
    target._editPhotoContainer = null;
    target._imageViewProfilePhoto = null;
    target._imageViewPhotoAvatar = null;
    target._textViewProfilePhotoText = null;
    target._firstNameField = null;
    target._lastNameField = null;
    target._editPhoneContainer = null;
    target._textViewPhoneNumber = null;
    target._textViewPhoneNumberDisclaimer = null;
    target._textViewVerifyNumber = null;
    target._textViewMenuItem = null;
    target._progressBarPhoneEdit = null;
    target._imageViewCheckMark = null;

    // Each listener captures the fragment, so removing the listeners drops the views' references
    // to it before the kept view fields are cleared.
    photoContainerView.setOnClickListener(null);
    photoContainerView = null;
    phoneContainerView.setOnClickListener(null);
    phoneContainerView.setOnLongClickListener(null);
    phoneContainerView = null;
    phoneNumberView.setOnClickListener(null);
    phoneNumberView.setOnLongClickListener(null);
    phoneNumberView = null;
    verifyNumberView.setOnClickListener(null);
    verifyNumberView = null;
    saveMenuItemView.setOnClickListener(null);
    saveMenuItemView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    phoneIconView.setOnClickListener(null);
    phoneIconView.setOnLongClickListener(null);
    phoneIconView = null;
  }
}
