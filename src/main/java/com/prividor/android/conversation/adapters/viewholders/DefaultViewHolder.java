/*
 * Renders a plain message row in the conversation list and sends its taps to the owning fragment.
 * bind stores the message and fragment, then fills status, sender, timestamp, edit time, avatar
 * and body. It then styles the row from the fragment's answers about whether the neighbouring rows
 * group with this one, which set the margin, avatar and name visibility, and bubble background.
 * Avatar clicks open the sender's profile. A single tap goes first to the inherited parent-message
 * view, and reaches the fragment only if that view does not consume it.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;
import app.util.AvatarBinder;
import app.util.DisplayUtils;

public class DefaultViewHolder extends ParentMessageViewHolder {

    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;

    @BindView(R.id.message_body)
    TextView _textViewMessage;

    @BindView(R.id.message_sender)
    TextView _textViewSender;

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_avatar_container)
    View _avatarContainer;

    @BindView(R.id.message_avatar)
    TextView _textViewAvatarInitials;

    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    @BindView(R.id.message_edited_at)
    TextView _editedAt;

    @BindView(R.id.message_body_container)
    LinearLayout _messageBodyContainer;

    public DefaultViewHolder(View itemView) {
        super(itemView);
        // Assigns every @BindView field from itemView and attaches the avatar click handler; a
        // layout lacking any of these ids makes this throw.
        ButterKnife.bind(this, itemView);
    }

    /**
     * Grouped above and grouped below are the fragment's isGroupedWithPrevious and
     * isGroupedWithNext answers for the current adapter position. Example: a row grouped on both
     * sides gets a 2dp top margin, an invisible avatar, no sender name and the "both" background.
     * sentByCurrentUser only picks between the pressed and the normal drawable of each pair.
     */
    private void applyGroupingStyle(boolean sentByCurrentUser) {
        boolean groupedAbove = fragment.isGroupedWithPrevious(getAdapterPosition());
        boolean groupedBelow = fragment.isGroupedWithNext(getAdapterPosition());

        // Hide avatar when grouped below
        _avatarContainer.setVisibility(groupedBelow ? View.INVISIBLE : View.VISIBLE);

        // Hide sender display name when grouped above
        if (groupedAbove) {
            // GONE frees the name's space, while the avatar uses INVISIBLE, which keeps its space
            // so bubbles in a run keep the same indent.
            _textViewSender.setVisibility(View.GONE);
        }

        // The cast assumes the root's parent is a LinearLayout; any other parent type throws
        // ClassCastException here.
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) _relativeLayoutRoot.getLayoutParams();
        // The top margin is 2dp inside a group and 10dp otherwise, with the dpToPx result
        // truncated by the int cast; the left, right and bottom margins are set to zero.
        mParams.setMargins(0, (int) DisplayUtils.dpToPx(groupedAbove ? 2.0f : 10.0f), 0, 0);
        // Setting the params again makes the view request a new layout, so the margin change takes
        // effect.
        _relativeLayoutRoot.setLayoutParams(mParams);

        // Select appropriate background based on grouping
        if (groupedAbove && groupedBelow) {
            // grouped above and below
            _messageBodyContainer.setBackgroundResource(sentByCurrentUser ? R.drawable.message_item_pressed_background_grouping_both : R.drawable.message_item_background_grouping_both);
        } else if (groupedAbove) {
            // grouped above
            _messageBodyContainer.setBackgroundResource(sentByCurrentUser ? R.drawable.message_item_pressed_background_grouping_top : R.drawable.message_item_background_grouping_top);
        } else if (groupedBelow) {
            // grouped below
            _messageBodyContainer.setBackgroundResource(sentByCurrentUser ? R.drawable.message_item_pressed_background_grouping_bottom : R.drawable.message_item_background_grouping_bottom);
        } else {
            // not grouped at all
            _messageBodyContainer.setBackgroundResource(sentByCurrentUser ? R.drawable.message_item_pressed_background_grouping_none : R.drawable.message_item_background_grouping_none);
        }
    }

    /**
     * The message and fragment are stored before any helper runs because applyGroupingStyle, the
     * listeners and the tap handlers read them. Grouping runs after bindDisplayName, so hiding the
     * sender name is the last visibility change made to it.
     */
    @Override
    public void bind(MessageInfo msg, boolean showExtraInfo, ConversationFragment fragment, boolean isLastItem) {
        // Base-class binding runs before this holder's own views are filled.
        super.bind(msg, showExtraInfo, fragment, isLastItem);

        this.message = msg;
        this.fragment = fragment;

        // True only when the fragment's selected message id equals this message's local id; it
        // drives status, timestamp, edit time and the pressed background.
        boolean sentByCurrentUser = fragment.getSelectedMessageId() == message.getLocalId();

        bindStatus(_readReceipt, sentByCurrentUser);
        bindDisplayName(_textViewSender);
        // Passes true when this message is selected or showExtraInfo is set.
        bindHtmlText(_textViewTimeStamp, sentByCurrentUser || showExtraInfo, message);
        bindTimeText(_editedAt, sentByCurrentUser, message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, this.fragment.getSender(message));

        // Full opacity only when the message is none of pending, failed or delivered; any one of
        // those flags halves it. Example: a pending message gets 0.5.
        float msgBodyAlpha = !message.isPending() && !message.isFailed() && !message.isDelivered() ? 1.0f : 0.5f;
        _messageBodyContainer.setAlpha(msgBodyAlpha);

        // Delivered messages show their raw body; all others are passed through the fragment's
        // formatMessageText.
        _textViewMessage.setText(message.isDelivered() ? message.getBody() : this.fragment.formatMessageText(message));

        applyGroupingStyle(sentByCurrentUser);

        setupMessageListeners(message, _textViewMessage);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// EVENTS
    /////////////////////////////////////////////////////////////////////////////////////////

    @OnClick(R.id.message_avatar_container)
    void onAvatarClicked() {
        // Opens the profile of whichever sender the fragment resolves for this message.
        fragment.openProfile(fragment.getSender(message));
    }

    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);
        // When the inherited parent-message view is showing and handleTouch claims the tap, it is
        // consumed there and the fragment is not told.
        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE && handleTouch(e)) {
            return;
        }
        // Otherwise the tap is reported with the body view and the holder's current adapter
        // position.
        fragment.onMessageClicked(message, _textViewMessage, getAdapterPosition());
    }

}
