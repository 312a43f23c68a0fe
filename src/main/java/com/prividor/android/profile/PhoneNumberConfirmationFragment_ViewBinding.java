/*
 * Connects the fragment's bound fields and click handlers to the views of its inflated layout. The
 * constructor looks up each id in the source view, assigns the view to the matching fragment
 * field, and for the three clickable views installs a click listener that forwards to the
 * fragment's handler method. It keeps those three views so that unbind can detach their listeners.
 * unbind then nulls every field and can succeed only once.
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

public class PhoneNumberConfirmationFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a second unbind call is detected.
   */
  private PhoneNumberConfirmationFragment target;

  /**
   * Kept only so unbind can remove its click listener, and likewise for the two view fields that
   * follow.
   */
  private View viewToolbarBackImage;

  private View viewTryAgainFooterLink;

  private View viewEnterCodeManuallyLink;

  public PhoneNumberConfirmationFragment_ViewBinding(final PhoneNumberConfirmationFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method in the error raised when the id is absent
    // from the layout.
    view = Utils.findRequiredView(source, R.id.toolbar_back_image, "field '_toolbarBackImage' and method 'onClickBackArrow'");
    target._toolbarBackImage = Utils.castView(view, R.id.toolbar_back_image, "field '_toolbarBackImage'", ImageView.class);
    viewToolbarBackImage = view;
    // A debouncing listener collapses rapid repeated taps, so onClickBackArrow runs once per
    // burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBackArrow();
      }
    });
    // Views without click handlers are found and cast in a single call.
    target._progressBarVerifyPhone = Utils.findRequiredViewAsType(source, R.id.progressBarVerifyPhone, "field '_progressBarVerifyPhone'", ProgressBar.class);
    target._largeCheckMark = Utils.findRequiredViewAsType(source, R.id.largecheckmark, "field '_largeCheckMark'", ImageView.class);
    target._phoneVerificationTryAgainFooter = Utils.findRequiredViewAsType(source, R.id.phoneVerificationTryAgainFooter, "field '_phoneVerificationTryAgainFooter'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tryAgainFooterLink, "field '_tryAgainFooterLink' and method 'onClickTryAgainFooterLink'");
    target._tryAgainFooterLink = Utils.castView(view, R.id.tryAgainFooterLink, "field '_tryAgainFooterLink'", TextView.class);
    viewTryAgainFooterLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTryAgainFooterLink();
      }
    });
    target._textViewVerifyPhone = Utils.findRequiredViewAsType(source, R.id.textViewVerifyPhone, "field '_textViewVerifyPhone'", TextView.class);
    target._codeModeContainer = Utils.findRequiredViewAsType(source, R.id.codeContainer, "field '_codeModeContainer'", RelativeLayout.class);
    target._editTextCodeField = Utils.findRequiredViewAsType(source, R.id.codeField, "field '_editTextCodeField'", EditText.class);
    target._progressBarCodeField = Utils.findRequiredViewAsType(source, R.id.codeField_progressBar, "field '_progressBarCodeField'", ProgressBar.class);
    target._codeFieldCheckMark = Utils.findRequiredViewAsType(source, R.id.codeField_checkmark, "field '_codeFieldCheckMark'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.enterCodeManuallyLink, "field '_enterCodeManuallyLink' and method 'onClickEnterCodeManuallyLink'");
    target._enterCodeManuallyLink = Utils.castView(view, R.id.enterCodeManuallyLink, "field '_enterCodeManuallyLink'", TextView.class);
    viewEnterCodeManuallyLink = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEnterCodeManuallyLink();
      }
    });
  }

  @Override
  public void unbind() {
    PhoneNumberConfirmationFragment target = this.target;
    // Runs before anything is cleared, so a repeat call throws and leaves no half-cleared state.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any fragment code that touches these fields, such as a late event callback, sees
    // null.
    target._toolbarBackImage = null;
    target._progressBarVerifyPhone = null;
    target._largeCheckMark = null;
    target._phoneVerificationTryAgainFooter = null;
    target._tryAgainFooterLink = null;
    target._textViewVerifyPhone = null;
    target._codeModeContainer = null;
    target._editTextCodeField = null;
    target._progressBarCodeField = null;
    target._codeFieldCheckMark = null;
    target._enterCodeManuallyLink = null;

    // Removing the listeners drops the anonymous classes that hold target, so the views no longer
    // keep the fragment reachable.
    viewToolbarBackImage.setOnClickListener(null);
    viewToolbarBackImage = null;
    viewTryAgainFooterLink.setOnClickListener(null);
    viewTryAgainFooterLink = null;
    viewEnterCodeManuallyLink.setOnClickListener(null);
    viewEnterCodeManuallyLink = null;
  }
}
