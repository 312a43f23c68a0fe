/*
 * Shows a single notice row for expired messages. The fragment builds the text from the count in
 * the inherited receipt state, and it is shown as formatted HTML.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;

public class ExpiredMessagesViewHolder extends ConversationViewHolder {

    @BindView(R.id.message_body)
    TextView _textViewMessageBody;

    public ExpiredMessagesViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(MessageInfo msg, boolean showExtraInfo, ConversationFragment fragment, boolean isLastItem) {
        this.message = msg;
        this.fragment = fragment;
        // The text is rebuilt on every bind, so a changed count shows when the row is rebound.
        String htmlString = fragment.getExpiredMessagesText(getReceiptState().getCount());
        _textViewMessageBody.setText(this.fragment.formatHtml(htmlString));
    }
}
