/*
 * Looks up the six views of a member row by id, checks each one's type and assigns it to a field
 * of ActionPanelContactViewHolder. unbind clears those fields. No click listeners are attached
 * here, because the holder sets its own in bind, so unbind has no views to detach.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ActionPanelContactViewHolder_ViewBinding implements Unbinder {
  private ActionPanelContactViewHolder holder;

  public ActionPanelContactViewHolder_ViewBinding(ActionPanelContactViewHolder target, View source) {
    this.holder = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // without any one of these ids fails during construction.
    target._textAvatar = Utils.findRequiredViewAsType(source, R.id.action_panel_contact_avatar, "field '_textAvatar'", TextView.class);
    target._imageAvatar = Utils.findRequiredViewAsType(source, R.id.action_panel_contact_avatar_image, "field '_imageAvatar'", ImageView.class);
    target._avatarBadge = Utils.findRequiredViewAsType(source, R.id.action_panel_contact_avatar_favorite_badge, "field '_avatarBadge'", ImageView.class);
    target._contactName = Utils.findRequiredViewAsType(source, R.id.action_panel_contact_name, "field '_contactName'", TextView.class);
    target._contactEmail = Utils.findRequiredViewAsType(source, R.id.action_panel_contact_email, "field '_contactEmail'", TextView.class);
    target._removeMemberIcon = Utils.findRequiredViewAsType(source, R.id.remove_icon, "field '_removeMemberIcon'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    ActionPanelContactViewHolder target = holder;
    // A second unbind throws because the first one cleared holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    holder = null;

    target._textAvatar = null;
    target._imageAvatar = null;
    target._avatarBadge = null;
    target._contactName = null;
    target._contactEmail = null;
    target._removeMemberIcon = null;
  }
}
