/*
 * Shows a call-status message and, in one case, turns it into a call-back link. bind stores the
 * message and fragment and sets the timestamp, then updateCallStatus picks one of two renderings.
 * An incoming message that is the last message, with a known contact, a phone number and an
 * attached activity, gets red text with an underlined call prompt, and a click on it starts a call
 * through the account's call router. Every other message gets plain gray body text.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.app.Activity;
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

public class PhoneCallStatusViewHolder extends ConversationViewHolder {

    @BindView(R.id.list_item_message_timestamp) TextView _textViewTimeStamp;
    @BindView(R.id.message_body) TextView _textViewMessageBody;

    public PhoneCallStatusViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    private void updateCallStatus() {
        final Contact contact = getContact();
        final String phoneNumber = message.getPhoneNumber();
        final Activity activity = fragment.getActivity();
        Context context = AccountManager.getInstance().getContext();
        if(!isOwnMessage(message) &&
                contact != null &&
                isLastMessage(message) &&
                phoneNumber != null &&
                activity != null) {
            _textViewMessageBody.setTextColor(ContextCompat.getColor(context, R.color.prividor_red));
            SpannableString content = new SpannableString(message.getBody() + " "
                    + context.getString(R.string.conversationFragment_call_button_text, contact.getFirstName()));
            // The underline starts one past the body length to skip the joining space. For a body
            // of "Missed call" (11 chars), the span runs from index 12 to the end, so only the
            // appended prompt is underlined.
            content.setSpan(new UnderlineSpan(), message.getBody().length() + 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            _textViewMessageBody.setText(content);
            _textViewMessageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountManager.getInstance().getCallRouter().startCallWithPermission(activity, fragment, contact, phoneNumber);
                }
            });
        } else {
            _textViewMessageBody.setTextColor(ContextCompat.getColor(context, R.color.prividor_mediumGray));
            _textViewMessageBody.setText(message.getBody());
            // The listener is cleared because this reused view may still hold the call listener
            // from an earlier bind.
            _textViewMessageBody.setOnClickListener(null);
        }
    }

    @Override
    public void bind(MessageInfo message, boolean isAdapterShowTimestamp, ConversationFragment fragment, boolean isAdapterShowReadReceipt) {
        this.message = message;
        this.fragment = fragment;
        bindHtmlText(_textViewTimeStamp, isAdapterShowTimestamp, message);
        updateCallStatus();
    }

}
