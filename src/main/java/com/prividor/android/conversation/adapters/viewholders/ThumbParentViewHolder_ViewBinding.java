/*
 * Connects ThumbParentViewHolder's fields to the item layout by required id, calling the parent
 * binding first, and sends avatar-container clicks to onAvatarClicked. unbind clears the fields,
 * detaches that listener and then clears the parent binding. A second unbind call throws
 * IllegalStateException.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class ThumbParentViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private ThumbParentViewHolder target;

  /**
   * Holds the avatar container so that unbind can remove its click listener.
   */
  private View avatarClickView;

  public ThumbParentViewHolder_ViewBinding(final ThumbParentViewHolder target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
    target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    // The container view fills the _avatarContainer field and also serves as the click target, so
    // no cast is needed.
    view = Utils.findRequiredView(source, R.id.message_avatar_container, "field '_avatarContainer' and method 'onAvatarClicked'");
    target._avatarContainer = view;
    avatarClickView = view;
    // The debouncing listener drops rapid repeat clicks before calling onAvatarClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAvatarClicked();
      }
    });
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    target._imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    target._editedAt = Utils.findRequiredViewAsType(source, R.id.message_edited_at, "field '_editedAt'", TextView.class);
    target._messageBodyContainer = Utils.findRequiredViewAsType(source, R.id.message_body_container, "field '_messageBodyContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ThumbParentViewHolder target = this.target;
    // Fails on a repeat call, since the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._relativeLayoutRoot = null;
    target._textViewSender = null;
    target._textViewTimeStamp = null;
    target._avatarContainer = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._readReceipt = null;
    target._editedAt = null;
    target._messageBodyContainer = null;

    // Detached so the container view no longer refers to the unbound holder.
    avatarClickView.setOnClickListener(null);
    avatarClickView = null;

    // The parent binding is cleared after this class's own fields.
    super.unbind();
  }
}
