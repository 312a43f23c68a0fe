/*
 * Shows an emoji-only message row with no avatar or sender name. The emoji is dimmed by delivery
 * state, and clicks anywhere on the row go to the fragment. bind stores message and fragment
 * before calling bindStatus, because the override reads message to set the alpha.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;

public class EmojiPrimaryViewHolder extends ConversationViewHolder implements View.OnClickListener {

    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;

    @BindView(R.id.message_body)
    TextView _textViewMessage;

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    public EmojiPrimaryViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
        // The whole row is the click target.
        view.setOnClickListener(this);
    }

    @Override
    public void bind(MessageInfo msg, boolean showExtraInfo, ConversationFragment fragment, boolean isLastItem) {
        this.message = msg;
        this.fragment = fragment;

        // True only when the fragment's selected message id equals this message's local id.
        boolean sentByCurrentUser = fragment.getSelectedMessageId() == message.getLocalId();

        bindStatus(_readReceipt, sentByCurrentUser);
        bindHtmlText(_textViewTimeStamp, sentByCurrentUser || showExtraInfo, message);

        _textViewMessage.setText(msg.getBody());
    }

    @Override
    public void onClick(View v) {
        fragment.onMessageClicked(message, v, getAdapterPosition());
    }

    /**
     * Adds dimming to status binding: full opacity only when the message is not delivered, pending
     * or failed, and 0.5 otherwise. It reads message and _textViewMessage, so both must be set
     * before it runs.
     */
    @Override
    protected void bindStatus(TextView dateTextView, boolean sentByCurrentUser) {
        super.bindStatus(dateTextView, sentByCurrentUser);
        float msgBodyAlpha = !message.isDelivered() && !message.isPending() && !message.isFailed() ? 1.0f : 0.5f;
        _textViewMessage.setAlpha(msgBodyAlpha);
    }

}
