/*
 * Connects the views of the inflated email layout to the fragment's three fields and sends clicks
 * on the Next button to onClickNextButton through a debouncing listener. unbind reverses this, and
 * the binding can be unbound only once.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EnterEmailFragment_ViewBinding implements Unbinder {
  private EnterEmailFragment target;

  private View viewNextButton;

  public EnterEmailFragment_ViewBinding(final EnterEmailFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout has no such view. The text names the field and the
    // method for that error message.
    view = Utils.findRequiredView(source, R.id.signinNextButton, "field '_nextButton' and method 'onClickNextButton'");
    target._nextButton = Utils.castView(view, R.id.signinNextButton, "field '_nextButton'", Button.class);
    viewNextButton = view;
    // The debouncing listener stops repeated fast taps from submitting more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNextButton();
      }
    });
    target._emailField = Utils.findRequiredViewAsType(source, R.id.signinEmail, "field '_emailField'", EditText.class);
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.signinEmail_progressBar, "field '_progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    EnterEmailFragment target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._nextButton = null;
    target._emailField = null;
    target._progressBar = null;

    // Removing the listener stops the button from keeping a reference to the fragment through the
    // anonymous listener.
    viewNextButton.setOnClickListener(null);
    viewNextButton = null;
  }
}
