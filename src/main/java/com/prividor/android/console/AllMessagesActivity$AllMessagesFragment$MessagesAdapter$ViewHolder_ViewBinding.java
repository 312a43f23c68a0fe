/*
 * Wires the three text views of a message row into their holder by id, and clears them again on
 * unbind. Butter Knife's required lookup throws if a view is missing or has the wrong type.
 */
package com.prividor.android.console;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public final class AllMessagesActivity$AllMessagesFragment$MessagesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AllMessagesActivity.AllMessagesFragment.MessagesAdapter.ViewHolder target;

  public AllMessagesActivity$AllMessagesFragment$MessagesAdapter$ViewHolder_ViewBinding(AllMessagesActivity.AllMessagesFragment.MessagesAdapter.ViewHolder target, View source) {
    this.target = target;

    target._messageSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_messageSender'", TextView.class);
    target._messageTimestamp = Utils.findRequiredViewAsType(source, R.id.message_timestamp, "field '_messageTimestamp'", TextView.class);
    target._messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_messageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    AllMessagesActivity.AllMessagesFragment.MessagesAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null drops the holder's references to the row's views.
    target._messageSender = null;
    target._messageTimestamp = null;
    target._messageBody = null;
  }
}
