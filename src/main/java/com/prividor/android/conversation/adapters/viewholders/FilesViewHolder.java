/*
 * Binds a file message row that has no read receipt or status styling. bind sets the sender's
 * display name and the file name, shows either a loaded thumbnail or the big-file placeholder,
 * then fills the timestamp and avatar. A tap on a visible quoted parent message goes to that
 * message when it handles it; other taps open this message through the fragment.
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

/**
 * Concrete, unlike FilesPrimaryViewHolder, and binds itself in its constructor.
 */
public class FilesViewHolder extends ParentMessageViewHolder {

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
  @BindView(R.id.message_image_gradient)
  View _viewGradient;
  @BindView(R.id.image_loading_progress_bar)
  ProgressBar _progressBarImageLoading;
  @BindView(R.id.message_item_contentRoot)
  RelativeLayout _relativeLayoutContentRoot;
  @BindView(R.id.file_search_button)
  FrameLayout _fileSearchButton;

  @Override
  public void bind(MessageInfo message, boolean hideText, ConversationFragment fragment, boolean negateStatus) {
    super.bind(message, hideText, fragment, negateStatus);

    // Stored before the helpers run; onAvatarClicked and onSingleTapped later read these fields.
    this.message = message;
    this.fragment = fragment;

    bindDisplayName(_textViewSender);
    // Passes false here, where the primary row passes isOwnMessage(message).
    bindFileName(_textViewContentName, false, this.message);

    // The big-file icon shows until loadMedia replaces it. In the placeholder branch the
    // gradient is hidden, so a recycled view does not keep its previous state.
    if (this.message.getContentThumbnailUrl() != null) {
      _imageViewMessage.setImageResource(R.drawable.big_file);
      loadMedia(this.message, _imageViewMessage, _fileSearchButton, _progressBarImageLoading, _viewGradient);
    } else {
      showBigFilePlaceholder(_imageViewMessage, _fileSearchButton);
      _viewGradient.setVisibility(View.GONE);
    }

    bindHtmlText(_textViewTimeStamp, hideText, this.message);
    AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(this.message));
  }

  /**
   * ButterKnife uses the binding for the runtime class, which also fills the parent-message fields
   * through its superclass constructor.
   */
  public FilesViewHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @OnClick(R.id.message_avatar_image)
  void onAvatarClicked() {
    // Reads the message stored by the latest bind, so after recycling the profile shown matches
    // the row's current content.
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

    // getAdapterPosition can be NO_POSITION (-1) when the item is no longer in the adapter.
    fragment.onMessageClicked(message, rootView, getAdapterPosition());
  }
}
