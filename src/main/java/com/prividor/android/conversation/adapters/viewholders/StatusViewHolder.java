/*
 * Shows a status row in the conversation: a timestamp, plus either the message body or, for a
 * deleted message, a label built from its deletion time. Unlike the other holders, bind does not
 * call super.bind. It sets only the message and fragment fields before filling the two text views.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.core.AccountManager;
import app.model2.MessageInfo;
import app.util.TimeFormats;

public class StatusViewHolder extends ConversationViewHolder {

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;
    @BindView(R.id.message_body)
    TextView _textViewMessageBody;

    public StatusViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(MessageInfo message, boolean longPressed, ConversationFragment fragment, boolean isMyCardCopy) {
        // No super.bind call is made, so only these two inherited fields are set for a status row.
        this.message = message;
        this.fragment = fragment;

        bindTimeText(_textViewTimeStamp, longPressed, message);

        // The deleted label takes its context from AccountManager, not from the fragment.
        if (message.isDeleted()) {
            // The label comes from getDeletedAt through TimeFormats, and it replaces the body
            // entirely.
            _textViewMessageBody.setText(TimeFormats.formatDeletedLabel(AccountManager.getInstance().getContext(), this.message.getDeletedAt()));
        } else {
            _textViewMessageBody.setText(message.getBody());
        }
    }
}
