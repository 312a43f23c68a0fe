/*
 * Binds the fields of one gallery tile's view holder to the views in that tile's layout, and
 * clears them again. The constructor finds each view by id under the source view and stores it on
 * the holder. unbind nulls every one of those fields. The two calls are meant to run in that
 * order, once each: a second unbind throws.
 */
package com.prividor.android.photos;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GalleryFragment$GalleryAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind, so a null value here means the bindings are
   * already cleared.
   */
  private GalleryFragment.GalleryAdapter.ViewHolder holder;

  public GalleryFragment$GalleryAdapter$ViewHolder_ViewBinding(GalleryFragment.GalleryAdapter.ViewHolder holder, View source) {
    this.holder = holder;

    // The quoted string names the field in the error that Utils raises when the id is absent from
    // the source view.
    holder._errorViewGalleryItem = Utils.findRequiredView(source, R.id.list_item_gallery_errorView, "field '_errorViewGalleryItem'");
    // The AsType lookups also cast the found view to the given class, so a layout using another
    // view type fails here rather than later.
    holder._blurringView = Utils.findRequiredViewAsType(source, R.id.list_item_gallery_blurringView, "field '_blurringView'", BlurringView.class);
    holder._imageViewGalleryItem = Utils.findRequiredViewAsType(source, R.id.list_item_gallery_imageView, "field '_imageViewGalleryItem'", ImageView.class);
    holder._videoViewGalleryItem = Utils.findRequiredViewAsType(source, R.id.list_item_gallery_videoView, "field '_videoViewGalleryItem'", GalleryVideoView.class);
    holder._textViewGalleryLabel = Utils.findRequiredViewAsType(source, R.id.list_item_gallery_label, "field '_textViewGalleryLabel'", TextView.class);
    holder._viewGalleryDivider = Utils.findRequiredView(source, R.id.list_item_gallery_divider, "field '_viewGalleryDivider'");
    holder._sendContainer = Utils.findRequiredViewAsType(source, R.id.list_item_gallery_sendButton, "field '_sendContainer'", FrameLayout.class);
    holder._sendButton = Utils.findRequiredView(source, R.id.list_item_gallery_sendButtonImage, "field '_sendButton'");
    holder._editContainer = Utils.findRequiredViewAsType(source, R.id.list_item_gallery_editButton, "field '_editContainer'", ImageView.class);
  }

  @Override
  public void unbind() {
    GalleryFragment.GalleryAdapter.ViewHolder holder = this.holder;
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The reference is dropped before the fields are nulled, so a repeated unbind fails at the
    // check above instead of silently running again.
    this.holder = null;

    holder._errorViewGalleryItem = null;
    holder._blurringView = null;
    holder._imageViewGalleryItem = null;
    holder._videoViewGalleryItem = null;
    holder._textViewGalleryLabel = null;
    holder._viewGalleryDivider = null;
    holder._sendContainer = null;
    holder._sendButton = null;
    holder._editContainer = null;
  }
}
