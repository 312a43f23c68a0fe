/*
 * Binds the four view fields of a ThumbViewHolder and attaches a click listener to the avatar
 * image that calls onAvatarClicked. The avatar view is kept in its own field so that unbind can
 * detach that listener. unbind nulls the holder's fields, removes the listener and may run only
 * once.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ThumbViewHolder_ViewBinding implements Unbinder {
  private ThumbViewHolder target;

  private View avatarView;

  public ThumbViewHolder_ViewBinding(final ThumbViewHolder target, View source) {
    this.target = target;

    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    View view;
    // The avatar is fetched as a plain View first so the same reference can be cast into the field
    // and also given the listener.
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarView = view;
    // DebouncingOnClickListener collapses rapid repeat clicks, so onAvatarClicked is not fired
    // several times in a burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClicked();
      }
    });
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
  }

  @Override
  public void unbind() {
    ThumbViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewTimeStamp = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._readReceipt = null;

    // Removing the listener drops its reference to the holder, so the view stops calling
    // onAvatarClicked after unbind.
    avatarView.setOnClickListener(null);
    avatarView = null;
  }
}
