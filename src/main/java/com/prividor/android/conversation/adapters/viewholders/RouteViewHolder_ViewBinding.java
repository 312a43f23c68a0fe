/*
 * Connects RouteViewHolder's view fields to views in the item layout and attaches the avatar
 * image's click handler, then undoes both in unbind. The constructor calls the parent binding
 * first, so the inherited parent-message fields are filled before this class's own lookups. Each
 * lookup is by required id, and ButterKnife's Utils throws if a view is absent or has the wrong
 * type. unbind may run only once per instance.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class RouteViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private RouteViewHolder target;

  /**
   * Kept so that unbind can detach the click listener it set on this view.
   */
  private View avatarClickView;

  public RouteViewHolder_ViewBinding(final RouteViewHolder target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target._messageHeader = Utils.findRequiredViewAsType(source, R.id.message_header, "field '_messageHeader'", TextView.class);
    target._stops = Utils.findRequiredViewAsType(source, R.id.stops, "field '_stops'", ListView.class);
    target._layoutViewMore = Utils.findRequiredViewAsType(source, R.id.layout_view_more, "field '_layoutViewMore'", LinearLayout.class);
    target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    // A single lookup serves both the field and the click method, so the error description names
    // both.
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarClickView = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks before calling onAvatarClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAvatarClicked();
      }
    });
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._imageViewMessage = Utils.findRequiredViewAsType(source, R.id.list_item_message_image_view, "field '_imageViewMessage'", ImageView.class);
    target._videoPlayButton = Utils.findRequiredViewAsType(source, R.id.video_play_button, "field '_videoPlayButton'", FrameLayout.class);
    target._progressBarImageLoading = Utils.findRequiredViewAsType(source, R.id.image_loading_progress_bar, "field '_progressBarImageLoading'", ProgressBar.class);
    target._viewGradient = Utils.findRequiredView(source, R.id.message_image_gradient, "field '_viewGradient'");
  }

  @Override
  public void unbind() {
    RouteViewHolder target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._messageHeader = null;
    target._stops = null;
    target._layoutViewMore = null;
    target._textViewSender = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._textViewTimeStamp = null;
    target._imageViewMessage = null;
    target._videoPlayButton = null;
    target._progressBarImageLoading = null;
    target._viewGradient = null;

    // Removing the listener stops the view from keeping a reference to the unbound holder.
    avatarClickView.setOnClickListener(null);
    avatarClickView = null;

    // The parent binding is cleared last, after this class has released its own fields.
    super.unbind();
  }
}
