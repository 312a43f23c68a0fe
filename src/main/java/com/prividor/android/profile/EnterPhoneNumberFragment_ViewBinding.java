/*
 * Binds the phone-number fragment to its inflated layout. Seven views are required, and a missing
 * one makes the constructor throw. It fills the fragment's fields with them. Three of those views,
 * the verify button, the toolbar close image and the country-code text, also get click listeners.
 * Those listeners call the fragment's matching @OnClick methods. The fragment keeps the returned
 * Unbinder and calls unbind from onDestroyView, which nulls every field and detaches the three
 * listeners.
 */
package com.prividor.android.profile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EnterPhoneNumberFragment_ViewBinding implements Unbinder {
  private EnterPhoneNumberFragment target;

  private View viewVerifyButton;

  private View viewToolbarClose;

  private View viewCountryCode;

  public EnterPhoneNumberFragment_ViewBinding(final EnterPhoneNumberFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType finds and casts in one step; it is used for views that only need a
    // field and no click handler.
    target._editTextPhoneNumber = Utils.findRequiredViewAsType(source, R.id.editPhoneNumber, "field '_editTextPhoneNumber'", EditText.class);
    // The clickable views are also kept in this binding's own fields, so that unbind can still
    // reach them after clearing the fragment's fields.
    view = Utils.findRequiredView(source, R.id.verifyButton, "field '_buttonVerify' and method 'onClickVerifyButton'");
    target._buttonVerify = Utils.castView(view, R.id.verifyButton, "field '_buttonVerify'", Button.class);
    viewVerifyButton = view;
    // The debouncing listener ignores a rapid second tap, so verify does not submit the number
    // twice in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVerifyButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_close_image, "field '_toolbarCloseImage' and method 'onClickToolbarClose'");
    target._toolbarCloseImage = Utils.castView(view, R.id.toolbar_close_image, "field '_toolbarCloseImage'", ImageView.class);
    viewToolbarClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToolbarClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.editCountryCode, "field '_textViewEditCountryCode' and method 'onClickEditCountryCode'");
    target._textViewEditCountryCode = Utils.castView(view, R.id.editCountryCode, "field '_textViewEditCountryCode'", TextView.class);
    viewCountryCode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditCountryCode();
      }
    });
    // The progress bar, title and description are fields only; the fragment shows and hides the
    // bar and sets the two texts itself.
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.editPhoneNumber_progressBar, "field '_progressBar'", ProgressBar.class);
    target._textViewPageTitle = Utils.findRequiredViewAsType(source, R.id.pageTitle, "field '_textViewPageTitle'", TextView.class);
    target._textViewPageDescription = Utils.findRequiredViewAsType(source, R.id.pageDescription, "field '_textViewPageDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    EnterPhoneNumberFragment target = this.target;
    // The binding is single-use: a second unbind throws instead of failing silently on
    // already-null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point every bound field is null. Fragment methods that read them, such as
    // isNumberValid or onSaveInstanceState, must run only between bind and unbind.
    target._editTextPhoneNumber = null;
    target._buttonVerify = null;
    target._toolbarCloseImage = null;
    target._textViewEditCountryCode = null;
    target._progressBar = null;
    target._textViewPageTitle = null;
    target._textViewPageDescription = null;

    // Removing each listener drops the listener's reference to the fragment from views that may
    // outlive it.
    viewVerifyButton.setOnClickListener(null);
    viewVerifyButton = null;
    viewToolbarClose.setOnClickListener(null);
    viewToolbarClose = null;
    viewCountryCode.setOnClickListener(null);
    viewCountryCode = null;
  }
}
