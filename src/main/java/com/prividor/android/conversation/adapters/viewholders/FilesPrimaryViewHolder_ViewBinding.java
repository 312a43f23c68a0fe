/*
 * Wires every view field of FilesPrimaryViewHolder to the item view and sends avatar clicks to
 * onAvatarClicked. The constructor runs the parent binding first, then looks up each id and throws
 * if a required view is missing or of the wrong type. unbind clears the fields, detaches the click
 * listener and then delegates to the parent. The portrait and landscape row bindings build on this
 * one.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class FilesPrimaryViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private FilesPrimaryViewHolder target;

  /**
   * Kept only so unbind can remove the click listener it installed.
   */
  private View avatarView;

  public FilesPrimaryViewHolder_ViewBinding(final FilesPrimaryViewHolder target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    // One lookup serves both the field and the click listener, so the error text names both the
    // field and the method.
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarView = view;
    // The debouncing listener guards against repeated rapid clicks opening the profile more than
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClicked();
      }
    });
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._relativeLayoutHeaderContent = Utils.findRequiredViewAsType(source, R.id.message_content_header, "field '_relativeLayoutHeaderContent'", RelativeLayout.class);
    target._imageViewMessage = Utils.findRequiredViewAsType(source, R.id.list_item_message_image_view, "field '_imageViewMessage'", ImageView.class);
    target._textViewContentName = Utils.findRequiredViewAsType(source, R.id.message_content_name, "field '_textViewContentName'", TextView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    // The gradient is typed as a plain View, so only its presence is checked.
    target._viewGradient = Utils.findRequiredView(source, R.id.message_image_gradient, "field '_viewGradient'");
    target._progressBarImageLoading = Utils.findRequiredViewAsType(source, R.id.image_loading_progress_bar, "field '_progressBarImageLoading'", ProgressBar.class);
    target._relativeLayoutContentRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutContentRoot'", RelativeLayout.class);
    target._fileSearchButton = Utils.findRequiredViewAsType(source, R.id.file_search_button, "field '_fileSearchButton'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    FilesPrimaryViewHolder target = this.target;
    // A second unbind throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewSender = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._textViewTimeStamp = null;
    target._relativeLayoutHeaderContent = null;
    target._imageViewMessage = null;
    target._textViewContentName = null;
    target._readReceipt = null;
    target._viewGradient = null;
    target._progressBarImageLoading = null;
    target._relativeLayoutContentRoot = null;
    target._fileSearchButton = null;

    // Removing the listener releases the anonymous class, which holds the target reference.
    avatarView.setOnClickListener(null);
    avatarView = null;

    super.unbind();
  }
}
