/*
 * Shows a call status message in a conversation as a timestamp plus a body whose look depends on
 * the sender and the message's position. An own message, a missing contact or any message that is
 * not the last gets plain gray text. The last incoming message turns red, gets a call prompt with
 * the contact's first name appended and underlined, and becomes clickable. A click asks the
 * fragment for groupCallAnimation and calls request only if that returns true. bind must set
 * message and fragment before updateMessageBody reads them.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.MessageInfo;

public class VoipCallStatusViewHolder extends ConversationViewHolder {

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_body)
    TextView _textViewMessageBody;


    public VoipCallStatusViewHolder(final View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(MessageInfo message, boolean showTimestamp, ConversationFragment fragment, boolean forwarded) {
        this.message = message;
        this.fragment = fragment;

        // Unlike the thumb holders, visibility here follows only showTimestamp, and selection
        // plays no part.
        bindHtmlText(_textViewTimeStamp, showTimestamp, message);

        updateMessageBody();
    }

    private void updateMessageBody() {
        Contact firstContact = getContact();
        Context context = AccountManager.getInstance().getContext();
        // Holders are reused, so the listener is cleared first; otherwise a row that once showed
        // the last message would keep its call click.
        _textViewMessageBody.setOnClickListener(null);

        if( isOwnMessage(message) || firstContact == null ) {
            // normal message body display
            _textViewMessageBody.setTextColor(ContextCompat.getColor(context, R.color.prividor_mediumGray));
            _textViewMessageBody.setText(message.getBody());
        } else {
            // dynamic message body to lead into a call
            if (isLastMessage(message)) {

                _textViewMessageBody.setTextColor(ContextCompat.getColor(context, R.color.prividor_red));

                String buttonText = context.getString(R.string.conversationFragment_voip_call_button_text, firstContact.getFirstName());
                SpannableString buttonSpannable= new SpannableString(message.getBody() + " " + buttonText);
                // The underline starts one past the body to skip the joining space. For example,
                // the body "Missed call" has 11 characters, so the underline covers index 12 to
                // the end: only the prompt. EXCLUSIVE_EXCLUSIVE stops the span from growing when
                // text is inserted at its edges.
                buttonSpannable.setSpan(new UnderlineSpan(), message.getBody().length() + 1, buttonSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                _textViewMessageBody.setText(buttonSpannable);
                _textViewMessageBody.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // request runs only when groupCallAnimation returns true.
                        if( fragment.groupCallAnimation() ) {
                            fragment.request();
                        }
                    }
                });
            } else {
                // not the last message
                _textViewMessageBody.setTextColor(ContextCompat.getColor(context, R.color.prividor_mediumGray));
                _textViewMessageBody.setText(message.getBody());
            }
        }
    }
}
