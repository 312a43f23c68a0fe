/*
 * Wires a ThumbPrimaryParentViewHolder's view fields to views found by id under the source view,
 * on top of the fields the parent binding sets, and clears them again in unbind. The constructor
 * looks up each required view and assigns it to the holder. unbind may run only once per binding;
 * it nulls this class's fields and then lets the parent clear its own.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class ThumbPrimaryParentViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private ThumbPrimaryParentViewHolder target;

  public ThumbPrimaryParentViewHolder_ViewBinding(ThumbPrimaryParentViewHolder target, View source) {
    // The parent binding runs first, so its fields are set before the thumb-specific ones below.
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is absent under source or the view is not of the
    // given class, and the quoted text names the field in that error.
    target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
    target._imageViewThumb = Utils.findRequiredViewAsType(source, R.id.message_body_thumb, "field '_imageViewThumb'", AppCompatImageView.class);
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    target._editedAt = Utils.findRequiredViewAsType(source, R.id.message_edited_at, "field '_editedAt'", TextView.class);
    target._messageBodyContainer = Utils.findRequiredViewAsType(source, R.id.message_body_container, "field '_messageBodyContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ThumbPrimaryParentViewHolder target = this.target;
    // The first unbind sets target to null, so any later call fails here instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._relativeLayoutRoot = null;
    target._imageViewThumb = null;
    target._textViewTimeStamp = null;
    target._readReceipt = null;
    target._editedAt = null;
    target._messageBodyContainer = null;

    // The subclass fields are cleared first and the parent's last, the reverse of the
    // constructor's order.
    super.unbind();
  }
}
