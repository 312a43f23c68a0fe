/*
 * Adds the container, timestamp and read receipt views of the user's own audio row on top of the
 * shared audio binding. The parent binds its fields first, then this class binds its three. unbind
 * clears these three and then hands off to the parent, which clears the rest.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.prividor.android.R;

public class AudioPrimaryViewHolder_ViewBinding extends AbstractAudioViewHolder_ViewBinding {
  private AudioPrimaryViewHolder target;

  public AudioPrimaryViewHolder_ViewBinding(AudioPrimaryViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target._audioContainer = Utils.findRequiredView(source, R.id.message_audio_container, "field '_audioContainer'");
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioPrimaryViewHolder target = this.target;
    // A repeated unbind throws, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._audioContainer = null;
    target._textViewTimeStamp = null;
    target._readReceipt = null;

    super.unbind();
  }
}
