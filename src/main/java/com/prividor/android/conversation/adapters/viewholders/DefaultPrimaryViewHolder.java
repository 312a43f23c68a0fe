/*
 * Binds a sent-message bubble, choosing its background from whether neighbouring messages are
 * grouped with it and whether it is selected or failed. bind recomputes selection from the
 * fragment's selected message id. It then sets the background, status, timestamp, edit time and
 * body text in that order. bindStatus runs after updateBubbleBackground because it changes the
 * alpha of the background just set. Single taps go to the fragment unless the quoted parent
 * message handles them.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;
import app.util.DisplayUtils;

public class DefaultPrimaryViewHolder extends ParentMessageViewHolder {
	@BindView(R.id.list_item_message_timestamp) TextView _textViewTimeStamp;
	@BindView(R.id.message_body) TextView _textViewMessage;
	@BindView(R.id.message_read_receipt) TextView _readReceipt;
	@BindView(R.id.message_edited_at) TextView _editedAt;
	@BindView(R.id.message_item_contentRoot) RelativeLayout _relativeLayoutRoot;
	@BindView(R.id.message_body_container) LinearLayout _messageBodyContainer;

	public DefaultPrimaryViewHolder(View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
	}

	private void updateBubbleBackground(boolean isSelected) {
		boolean isTopOfGroup = fragment.hasGroupedMessageAbove(getAdapterPosition());
		boolean isBottomOfGroup = fragment.hasGroupedMessageBelow(getAdapterPosition());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _relativeLayoutRoot.getLayoutParams();
		// The top margin is 2dp when the message above is grouped with this one, otherwise 10dp,
		// so grouped bubbles sit close together.
		params.setMargins(0, (int) DisplayUtils.dpToPx(isTopOfGroup ? 2.0F : 10.0F), 0, 0);
		_relativeLayoutRoot.setLayoutParams(params);

		// Failed styling appears only on an ungrouped bubble. A grouped failed message gets the
		// normal grouped background.
		if (isTopOfGroup && isBottomOfGroup) {
			_messageBodyContainer.setBackgroundResource(isSelected ? R.drawable.message_item_primary_pressed_background_grouping_both : R.drawable.message_item_primary_background_grouping_both);
		} else if (isTopOfGroup) {
			_messageBodyContainer.setBackgroundResource(isSelected ? R.drawable.message_item_primary_pressed_background_grouping_top : R.drawable.message_item_primary_background_grouping_top);
		} else if (isBottomOfGroup) {
			_messageBodyContainer.setBackgroundResource(isSelected ? R.drawable.message_item_primary_pressed_background_grouping_bottom : R.drawable.message_item_primary_background_grouping_bottom);
		} else {
			_messageBodyContainer.setBackgroundResource(message.isFailed() ?
					R.drawable.message_item_primary_background_failed :
					(isSelected ? R.drawable.message_item_primary_pressed_background_grouping_none : R.drawable.message_item_primary_background_grouping_none));
		}
	}

	@Override
	public void bind(MessageInfo message, boolean isTimeStampVisible, ConversationFragment fragment, boolean isSelected) {
		super.bind(message, isTimeStampVisible, fragment, isSelected);

		this.message = message;
		this.fragment = fragment;

		// The isSelected argument is replaced by comparing this message's local id with the
		// fragment's selected message id.
		isSelected = this.fragment.getSelectedMessageId() == message.getLocalId();
		updateBubbleBackground(isSelected);
		bindStatus(_readReceipt, isSelected);
		// A selected message always shows its timestamp, even when the caller passed false.
		isTimeStampVisible |= isSelected; // if message is selected then the timestamp should be visible regardless.
		bindHtmlText(_textViewTimeStamp, isTimeStampVisible, this.message);
		bindTimeText(_editedAt, isSelected, this.message);

		// Pending and failed messages show the raw body, and only sent messages get the fragment's
		// formatted body.
		_textViewMessage.setText(!message.isPending() && !message.isFailed() ? this.fragment.getFormattedBody(message) : message.getBody());
		setupMessageListeners(this.message, _textViewMessage);
	}

	@Override
	public void onSingleTapped(MotionEvent ev) {
		super.onSingleTapped(ev);

		if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
			if (handleTouch(ev)) {
				return;
			}
		}

		fragment.onMessageTapped(message, _textViewMessage, getAdapterPosition());
	}

	@Override
	protected void bindStatus(TextView _textViewMessage, boolean isSelected) {
		super.bindStatus(_textViewMessage, isSelected);

		// Pending or failed bubbles are drawn at half opacity (128 of 255) with link detection
		// off, and others are opaque with Linkify.ALL. bind sets the body text after this call, so
		// the new auto-link mask applies to that text.
		if (message.isPending() || message.isFailed()) {
			this._textViewMessage.setAutoLinkMask(0);
			_messageBodyContainer.getBackground().setAlpha(128);
		} else {
			this._textViewMessage.setAutoLinkMask(Linkify.ALL);
			_messageBodyContainer.getBackground().setAlpha(255);
		}
	}
}
