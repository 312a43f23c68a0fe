/*
 * Connects an EmojiViewHolder to its layout. Six views are looked up by id, and the avatar image,
 * not a container, receives the debounced click that calls onAvatarClicked. unbind nulls the
 * fields and detaches that listener, and throws if called twice.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EmojiViewHolder_ViewBinding implements Unbinder {
    private EmojiViewHolder target;

    private View avatarImageView;

    public EmojiViewHolder_ViewBinding(final EmojiViewHolder target, View source) {
        this.target = target;

        target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
        target._textViewMessage = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessage'", TextView.class);
        target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
        target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
        // Found as a plain View first so the same object can take the listener; castView then
        // checks that it is an ImageView.
        View view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
        target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
        // Kept so unbind can remove the listener after the holder's field is nulled.
        avatarImageView = view;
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
        EmojiViewHolder target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target._relativeLayoutRoot = null;
        target._textViewMessage = null;
        target._textViewTimeStamp = null;
        target._textViewAvatarInitials = null;
        target._imageViewAvatar = null;
        target._readReceipt = null;

        // Removing the listener drops its captured reference to the holder.
        avatarImageView.setOnClickListener(null);
        avatarImageView = null;
    }
}
