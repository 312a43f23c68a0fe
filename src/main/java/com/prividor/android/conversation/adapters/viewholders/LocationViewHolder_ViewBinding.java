/*
 * Connects a LocationViewHolder to its layout. The constructor lets the parent binding handle the
 * shared views first, then looks up each required view by id, casts it to the field's type and
 * assigns it. It also puts a debounced click listener on the avatar image that calls
 * onAvatarClicked. unbind reverses this by clearing every field, detaching the avatar listener and
 * then calling the parent's unbind, and it can only run once per binding.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class LocationViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private LocationViewHolder host;

  /**
   * Kept so unbind can remove the click listener installed on it.
   */
  private View avatarView;

  public LocationViewHolder_ViewBinding(final LocationViewHolder target, View source) {
    super(target, source);

    this.host = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, and the description
    // string names the field in that error.
    target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    // The avatar view is fetched once and used both as the field and as the click source, so both
    // refer to the same view.
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarView = view;
    // The debounced listener ignores a repeat click that arrives before the current one has been
    // handled, so a quick double tap opens contact detail once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAvatarClicked();
      }
    });
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    target._relativeLayoutHeaderContent = Utils.findRequiredViewAsType(source, R.id.message_content_header, "field '_relativeLayoutHeaderContent'", RelativeLayout.class);
    target._relativeLayoutContentRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutContentRoot'", RelativeLayout.class);
    target._mapView = Utils.findRequiredViewAsType(source, R.id.message_location_map, "field '_mapView'", ImageView.class);
    target._gradient = Utils.findRequiredView(source, R.id.message_location_gradient, "field '_gradient'");
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.location_loading_progress_bar, "field '_progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    LocationViewHolder target = this.host;
    // The first unbind sets host to null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.host = null;

    target._textViewSender = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._textViewTimeStamp = null;
    target._relativeLayoutHeaderContent = null;
    target._relativeLayoutContentRoot = null;
    target._mapView = null;
    target._gradient = null;
    target._progressBar = null;

    // Detaching the listener drops the anonymous listener's reference to the holder.
    avatarView.setOnClickListener(null);
    avatarView = null;

    // The parent's bindings are released last, after this class's own fields.
    super.unbind();
  }
}
