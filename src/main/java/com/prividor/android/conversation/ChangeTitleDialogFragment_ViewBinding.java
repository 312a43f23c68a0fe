/*
 * Connects ChangeTitleDialogFragment's EditText field to the inflated dialog view, failing if the
 * view is missing or not an EditText, and clears the field again on unbind.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ChangeTitleDialogFragment_ViewBinding implements Unbinder {
  private ChangeTitleDialogFragment target;

  public ChangeTitleDialogFragment_ViewBinding(ChangeTitleDialogFragment target, View source) {
    this.target = target;

    target.conversationMenuName = Utils.findRequiredViewAsType(source, R.id.conversationMenuNameThisGroupText, "field 'conversationMenuName'", EditText.class);
  }

  @Override
  public void unbind() {
    ChangeTitleDialogFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.conversationMenuName = null;
  }
}
