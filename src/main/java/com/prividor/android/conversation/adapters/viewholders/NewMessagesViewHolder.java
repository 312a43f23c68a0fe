/*
 * Fills a single-text conversation row with the message body. bind does not call the parent bind,
 * so it sets only the message, the fragment and the body text.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;

public class NewMessagesViewHolder extends ConversationViewHolder {
    @BindView(R.id.message_body) TextView _textViewMessageBody;

    public NewMessagesViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(MessageInfo message,
                     boolean isAdapterShowTimestamp,
                     ConversationFragment fragment,
                     boolean isAdapterShowReadReceipt) {
        this.message = message;
        this.fragment = fragment;
        // A null body leaves the TextView empty.
        _textViewMessageBody.setText(message.getBody());
    }
}
