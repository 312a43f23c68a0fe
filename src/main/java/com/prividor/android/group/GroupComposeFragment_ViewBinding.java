/*
 * Attaches the three views of the group compose layout to GroupComposeFragment's fields by id and
 * clears them again on unbind. ButterKnife.bind in the fragment returns this object as its
 * Unbinder, and onDestroyView calls unbind.
 */
package com.prividor.android.group;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GroupComposeFragment_ViewBinding implements Unbinder {
  private GroupComposeFragment target;

  public GroupComposeFragment_ViewBinding(GroupComposeFragment target, View source) {
    this.target = target;

    target._groupName = Utils.findRequiredViewAsType(source, R.id.group_compose_name, "field '_groupName'", EditText.class);
    target._createButton = Utils.findRequiredViewAsType(source, R.id.add_members_btn, "field '_createButton'", Button.class);
    target._buttonSurrogate = Utils.findRequiredView(source, R.id.add_members_btn_surrogate, "field '_buttonSurrogate'");
  }

  @Override
  public void unbind() {
    GroupComposeFragment target = this.target;
    // A second unbind throws, since target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._groupName = null;
    target._createButton = null;
    target._buttonSurrogate = null;
  }
}
