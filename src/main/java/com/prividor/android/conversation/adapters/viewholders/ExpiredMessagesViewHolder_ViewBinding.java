/*
 * Connects an ExpiredMessagesViewHolder to the message body TextView in its item view, and drops
 * that reference again on unbind.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ExpiredMessagesViewHolder_ViewBinding implements Unbinder {
  private ExpiredMessagesViewHolder target;

  public ExpiredMessagesViewHolder_ViewBinding(ExpiredMessagesViewHolder target, View source) {
    this.target = target;

    target._textViewMessageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    ExpiredMessagesViewHolder target = this.target;
    // A second unbind finds target already nulled and fails at once instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewMessageBody = null;
  }
}
