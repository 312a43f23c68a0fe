/*
 * Wires a NewMessagesViewHolder to its layout by looking up the required message_body TextView and
 * storing it in the holder. unbind clears that field and host, so a second unbind throws.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class NewMessagesViewHolder_ViewBinding implements Unbinder {
  private NewMessagesViewHolder host;

  public NewMessagesViewHolder_ViewBinding(NewMessagesViewHolder target, View source) {
    this.host = target;

    target._textViewMessageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    NewMessagesViewHolder target = this.host;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.host = null;

    target._textViewMessageBody = null;
  }
}
