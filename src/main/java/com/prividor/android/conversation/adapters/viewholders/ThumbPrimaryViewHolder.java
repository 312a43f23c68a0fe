/*
 * Shows a thumb image message row in a conversation list, with a timestamp and a read receipt. The
 * constructor binds the annotated fields and makes the whole row clickable. bind stores the
 * message and fragment, which onClick and bindStatus read later, so bind must run before either.
 * The thumb drawable and its opacity follow the message's state.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;

public class ThumbPrimaryViewHolder extends ConversationViewHolder implements View.OnClickListener {

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_body_thumb)
    AppCompatImageView _imageViewThumb;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    public ThumbPrimaryViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(MessageInfo message, boolean showTimestamp, ConversationFragment fragment, boolean forwarded) {
        this.message = message;
        this.fragment = fragment;

        // A row counts as selected when its local id equals the fragment's selected message id.
        boolean selectedMessage = fragment.getSelectedMessageId() == message.getLocalId();
        bindStatus(_readReceipt, selectedMessage);

        // Show timestamp according the following criteria:
        // 1- When the caller explicitly requests it.
        // 2- When the message is selected.
        boolean visible = showTimestamp || selectedMessage;
        bindHtmlText(_textViewTimeStamp, visible, this.message);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition gives the row's current position in the adapter, not the one it had
        // when bind ran.
        fragment.onMessageClicked(message, v, getAdapterPosition());
    }

    @Override
    protected void bindStatus(TextView readReceipt, boolean selectedMessage) {
        // The parent fills the receipt text first, then the thumb image is set; message must
        // already hold the value stored by bind.
        super.bindStatus(readReceipt, selectedMessage);
        if(message.isDelivered()) {
            _imageViewThumb.setImageResource(R.drawable.your_thumb_failed);
            _imageViewThumb.setAlpha(0.5f);
        } else {
            _imageViewThumb.setImageResource(R.drawable.your_thumb);
            // In this branch, pending or failed messages are dimmed to 0.5 alpha and any other
            // state is drawn at full opacity.
            _imageViewThumb.setAlpha((message.isPending() || message.isFailed()) ? 0.5f : 1.0f);
        }
    }

}
