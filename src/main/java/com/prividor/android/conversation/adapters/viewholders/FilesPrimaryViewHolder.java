/*
 * Shared base for primary file message rows. bind stores the message and fragment, applies status
 * through bindStatus, shows a thumbnail or a big-file placeholder, then fills the timestamp and
 * avatar. bindStatus, which subclasses extend to recolor their dividers, sets the sender text,
 * file name, header color and image opacity from the delivered, pending and failed flags. A tap
 * goes to the quoted parent message when that handles it, otherwise to the fragment.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.MessageInfo;
import app.util.AvatarBinder;

/**
 * Abstract and with no ButterKnife.bind call of its own: a subclass constructor binds, and its
 * binding class chains up to fill the fields below.
 */
public abstract class FilesPrimaryViewHolder extends ParentMessageViewHolder {

  @BindView(R.id.message_sender)
  TextView _textViewSender;
  @BindView(R.id.message_avatar)
  TextView _textViewAvatarInitials;
  @BindView(R.id.message_avatar_image)
  ImageView _imageViewAvatar;
  @BindView(R.id.list_item_message_timestamp)
  TextView _textViewTimeStamp;
  @BindView(R.id.message_content_header)
  RelativeLayout _relativeLayoutHeaderContent;
  @BindView(R.id.list_item_message_image_view)
  ImageView _imageViewMessage;
  @BindView(R.id.message_content_name)
  TextView _textViewContentName;
  @BindView(R.id.message_read_receipt)
  TextView _readReceipt;
  @BindView(R.id.message_image_gradient)
  View _viewGradient;
  @BindView(R.id.image_loading_progress_bar)
  ProgressBar _progressBarImageLoading;
  @BindView(R.id.message_item_contentRoot)
  RelativeLayout _relativeLayoutContentRoot;
  @BindView(R.id.file_search_button)
  FrameLayout _fileSearchButton;

  public FilesPrimaryViewHolder(View itemView) {
    super(itemView);
  }

  @Override
  public void bind(MessageInfo message, boolean hideText, ConversationFragment fragment, boolean negateStatus) {
    super.bind(message, hideText, fragment, negateStatus);
    this.message = message;
    this.fragment = fragment;

    // Always passes false as the negate flag, whatever negateStatus was given; message must
    // already be stored because bindStatus reads it.
    bindStatus(_readReceipt, false);

    // The big-file drawable is set before loadMedia runs, so a recycled row never keeps its
    // previous picture; with no thumbnail URL the placeholder is used and the gradient stays
    // visible.
    if (this.message.getContentThumbnailUrl() != null) {
      _imageViewMessage.setImageResource(R.drawable.big_file);
      loadMedia(this.message, _imageViewMessage, _fileSearchButton, _progressBarImageLoading, _viewGradient);
    } else {
      showBigFilePlaceholder(_imageViewMessage, _fileSearchButton);
      _viewGradient.setVisibility(View.VISIBLE);
    }

    bindHtmlText(_textViewTimeStamp, hideText, this.message);
    AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(this.message));
  }

  protected int getColor(int id) {
    // Resolves a color through the fragment's context, so it only works after bind has set
    // fragment.
    return ContextCompat.getColor(fragment.getContext(), id);
  }

  @OnClick(R.id.message_avatar_image)
  void onAvatarClicked() {
    fragment.showUserProfile(fragment.getSender(message));
  }

  @Override
  protected void bindStatus(TextView mStatus, boolean mNegateStatusDisplay) {
    super.bindStatus(mStatus, mNegateStatusDisplay);

    // Delivered, pending and failed messages all get an empty sender and file name; only a message
    // with none of these flags shows the sender label and the file name.
    if (message.isDelivered()) {
      _textViewSender.setText(null);
      _textViewContentName.setText(null);
    } else if (message.isPending() || message.isFailed()) {
      _textViewSender.setText(null);
      _textViewContentName.setText(null);
    } else {
      _textViewSender.setText(R.string.message_file_primary_sender);
      bindFileName(_textViewContentName, isOwnMessage(message), message);
    }

    int primaryColor = getColor(message.isDelivered()? R.color.prividor_red_failed_message_bar: R.color.prividor_blue);
    _relativeLayoutHeaderContent.setBackgroundColor(primaryColor);

    // True only when none of the three flags hold; such a message draws its image fully opaque,
    // and every other one at half alpha.
    boolean isDelivered = !message.isDelivered() && !message.isPending() && !message.isFailed();

    _imageViewMessage.setAlpha(isDelivered? 1:0.5f);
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
}
