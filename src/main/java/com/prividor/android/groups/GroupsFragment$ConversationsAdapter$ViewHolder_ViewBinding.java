/*
 * Copies the four views of one conversation row into the matching fields of a row holder, looking
 * each one up by its resource id, and unbind later sets those fields back to null.
 * ButterKnife.bind in the holder's constructor finds this class by its name.
 */
package com.prividor.android.groups;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GroupsFragment$ConversationsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupsFragment.ConversationsAdapter.ViewHolder target;

  public GroupsFragment$ConversationsAdapter$ViewHolder_ViewBinding(
      GroupsFragment.ConversationsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an IllegalStateException if the view is missing or has the wrong type,
    // and the quoted field name appears in that message.
    target._groupIcon = Utils.findRequiredViewAsType(source, R.id.group_icon, "field '_groupIcon'", ImageView.class);
    target._title = Utils.findRequiredViewAsType(source, R.id.conversation_title, "field '_title'", TextView.class);
    target._participants = Utils.findRequiredViewAsType(source, R.id.conversation_participants, "field '_participants'", TextView.class);
    target._overflowBtn = Utils.findRequiredViewAsType(source, R.id.groups_overflow_btn, "field '_overflowBtn'", ImageView.class);
  }

  @Override
  public void unbind() {
    GroupsFragment.ConversationsAdapter.ViewHolder target = this.target;
    // This second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._groupIcon = null;
    target._title = null;
    target._participants = null;
    target._overflowBtn = null;
  }
}
