/*
 * Shows a thumb message row from a contact, with an avatar, a timestamp and a read receipt. bind
 * stores the message and fragment, then fills the status, the timestamp and the avatar. The avatar
 * is hidden when the fragment reports the sender as its own. A click on the row reports the
 * message to the fragment, and a click on the avatar image, wired by the generated binding, opens
 * a profile. Both handlers rely on bind having run.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;
import app.util.AvatarBinder;

public class ThumbViewHolder extends ConversationViewHolder implements View.OnClickListener {

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_avatar)
    TextView _textViewAvatarInitials;

    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    public ThumbViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(final MessageInfo message, boolean showTimestamp, final ConversationFragment fragment, boolean forwarded) {
        this.message = message;
        this.fragment = fragment;

        boolean selectedMessage = fragment.getSelectedMessageId() == message.getLocalId();
        bindStatus(_readReceipt, selectedMessage);

        // Show timestamp according the following criteria:
        // 1- When the caller explicitly requests it.
        // 2- When the message is selected.
        boolean visible = showTimestamp || selectedMessage;
        bindHtmlText(_textViewTimeStamp, visible, this.message);

        // The avatar views are filled from getContact before updateAvatarVisibility decides
        // whether they show.
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, getContact());

        updateAvatarVisibility();
    }

    /**
     * GONE removes both avatar views from the layout for the own sender, so they take no space.
     * Every other sender gets both views set VISIBLE.
     */
    private void updateAvatarVisibility() {
        boolean isOwn = fragment.isOwnSender(message.getContactId());
        _imageViewAvatar.setVisibility(isOwn ? View.GONE : View.VISIBLE);
        _textViewAvatarInitials.setVisibility(isOwn ? View.GONE : View.VISIBLE);
    }

    /**
     * ThumbViewHolder_ViewBinding attaches this handler to the avatar image through a debouncing
     * click listener.
     */
    @OnClick(R.id.message_avatar_image)
    void onAvatarClicked() {
        // The profile contact is looked up from the message through the fragment, not taken from
        // getContact.
        fragment.openProfile(fragment.getContactFor(message));
    }

    @Override
    public void onClick(View v) {
        fragment.onMessageClicked(message, v, getAdapterPosition());
    }

}
