/*
 * Binds and releases the nine view fields of a share-list row holder. The constructor looks up
 * each view in the inflated row by resource id and stores it on the holder. unbind later drops
 * those references and marks the binding as used up, so the two must be called in that order and
 * unbind only once.
 */
package com.prividor.android.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ShareActivity$ShareAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled here; it becomes null once unbind runs, which is how a second
   * unbind is detected.
   */
  private ShareActivity.ShareAdapter.ViewHolder target;

  public ShareActivity$ShareAdapter$ViewHolder_ViewBinding(ShareActivity.ShareAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup uses ButterKnife's required-view helper, which throws if the id is absent from
    // the row or the view is not of the given class; the quoted field name only labels that error.
    target.contactAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_container, "field 'contactAvatarContainer'", RelativeLayout.class);
    target.textViewAvatar = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar, "field 'textViewAvatar'", TextView.class);
    target.imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_image, "field 'imageViewAvatar'", ImageView.class);
    target.imageViewFavoriteBadge = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_favorite_badge, "field 'imageViewFavoriteBadge'", ImageView.class);
    target.groupAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_group_avatar_container, "field 'groupAvatarContainer'", RelativeLayout.class);
    target.imageViewGroupIcon = Utils.findRequiredViewAsType(source, R.id.conversation_group_icon, "field 'imageViewGroupIcon'", ImageView.class);
    target.textViewNameOrTitle = Utils.findRequiredViewAsType(source, R.id.composer_name_or_title, "field 'textViewNameOrTitle'", TextView.class);
    target.textViewEmailOrParticipants = Utils.findRequiredViewAsType(source, R.id.composer_email_or_participants, "field 'textViewEmailOrParticipants'", TextView.class);
    target.checkmarkView = Utils.findRequiredViewAsType(source, R.id.composer_contact_selected_check_mark, "field 'checkmarkView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ShareActivity.ShareAdapter.ViewHolder target = this.target;
    // The reference is read and cleared before the fields are nulled, so any later call fails here
    // rather than touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactAvatarContainer = null;
    target.textViewAvatar = null;
    target.imageViewAvatar = null;
    target.imageViewFavoriteBadge = null;
    target.groupAvatarContainer = null;
    target.imageViewGroupIcon = null;
    target.textViewNameOrTitle = null;
    target.textViewEmailOrParticipants = null;
    target.checkmarkView = null;
  }
}
