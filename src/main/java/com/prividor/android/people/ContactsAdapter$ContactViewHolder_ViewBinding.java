/*
 * Connects a contact row's view fields to their widgets in the row layout, and later disconnects
 * them. The constructor looks up each widget under `source` by resource id and stores it in the
 * matching field of the holder. `unbind` may be called only once; it sets every one of those
 * fields back to null.
 */
package com.prividor.android.people;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ContactsAdapter$ContactViewHolder_ViewBinding implements Unbinder {
  /**
   * Held only so that `unbind` can reach the holder; it becomes null once unbinding is done.
   */
  private ContactsAdapter.ContactViewHolder target;

  public ContactsAdapter$ContactViewHolder_ViewBinding(ContactsAdapter.ContactViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing under `source` or the view has a different type; the
    // quoted field name appears in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.people_contact_name, "field 'title'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.people_contact_email, "field 'email'", TextView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.people_contact_avatar, "field 'avatarView'", TextView.class);
    target.avatarImageView = Utils.findRequiredViewAsType(source, R.id.people_contact_avatar_image, "field 'avatarImageView'", ImageView.class);
    target.favoriteBadge = Utils.findRequiredViewAsType(source, R.id.people_contact_avatar_favorite_badge, "field 'favoriteBadge'", ImageView.class);
    target.presenceIcon = Utils.findRequiredViewAsType(source, R.id.people_contact_icon_presence, "field 'presenceIcon'", AppCompatImageView.class);
    target.statusEmojiIcon = Utils.findRequiredViewAsType(source, R.id.people_contact_status_emoji, "field 'statusEmojiIcon'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactsAdapter.ContactViewHolder target = this.target;
    // A second call to `unbind` fails here, because the first call already cleared `target`.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.email = null;
    target.avatarView = null;
    target.avatarImageView = null;
    target.favoriteBadge = null;
    target.presenceIcon = null;
    target.statusEmojiIcon = null;
  }
}
