/*
 * Displays a thumb message with sender name, avatar, read receipt, edited time, timestamp and a
 * body container. bind checks whether this item is the fragment's selected message. That check
 * decides whether the receipt and edited time show and whether the pressed backgrounds are used.
 * applyGrouping asks the fragment whether the neighbouring items are grouped with this one, then
 * sets the avatar, sender, top margin and background to match. Taps go first to handleTouch when a
 * parent message view is visible, and otherwise to the fragment's onMessageTapped. Clicking the
 * avatar container opens the sender's profile.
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

public class ThumbParentViewHolder extends ParentMessageViewHolder {
    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;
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

    public ThumbParentViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(MessageInfo messageInfo, boolean longPressed, ConversationFragment fragmentConversations, boolean isMyCardCopy) {
        super.bind(messageInfo, longPressed, fragmentConversations, isMyCardCopy);
        this.message = messageInfo;
        this.fragment = fragmentConversations;

        long id = messageInfo.getLocalId();
        // True only when the fragment's selected id equals this message's local id.
        boolean selectedMessageId = fragment.getSelectedMessageId() == id;
        bindStatus(_readReceipt, selectedMessageId);
        bindDisplayName(_textViewSender);
        // The timestamp shows when the item is either long-pressed or selected, but the edited
        // time shows only when it is selected.
        boolean showTimeText = (longPressed || selectedMessageId);
        bindTimeText(_textViewTimeStamp, showTimeText, message);
        bindTimeText(_editedAt, selectedMessageId, message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(message));
        // Pending, failed and delivered messages all drop the body to half opacity; every other
        // state is fully opaque.
        _messageBodyContainer.setAlpha(message.isPending() || message.isFailed() || message.isDelivered() ? 0.5f : 1);
        // Runs after bindDisplayName, so the sender is hidden last for items grouped with the one
        // above.
        applyGrouping(selectedMessageId);
    }

    @OnClick(R.id.message_avatar_container)
    void onAvatarClicked() {
        fragment.openProfile(fragment.getSender(message));
    }

    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);

        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
            if (handleTouch(e)) return;
        }

        fragment.onMessageTapped(message, longPressed, getAdapterPosition());
    }

    // Margin, avatar and background depend on whether neighbouring items are grouped with this one
    private void applyGrouping(boolean selectedMessageId) {
        boolean above = false, below = false;
        above = fragment.hasGroupedMessageAbove(getAdapterPosition());
        below = fragment.hasGroupedMessageBelow(getAdapterPosition());
        // INVISIBLE keeps the avatar's space, so the rows stay aligned. Only an item with nothing
        // grouped below it shows the avatar, which makes it the last item of its group.
        _avatarContainer.setVisibility(below ? View.INVISIBLE : View.VISIBLE);
        // This method only ever hides the sender and never sets it back to visible.
        if (above) {
            _textViewSender.setVisibility(View.GONE);
        }

        // The cast assumes the root's parent is a LinearLayout, and it throws ClassCastException
        // otherwise.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _relativeLayoutRoot.getLayoutParams();
        // A grouped item above gives a 2dp top gap, and any other case gives 10dp; the pixel value
        // from dpToPx is truncated by the int cast.
        int pad = (int) DisplayUtils.dpToPx(above ? 2.0f : 10.0f);
        params.setMargins(0, pad, 0, 0);
        _relativeLayoutRoot.setLayoutParams(params);
        // There are four positions (middle, top, bottom, alone), and each has a pressed variant
        // that is chosen when this item is the selected message.
        if (above && below) {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_pressed_background_grouping_both : R.drawable.message_item_background_grouping_both);
        } else if (above) {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_pressed_background_grouping_top : R.drawable.message_item_background_grouping_top);
        } else if (below) {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_pressed_background_grouping_bottom : R.drawable.message_item_background_grouping_bottom);
        } else {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_pressed_background_grouping_none : R.drawable.message_item_background_grouping_none);
        }
    }
}
