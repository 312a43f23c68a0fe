/*
 * Assigns the fragment's try-again button from the inflated view in the constructor and clears it
 * in unbind; a second unbind throws IllegalStateException.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ExpiredAuthorizationFragment_ViewBinding implements Unbinder {
  private ExpiredAuthorizationFragment target;

  public ExpiredAuthorizationFragment_ViewBinding(ExpiredAuthorizationFragment target,
      View source) {
    this.target = target;

    // Fails at once if the layout lacks tryAgainButton or that view isn't a Button.
    target._tryAgainButton = Utils.findRequiredViewAsType(source, R.id.tryAgainButton, "field '_tryAgainButton'", Button.class);
  }

  @Override
  public void unbind() {
    ExpiredAuthorizationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._tryAgainButton = null;
  }
}
