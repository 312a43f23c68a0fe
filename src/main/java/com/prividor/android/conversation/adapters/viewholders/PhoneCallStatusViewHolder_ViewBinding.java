/*
 * Wires a PhoneCallStatusViewHolder to its layout by looking up the required timestamp and body
 * TextViews and storing them in the holder's fields. A missing or mistyped view makes the
 * constructor throw. unbind nulls both fields and host, so a second call throws.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class PhoneCallStatusViewHolder_ViewBinding implements Unbinder {
  private PhoneCallStatusViewHolder host;

  public PhoneCallStatusViewHolder_ViewBinding(PhoneCallStatusViewHolder target, View source) {
    this.host = target;

    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._textViewMessageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    PhoneCallStatusViewHolder target = this.host;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.host = null;

    target._textViewTimeStamp = null;
    target._textViewMessageBody = null;
  }
}
