/*
 * Connects a RoutePrimaryViewHolder to its layout. The constructor lets the parent binding handle
 * the shared views, then looks up each required view by id, casts it and assigns it. It also
 * attaches a debounced avatar click that calls onAvatarClicked. unbind nulls all twelve fields,
 * removes that listener and finishes with the parent's unbind.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class RoutePrimaryViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private RoutePrimaryViewHolder host;

  /**
   * Held so unbind can detach the listener set on it.
   */
  private View avatarView;

  public RoutePrimaryViewHolder_ViewBinding(final RoutePrimaryViewHolder target, View source) {
    super(target, source);

    this.host = target;

    View view;
    // A missing id or a wrong view type throws during construction, and the error names the field
    // from the description string.
    target._messageHeader = Utils.findRequiredViewAsType(source, R.id.message_header, "field '_messageHeader'", TextView.class);
    target._stops = Utils.findRequiredViewAsType(source, R.id.stops, "field '_stops'", ListView.class);
    target._layoutViewMore = Utils.findRequiredViewAsType(source, R.id.layout_view_more, "field '_layoutViewMore'", LinearLayout.class);
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarView = view;
    // The debounced listener ignores a repeat click that arrives before the current one has been
    // handled, so a burst of taps opens the contact screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAvatarClicked();
      }
    });
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._videoPlayButton = Utils.findRequiredViewAsType(source, R.id.video_play_button, "field '_videoPlayButton'", FrameLayout.class);
    target._progressBarImageLoading = Utils.findRequiredViewAsType(source, R.id.image_loading_progress_bar, "field '_progressBarImageLoading'", ProgressBar.class);
    target._imageViewMessage = Utils.findRequiredViewAsType(source, R.id.list_item_message_image_view, "field '_imageViewMessage'", ImageView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    target._viewGradient = Utils.findRequiredView(source, R.id.message_image_gradient, "field '_viewGradient'");
    target._relativeLayoutContentRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutContentRoot'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    RoutePrimaryViewHolder target = this.host;
    // host is cleared on the first unbind, so a second call throws instead of nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.host = null;

    target._messageHeader = null;
    target._stops = null;
    target._layoutViewMore = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._textViewTimeStamp = null;
    target._videoPlayButton = null;
    target._progressBarImageLoading = null;
    target._imageViewMessage = null;
    target._readReceipt = null;
    target._viewGradient = null;
    target._relativeLayoutContentRoot = null;

    // Removing the listener drops its reference to the holder, and then avatarView itself is
    // cleared.
    avatarView.setOnClickListener(null);
    avatarView = null;

    // The parent's views are released after this class's own.
    super.unbind();
  }
}
