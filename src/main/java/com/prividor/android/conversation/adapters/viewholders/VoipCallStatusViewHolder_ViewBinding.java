/*
 * Assigns the timestamp and body text views of a VoipCallStatusViewHolder from the source view,
 * and nulls them on unbind. A missing or mistyped view makes the constructor throw, and a second
 * unbind throws too.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class VoipCallStatusViewHolder_ViewBinding implements Unbinder {
  private VoipCallStatusViewHolder target;

  public VoipCallStatusViewHolder_ViewBinding(VoipCallStatusViewHolder target, View source) {
    this.target = target;

    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._textViewMessageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    VoipCallStatusViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields marks this binding as spent for any later unbind.
    this.target = null;

    target._textViewTimeStamp = null;
    target._textViewMessageBody = null;
  }
}
