/*
 * Connects the eight views of the profile layout to the fragment's fields and attaches five
 * debouncing click listeners. The four photo views, which are the container, placeholder, avatar
 * and add-photo text, all call showProfilePhotoDialog, and the Next button calls
 * onClickNextButton. unbind sets every field to null and removes every listener, and a second
 * unbind throws.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EnterProfileInfoFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a repeated unbind is detected.
   */
  private EnterProfileInfoFragment target;

  /**
   * The five view references exist only so that unbind can remove their click listeners. Views
   * without a click handler are not kept here.
   */
  private View viewProfileImageContainer;

  private View viewProfileImagePlaceholder;

  private View viewProfileImageAvatar;

  private View viewAddPhotoText;

  private View viewNextButton;

  public EnterProfileInfoFragment_ViewBinding(final EnterProfileInfoFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id. The text names both the field and the
    // click method for that error.
    view = Utils.findRequiredView(source, R.id.edit_profile_profile_photo_container, "field '_profileImageContainer' and method 'showProfilePhotoDialog'");
    target._profileImageContainer = Utils.castView(view, R.id.edit_profile_profile_photo_container, "field '_profileImageContainer'", RelativeLayout.class);
    viewProfileImageContainer = view;
    // Debouncing keeps rapid taps from opening the photo dialog more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showProfilePhotoDialog();
      }
    });
    // The placeholder, the avatar and the text below all get the same handler, so a tap on any
    // part of the photo area opens the dialog.
    view = Utils.findRequiredView(source, R.id.edit_profile_profile_photo_image, "field '_profileImagePlaceholder' and method 'showProfilePhotoDialog'");
    target._profileImagePlaceholder = Utils.castView(view, R.id.edit_profile_profile_photo_image, "field '_profileImagePlaceholder'", ImageView.class);
    viewProfileImagePlaceholder = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showProfilePhotoDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_profile_profile_photo_avatar, "field '_profileImageAvatar' and method 'showProfilePhotoDialog'");
    target._profileImageAvatar = Utils.castView(view, R.id.edit_profile_profile_photo_avatar, "field '_profileImageAvatar'", ImageView.class);
    viewProfileImageAvatar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showProfilePhotoDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_profile_profile_photo_text, "field '_addPhotoTextView' and method 'showProfilePhotoDialog'");
    target._addPhotoTextView = Utils.castView(view, R.id.edit_profile_profile_photo_text, "field '_addPhotoTextView'", TextView.class);
    viewAddPhotoText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showProfilePhotoDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.signinNextButton, "field '_nextButton' and method 'onClickNextButton'");
    target._nextButton = Utils.castView(view, R.id.signinNextButton, "field '_nextButton'", Button.class);
    viewNextButton = view;
    // Clicks on the button go through the same onClickNextButton that the last name field's
    // keyboard Next action calls.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNextButton();
      }
    });
    // These three views have no click handler, so they are only looked up, type-checked and
    // assigned.
    target._firstNameField = Utils.findRequiredViewAsType(source, R.id.signinFirstName, "field '_firstNameField'", EditText.class);
    target._lastNameField = Utils.findRequiredViewAsType(source, R.id.signinLastName, "field '_lastNameField'", EditText.class);
    target._nextButtonProgress = Utils.findRequiredViewAsType(source, R.id.signInNextProgress, "field '_nextButtonProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    EnterProfileInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before anything else, so a repeat call fails at the check above and
    // does not touch the views a second time.
    this.target = null;

    // Every bound field is set to null, so the fragment must not use these views after
    // onDestroyView.
    target._profileImageContainer = null;
    target._profileImagePlaceholder = null;
    target._profileImageAvatar = null;
    target._addPhotoTextView = null;
    target._nextButton = null;
    target._firstNameField = null;
    target._lastNameField = null;
    target._nextButtonProgress = null;

    // Each listener is removed before its reference is dropped, so no view keeps the fragment
    // alive through an anonymous listener.
    viewProfileImageContainer.setOnClickListener(null);
    viewProfileImageContainer = null;
    viewProfileImagePlaceholder.setOnClickListener(null);
    viewProfileImagePlaceholder = null;
    viewProfileImageAvatar.setOnClickListener(null);
    viewProfileImageAvatar = null;
    viewAddPhotoText.setOnClickListener(null);
    viewAddPhotoText = null;
    viewNextButton.setOnClickListener(null);
    viewNextButton = null;
  }
}
