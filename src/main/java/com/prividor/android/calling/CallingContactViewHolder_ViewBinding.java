/*
 * Wires a CallingContactViewHolder to its row views in the ButterKnife binding form. The
 * constructor looks up each required view by id, casts it, and stores it in the holder's
 * package-private field. It also attaches a debouncing click listener on the row root that calls
 * onClickItem. unbind nulls the holder's view fields and detaches the click listener. It can run
 * only once, because it clears the target reference, and a second call throws
 * IllegalStateException.
 */
package com.prividor.android.calling;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class CallingContactViewHolder_ViewBinding implements Unbinder {
  private CallingContactViewHolder target;

  private View clickView;

  public CallingContactViewHolder_ViewBinding(final CallingContactViewHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the row has no view with this id. The description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.list_item_composer_contact, "field '_itemView' and method 'onClickItem'");
    target._itemView = Utils.castView(view, R.id.list_item_composer_contact, "field '_itemView'", LinearLayout.class);
    // The clicked view is kept so that unbind can remove its listener later.
    clickView = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been
    // processed, so rapid taps yield one onClickItem call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickItem();
      }
    });
    // Each remaining view is found and type-checked in one call, so a missing id or wrong view
    // class fails at construction rather than later in bindContact.
    target.contactAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_container, "field 'contactAvatarContainer'", RelativeLayout.class);
    target.textViewAvatar = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar, "field 'textViewAvatar'", TextView.class);
    target.imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_image, "field 'imageViewAvatar'", ImageView.class);
    target.imageViewFavoriteBadge = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_favorite_badge, "field 'imageViewFavoriteBadge'", ImageView.class);
    target.groupAvatarContainer = Utils.findRequiredViewAsType(source, R.id.composer_group_avatar_container, "field 'groupAvatarContainer'", RelativeLayout.class);
    target.textViewNameOrTitle = Utils.findRequiredViewAsType(source, R.id.composer_name_or_title, "field 'textViewNameOrTitle'", TextView.class);
    target.textViewEmailOrParticipants = Utils.findRequiredViewAsType(source, R.id.composer_email_or_participants, "field 'textViewEmailOrParticipants'", TextView.class);
    target.checkmarkView = Utils.findRequiredViewAsType(source, R.id.composer_contact_selected_check_mark, "field 'checkmarkView'", ImageView.class);
  }

  @Override
  public void unbind() {
    CallingContactViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeated unbind hit the exception above instead of
    // running twice.
    this.target = null;

    target._itemView = null;
    target.contactAvatarContainer = null;
    target.textViewAvatar = null;
    target.imageViewAvatar = null;
    target.imageViewFavoriteBadge = null;
    target.groupAvatarContainer = null;
    target.textViewNameOrTitle = null;
    target.textViewEmailOrParticipants = null;
    target.checkmarkView = null;

    // Removing the listener stops a later click on the row from calling into the released holder.
    clickView.setOnClickListener(null);
    clickView = null;
  }
}
