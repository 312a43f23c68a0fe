/*
 * Assigns the four views of an EmojiPrimaryViewHolder by id and nulls them on unbind. No click
 * handler is wired here, because the holder sets its own listener on the row. unbind throws if
 * called a second time.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EmojiPrimaryViewHolder_ViewBinding implements Unbinder {
    private EmojiPrimaryViewHolder target;

    public EmojiPrimaryViewHolder_ViewBinding(EmojiPrimaryViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type; the quoted text
        // names the field in that error.
        target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
        target._textViewMessage = Utils.findRequiredViewAsType(source, R.id.message_body, "field '_textViewMessage'", TextView.class);
        target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
        target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    }

    @Override
    public void unbind() {
        EmojiPrimaryViewHolder target = this.target;
        if (target == null) {
            // A second unbind finds target null and throws instead of clearing again.
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target._relativeLayoutRoot = null;
        target._textViewMessage = null;
        target._textViewTimeStamp = null;
        target._readReceipt = null;
    }
}
