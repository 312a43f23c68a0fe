/*
 * Binds the icon, title and participants views of one group selection row to its ViewHolder by id.
 * The ViewHolder constructor discards the Unbinder it gets back.
 */
package com.prividor.android.groups;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GroupSelectionFragment$GroupAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupSelectionFragment.GroupAdapter.ViewHolder target;

  public GroupSelectionFragment$GroupAdapter$ViewHolder_ViewBinding(GroupSelectionFragment.GroupAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target._groupIcon = Utils.findRequiredViewAsType(source, R.id.group_icon, "field '_groupIcon'", ImageView.class);
    target._title = Utils.findRequiredViewAsType(source, R.id.conversation_title, "field '_title'", TextView.class);
    target._participants = Utils.findRequiredViewAsType(source, R.id.conversation_participants, "field '_participants'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupSelectionFragment.GroupAdapter.ViewHolder target = this.target;
    // Throws on a second unbind because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._groupIcon = null;
    target._title = null;
    target._participants = null;
  }
}
