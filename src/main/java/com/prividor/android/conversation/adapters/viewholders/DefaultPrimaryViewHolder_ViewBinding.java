/*
 * Assigns the six views DefaultPrimaryViewHolder needs after the parent binding runs, and fails if
 * any id is missing from the layout. unbind nulls those fields and then clears the parent
 * bindings. No listeners are attached here, so there is nothing to detach.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class DefaultPrimaryViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private DefaultPrimaryViewHolder target;

  public DefaultPrimaryViewHolder_ViewBinding(DefaultPrimaryViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
    target._textViewMessage = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessage'", TextView.class);
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    target._editedAt = Utils.findRequiredViewAsType(source, R.id.message_edited_at, "field '_editedAt'", TextView.class);
    target._messageBodyContainer = Utils.findRequiredViewAsType(source, R.id.message_body_container, "field '_messageBodyContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DefaultPrimaryViewHolder target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._relativeLayoutRoot = null;
    target._textViewMessage = null;
    target._textViewTimeStamp = null;
    target._readReceipt = null;
    target._editedAt = null;
    target._messageBodyContainer = null;

    super.unbind();
  }
}
