/*
 * Binds an image or video message row on the primary side. bind stores the message and fragment,
 * applies status styling that dims the image, hides the play button and passes it to loadMedia
 * with the image view, then fills the timestamp and avatar. A tap on a visible quoted parent goes
 * to that parent when it handles it, otherwise to the fragment's message click handler.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class ImageVideoPrimaryViewHolder extends ParentMessageViewHolder {
  @BindView(R.id.message_avatar)
  TextView _textViewAvatarInitials;
  @BindView(R.id.message_avatar_image)
  ImageView _imageViewAvatar;
  @BindView(R.id.list_item_message_timestamp)
  TextView _textViewTimeStamp;
  @BindView(R.id.list_item_message_image_view)
  ImageView _imageViewMessage;
  @BindView(R.id.message_read_receipt)
  TextView _readReceipt;
  @BindView(R.id.video_play_button)
  FrameLayout _videoPlayButton;
  @BindView(R.id.image_loading_progress_bar)
  ProgressBar _progressBarImageLoading;
  @BindView(R.id.message_item_contentRoot)
  RelativeLayout _relativeLayoutContentRoot;
  @BindView(R.id.message_image_gradient)
  View _viewGradient;

  public ImageVideoPrimaryViewHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(MessageInfo message, boolean hideText, ConversationFragment fragment, boolean negateStatus) {
    super.bind(message, hideText, fragment, negateStatus);
    this.message = message;
    this.fragment = fragment;

    // Called after message is stored because bindStatus reads it; false is passed as the negate
    // flag regardless of negateStatus.
    bindStatus(_readReceipt, false);

    // Hidden on every bind so a recycled row starts without the play button; loadMedia also
    // receives the button.
    _videoPlayButton.setVisibility(View.GONE);
    loadMedia(this.message, _imageViewMessage, _videoPlayButton, _progressBarImageLoading, _viewGradient);
    bindHtmlText(_textViewTimeStamp, hideText, this.message);

    AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(this.message));
  }

  @OnClick(R.id.message_avatar_image)
  void onAvatarClicked() {
    // Uses the message from the latest bind.
    fragment.showUserProfile(fragment.getSender(message));
  }

  @Override
  public void onSingleTapped(MotionEvent event) {
    super.onSingleTapped(event);

    // A touch consumed by the quoted parent message does not open this message
    if (_parentMessageView != null) {
      if (_parentMessageView.getVisibility() == View.VISIBLE) {
        if (handleTouch(event)){
          return;
        }
      }
    }

    fragment.onMessageClicked(message, rootView, getAdapterPosition());
  }

  @Override
  protected void bindStatus(TextView mStatus, boolean mNegateStatusDisplay) {
    super.bindStatus(mStatus, mNegateStatusDisplay);

    // True only when none of isDelivered, isPending and isFailed hold, which gives full opacity;
    // any other status draws the image at half alpha.
    boolean isDelivered = !message.isDelivered() && !message.isPending() && !message.isFailed();
    _imageViewMessage.setAlpha(isDelivered? 1:0.5f);
  }
}
