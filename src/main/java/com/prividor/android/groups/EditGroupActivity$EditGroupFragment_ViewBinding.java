/*
 * Connects the title field and the save button of the edit group layout to EditGroupFragment, and
 * nulls both on unbind. After unbind the fragment must not touch _title or _button.
 */
package com.prividor.android.groups;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EditGroupActivity$EditGroupFragment_ViewBinding implements Unbinder {
  private EditGroupActivity.EditGroupFragment target;

  public EditGroupActivity$EditGroupFragment_ViewBinding(EditGroupActivity.EditGroupFragment target, View source) {
    this.target = target;

    target._title = Utils.findRequiredViewAsType(source, R.id.edit_group_name, "field '_title'", EditText.class);
    target._button = Utils.findRequiredViewAsType(source, R.id.add_members_btn, "field '_button'", Button.class);
  }

  @Override
  public void unbind() {
    EditGroupActivity.EditGroupFragment target = this.target;
    // Unbinding twice throws IllegalStateException because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._button = null;
  }
}
