/*
 * Binds the nine views of a selectable contact row into a SelectableContactViewHolder by resource
 * id: the avatar parts, favorite badge, group-avatar container, row root, title, email line and
 * check mark. unbind nulls the same nine fields.
 */
package com.prividor.android.compose;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SelectableContactsAdapter$SelectableContactViewHolder_ViewBinding implements Unbinder {
  private SelectableContactsAdapter.SelectableContactViewHolder target;

  public SelectableContactsAdapter$SelectableContactViewHolder_ViewBinding(SelectableContactsAdapter.SelectableContactViewHolder target,
      View source) {
    this.target = target;

    // The contact-avatar and group-avatar containers are both bound so the holder can show one and
    // hide the other on every bind.
    target.contactAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_container, "field 'contactAvatarContainer'", RelativeLayout.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar, "field 'avatarView'", TextView.class);
    target.avatarImageView = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_image, "field 'avatarImageView'", ImageView.class);
    target.favoriteBadge = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_favorite_badge, "field 'favoriteBadge'", ImageView.class);
    target.groupAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_group_avatar_container, "field 'groupAvatarContainer'", RelativeLayout.class);
    // The row root is taken as a plain View because the holder only sets its background color.
    target.view = Utils.findRequiredView(source, R.id.list_item_composer_contact, "field 'view'");
    target.title = Utils.findRequiredViewAsType(source, R.id.composer_name_or_title, "field 'title'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.composer_email_or_participants, "field 'email'", TextView.class);
    // The check mark's visibility depends on the adapter's selection flag and on whether the
    // contact is in the selected list.
    target.checkmarkView = Utils.findRequiredViewAsType(source, R.id.composer_contact_selected_check_mark, "field 'checkmarkView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SelectableContactsAdapter.SelectableContactViewHolder target = this.target;
    // target is cleared on the first call, so calling unbind again throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactAvatarContainer = null;
    target.avatarView = null;
    target.avatarImageView = null;
    target.favoriteBadge = null;
    target.groupAvatarContainer = null;
    target.view = null;
    target.title = null;
    target.email = null;
    target.checkmarkView = null;
  }
}
