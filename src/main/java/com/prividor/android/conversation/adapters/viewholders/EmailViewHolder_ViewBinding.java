/*
 * Connects an EmailViewHolder to its layout. The constructor sets up the parent binding, looks up
 * each required view by id into the holder's fields, and wires debounced clicks on the avatar
 * container to onAvatarClicked. unbind nulls those fields, detaches the listener and then releases
 * the parent binding. It throws if called twice.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class EmailViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
    /**
     * Kept until unbind; null marks the binding as already released.
     */
    private EmailViewHolder target;

    /**
     * Held apart so the click listener can be removed after the holder's field is nulled.
     */
    private View avatarContainerView;

    public EmailViewHolder_ViewBinding(final EmailViewHolder target, View source) {
        super(target, source);

        this.target = target;

        target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
        target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
        target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
        // Fetched as a plain View because the field is typed View and the same object also takes
        // the click listener.
        View view = Utils.findRequiredView(source, R.id.message_avatar_container, "field '_avatarContainer' and method 'onAvatarClicked'");
        target._avatarContainer = view;
        avatarContainerView = view;
        // Debounced, so rapid repeated taps do not call onAvatarClicked several times.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAvatarClicked();
            }
        });
        target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
        target._imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
        target._fromLabel = Utils.findRequiredViewAsType(source, R.id.message_from, "field '_fromLabel'", TextView.class);
        target._subjectLabel = Utils.findRequiredViewAsType(source, R.id.message_subject, "field '_subjectLabel'", TextView.class);
        // The message_body view serves as the preview label in this row.
        target._textPreviewLabel = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textPreviewLabel'", TextView.class);
        target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    }

    @Override
    public void unbind() {
        EmailViewHolder target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target._relativeLayoutRoot = null;
        target._textViewSender = null;
        target._textViewTimeStamp = null;
        target._avatarContainer = null;
        target._textViewAvatarInitials = null;
        target._imageViewAvatar = null;
        target._fromLabel = null;
        target._subjectLabel = null;
        target._textPreviewLabel = null;
        target._readReceipt = null;

        // Removing the listener drops its captured reference to the holder.
        avatarContainerView.setOnClickListener(null);
        avatarContainerView = null;

        // The parent binding is released after this class's own fields.
        super.unbind();
    }
}
