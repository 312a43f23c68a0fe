/*
 * Fills StatusViewHolder's two text fields from the item layout by required id. It implements
 * Unbinder directly because there is no parent binding to chain to. unbind nulls both fields and
 * throws IllegalStateException if it is called a second time.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class StatusViewHolder_ViewBinding implements Unbinder {
  private StatusViewHolder target;

  public StatusViewHolder_ViewBinding(StatusViewHolder target, View source) {
    this.target = target;

    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._textViewMessageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    StatusViewHolder target = this.target;
    // The guard works because target is nulled on the first unbind, so any repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewTimeStamp = null;
    target._textViewMessageBody = null;
  }
}
