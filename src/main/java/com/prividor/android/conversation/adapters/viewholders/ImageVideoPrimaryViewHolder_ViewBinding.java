/*
 * Connects an image or video message row's views to its holder and sends taps on the avatar image
 * to the holder's onAvatarClicked through a debouncing listener. The binding keeps its own
 * reference to the avatar view, apart from the holder's field, so that unbind can still detach the
 * listener after the holder's fields have been nulled. As with the other bindings, a second unbind
 * throws, because the target reference was already cleared.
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

/**
 * Binds the parent holder's views in super() first, then the image and video ones; unbind clears
 * in reverse order and calls super last.
 */
public class ImageVideoPrimaryViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  /**
   * Typed reference to the holder; it is cleared at the start of unbind, which makes a second
   * unbind fail the null check.
   */
  private ImageVideoPrimaryViewHolder target;

  /**
   * Held so that unbind can remove the click listener without going through the holder's field,
   * which is nulled first.
   */
  private View avatarImageView;

  public ImageVideoPrimaryViewHolder_ViewBinding(final ImageVideoPrimaryViewHolder target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    // The avatar image is both a field and a click target, so it is looked up once and cast.
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    // castView checks the one found view against ImageView instead of searching for it a second
    // time.
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarImageView = view;
    // Butterknife's debouncing listener drops clicks that arrive before the previous click has
    // been handled, so a quick double tap calls onAvatarClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Calls the final constructor parameter, not this.target, so the listener would keep
        // reaching the holder after unbind nulls the field; that is why unbind removes it.
        target.onAvatarClicked();
      }
    });
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._imageViewMessage = Utils.findRequiredViewAsType(source, R.id.list_item_message_image_view, "field '_imageViewMessage'", ImageView.class);
    target._readReceipt = Utils.findRequiredViewAsType(source, R.id.message_read_receipt, "field '_readReceipt'", TextView.class);
    target._videoPlayButton = Utils.findRequiredViewAsType(source, R.id.video_play_button, "field '_videoPlayButton'", FrameLayout.class);
    target._progressBarImageLoading = Utils.findRequiredViewAsType(source, R.id.image_loading_progress_bar, "field '_progressBarImageLoading'", ProgressBar.class);
    target._relativeLayoutContentRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutContentRoot'", RelativeLayout.class);
    // Bound as a plain View, so no type check is made here.
    target._viewGradient = Utils.findRequiredView(source, R.id.message_image_gradient, "field '_viewGradient'");
  }

  @Override
  public void unbind() {
    ImageVideoPrimaryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._textViewTimeStamp = null;
    target._imageViewMessage = null;
    target._readReceipt = null;
    target._videoPlayButton = null;
    target._progressBarImageLoading = null;
    target._relativeLayoutContentRoot = null;
    target._viewGradient = null;

    // Without this the avatar view would keep a listener that still calls into the unbound holder.
    avatarImageView.setOnClickListener(null);
    avatarImageView = null;

    // Runs last, after this class has released its own views, so the parent's clearing comes
    // after.
    super.unbind();
  }
}
