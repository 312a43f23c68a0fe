/*
 * Shows a thumb message in primary styling, with no sender name or avatar. It binds a thumb image,
 * read receipt, timestamps and a body container whose background depends on grouping and delivery
 * state. bind runs applyGrouping before bindStatus. applyGrouping replaces the background
 * drawable, and the bindStatus override then sets that new drawable's alpha. If the order were
 * reversed, the alpha would be set on a drawable that is then discarded.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;
import app.util.DisplayUtils;

public class ThumbPrimaryParentViewHolder extends ParentMessageViewHolder {
    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;
    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;
    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;
    @BindView(R.id.message_edited_at)
    TextView _editedAt;
    @BindView(R.id.message_body_container)
    LinearLayout _messageBodyContainer;
    @BindView(R.id.message_body_thumb)
    AppCompatImageView _imageViewThumb;

    public ThumbPrimaryParentViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(MessageInfo messageInfo, boolean longPressed, ConversationFragment fragmentConversations, boolean isMyCardCopy) {
        super.bind(messageInfo, longPressed, fragmentConversations, isMyCardCopy);
        this.message = messageInfo;
        this.fragment = fragmentConversations;

        long id = messageInfo.getLocalId();
        // Selected when the fragment's selected id equals this message's local id; this drives the
        // pressed backgrounds, receipt and edited time.
        boolean selectedMessageId = fragment.getSelectedMessageId() == id;
        applyGrouping(selectedMessageId);
        bindStatus(_readReceipt, selectedMessageId);
        // The timestamp appears when long-pressed or selected, and the edited time only when
        // selected.
        bindTimeText(_textViewTimeStamp, (longPressed || selectedMessageId), message);
        bindTimeText(_editedAt, selectedMessageId, message);
    }

    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);

        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
            // A visible parent message view that handles the touch stops it from reaching the
            // fragment as a message tap.
            if (handleTouch(e)) return;
        }

        fragment.onMessageTapped(message, longPressed, getAdapterPosition());
    }

    @Override
    protected void bindStatus(TextView readReceipt, boolean selectedMessageId) {
        super.bindStatus(readReceipt, selectedMessageId);
        // A delivered message shows the failed thumb at half opacity, with its background at alpha
        // 128 out of 255, which is about half.
        if (message.isDelivered()) {
            _imageViewThumb.setImageResource(R.drawable.your_thumb_failed);
            _imageViewThumb.setAlpha(0.5f);
            _messageBodyContainer.getBackground().setAlpha(128);
        } else {
            _imageViewThumb.setImageResource(R.drawable.your_thumb_small_white);
            // All other states show the normal thumb with a fully opaque background, but pending
            // or failed messages still dim the thumb to 0.5.
            _imageViewThumb.setAlpha(message.isPending() || message.isFailed() ? 0.5f : 1);
            _messageBodyContainer.getBackground().setAlpha(255);
        }
    }

    // Margin and background depend on whether neighbouring items are grouped with this one
    private void applyGrouping(boolean selectedMessageId) {
        boolean above = false, below = false;
        above = fragment.hasGroupedMessageAbove(getAdapterPosition());
        below = fragment.hasGroupedMessageBelow(getAdapterPosition());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _relativeLayoutRoot.getLayoutParams();
        // A grouped item above gives a 2dp top margin, and any other case gives 10dp.
        int pad = (int) DisplayUtils.dpToPx(above ? 2.0f : 10.0f);
        params.setMargins(0, pad, 0, 0);
        _relativeLayoutRoot.setLayoutParams(params);
        if (above && below) {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_primary_pressed_background_grouping_both : R.drawable.message_item_primary_background_grouping_both);
        } else if (above) {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_primary_pressed_background_grouping_top : R.drawable.message_item_primary_background_grouping_top);
        } else if (below) {
            _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_primary_pressed_background_grouping_bottom : R.drawable.message_item_primary_background_grouping_bottom);
        } else {
            // Only ungrouped items reach this check. A delivered one gets the failed background
            // whether or not it is selected, while grouped delivered items keep their grouping
            // backgrounds.
            if (message.isDelivered()) {
                _messageBodyContainer.setBackgroundResource(R.drawable.message_item_primary_background_failed);
            } else {
                _messageBodyContainer.setBackgroundResource(selectedMessageId ? R.drawable.message_item_primary_pressed_background_grouping_none : R.drawable.message_item_primary_background_grouping_none);
            }
        }
    }
}
