/*
 * Shows an emoji message row with the sender's avatar, hiding the avatar when the next row groups
 * with this one. bind stores message and fragment, fills status, timestamp and avatar, applies the
 * avatar visibility, then sets the emoji body. Clicks on the avatar image open the sender's
 * profile; clicks elsewhere on the row go to the fragment with the clicked view and position.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;
import app.util.AvatarBinder;

public class EmojiViewHolder extends ConversationViewHolder implements View.OnClickListener {

    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;

    @BindView(R.id.message_body)
    TextView _textViewMessage;

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_avatar)
    TextView _textViewAvatarInitials;

    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    public EmojiViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
        view.setOnClickListener(this);
    }

    /**
     * Sets the image and the initials to GONE separately, so unlike the plain row the avatar's
     * space collapses when the row is grouped with the next one.
     */
    private void updateAvatarVisibility() {
        boolean hideAvatar = fragment.isGroupedWithNext(getAdapterPosition());
        _imageViewAvatar.setVisibility(hideAvatar ? View.GONE : View.VISIBLE);
        _textViewAvatarInitials.setVisibility(hideAvatar ? View.GONE : View.VISIBLE);
    }

    @Override
    public void bind(MessageInfo msg, boolean showExtraInfo, ConversationFragment fragment, boolean isLastItem) {
        this.message = msg;
        this.fragment = fragment;

        // True only when the fragment's selected message id equals this message's local id.
        boolean sentByCurrentUser = fragment.getSelectedMessageId() == message.getLocalId();

        bindStatus(_readReceipt, sentByCurrentUser);
        bindHtmlText(_textViewTimeStamp, sentByCurrentUser || showExtraInfo, message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(message));
        // Runs after bindAvatar, so in bind the grouping check makes the last change to both
        // avatar views' visibility.
        updateAvatarVisibility();

        _textViewMessage.setText(msg.getBody());
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// EVENTS
    /////////////////////////////////////////////////////////////////////////////////////////

    @OnClick(R.id.message_avatar_image)
    void onAvatarClicked() {
        fragment.openProfile(fragment.getSender(message));
    }

    @Override
    public void onClick(View v) {
        fragment.onMessageClicked(message, v, getAdapterPosition());
    }

}
