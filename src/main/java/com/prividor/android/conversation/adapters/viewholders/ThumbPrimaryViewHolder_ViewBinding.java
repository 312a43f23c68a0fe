/*
 * Looks up the three view fields of a ThumbPrimaryViewHolder by id under the source view and
 * assigns them. unbind nulls them again so the holder no longer references those views, and it may
 * run only once.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ThumbPrimaryViewHolder_ViewBinding implements Unbinder {
  private ThumbPrimaryViewHolder target;

  public ThumbPrimaryViewHolder_ViewBinding(ThumbPrimaryViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or of another type, naming the field in the
    // message.
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._imageViewThumb = Utils.findRequiredViewAsType(source, R.id.message_body_thumb, "field '_imageViewThumb'", AppCompatImageView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
  }

  @Override
  public void unbind() {
    ThumbPrimaryViewHolder target = this.target;
    // Clearing target before the fields makes a second unbind fail with the exception above.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewTimeStamp = null;
    target._imageViewThumb = null;
    target._readReceipt = null;
  }
}
