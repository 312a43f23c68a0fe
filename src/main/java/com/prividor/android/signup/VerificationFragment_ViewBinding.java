/*
 * Connects VerificationFragment's six view fields to views found in a layout, checking that each
 * required view exists with the expected type. It also attaches a debounced click listener on the
 * try-again view that calls onClickVerificationTryAgain. unbind nulls the fields and detaches that
 * listener. It may run only once.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class VerificationFragment_ViewBinding implements Unbinder {
  private VerificationFragment target;

  /**
   * Kept so that unbind can detach the click listener from the same view.
   */
  private View view2131297649;

  public VerificationFragment_ViewBinding(final VerificationFragment target, View source) {
    this.target = target;

    View view;
    // Fails if the view is missing or has the wrong type, naming the field in the message.
    target._codeField = Utils.findRequiredViewAsType(source, R.id.codeField, "field '_codeField'", EditText.class);
    target._emailVerificationFooter = Utils.findRequiredViewAsType(source, R.id.emailVerificationFooter, "field '_emailVerificationFooter'", TextView.class);
    target._emailVerificationFooterEmail = Utils.findRequiredViewAsType(source, R.id.emailVerificationFooterEmail, "field '_emailVerificationFooterEmail'", TextView.class);
    view = Utils.findRequiredView(source, R.id.verificationTryAgainContainer, "field '_tryAgainContainer' and method 'onClickVerificationTryAgain'");
    target._tryAgainContainer = view;
    view2131297649 = view;
    // The debouncing listener drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickVerificationTryAgain();
      }
    });
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.codeField_progressBar, "field '_progressBar'", ProgressBar.class);
    target._codeFieldCheckMark = Utils.findRequiredViewAsType(source, R.id.codeField_checkmark, "field '_codeFieldCheckMark'", ImageView.class);
  }

  @Override
  public void unbind() {
    VerificationFragment target = this.target;
    // Clearing target first makes any second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._codeField = null;
    target._emailVerificationFooter = null;
    target._emailVerificationFooterEmail = null;
    target._tryAgainContainer = null;
    target._progressBar = null;
    target._codeFieldCheckMark = null;

    view2131297649.setOnClickListener(null);
    view2131297649 = null;
  }
}
