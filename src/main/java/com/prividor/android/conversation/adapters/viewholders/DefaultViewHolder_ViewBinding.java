/*
 * Connects a DefaultViewHolder to its layout. The constructor looks up each required view by id,
 * stores it in the holder's field and wires clicks on the avatar container to onAvatarClicked;
 * unbind reverses that. The parent binding is set up first and released last, so the
 * parent-message views stay bound for the whole lifetime of these. An instance can be unbound
 * once, and a second call throws.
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

public class DefaultViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
    /**
     * Kept until unbind so the holder's fields can be cleared; null marks this binding as already
     * released.
     */
    private DefaultViewHolder target;

    /**
     * Held apart from the holder's field so unbind can still detach the click listener after that
     * field is nulled.
     */
    private View avatarContainerView;

    public DefaultViewHolder_ViewBinding(final DefaultViewHolder target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is missing or the view is not of the given type; the quoted
        // text names the field in that error.
        target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
        target._textViewMessage = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessage'", TextView.class);
        target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
        target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.message_avatar_container, "field '_avatarContainer' and method 'onAvatarClicked'");
        target._avatarContainer = view;
        avatarContainerView = view;
        // A debouncing listener, so rapid repeated taps on the avatar do not call onAvatarClicked
        // several times.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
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
        DefaultViewHolder target = this.target;
        // A second call finds target null and throws instead of touching the holder again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target._relativeLayoutRoot = null;
        target._textViewMessage = null;
        target._textViewSender = null;
        target._textViewTimeStamp = null;
        target._avatarContainer = null;
        target._textViewAvatarInitials = null;
        target._imageViewAvatar = null;
        target._readReceipt = null;
        target._editedAt = null;
        target._messageBodyContainer = null;

        // Removing the listener drops the anonymous class's captured reference to the holder.
        avatarContainerView.setOnClickListener(null);
        avatarContainerView = null;

        // The parent binding is released after this class's own fields.
        super.unbind();
    }
}
