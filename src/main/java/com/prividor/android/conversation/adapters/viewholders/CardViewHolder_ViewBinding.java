/*
 * Wires CardViewHolder to its layout. The constructor looks up each required view by id, casts it
 * to its field's type and assigns it to the holder. It also attaches click handlers to the avatar,
 * body, header image and view-more row that forward to the holder's annotated methods. Views with
 * listeners are kept in fields so that unbind can detach those listeners. super runs first, so the
 * parent holder's views are bound before these.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class CardViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  /**
   * Set to null by unbind, which lets a second unbind detect that it already ran.
   */
  private CardViewHolder target;

  private View avatarView;

  private View messageBodyView;

  private View imageAttachmentView;

  private View viewMoreView;

  public CardViewHolder_ViewBinding(final CardViewHolder target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // The required-view lookups throw if the id is absent from the layout. The description string
    // names the field and method for that error.
    target._textViewSender = Utils.findRequiredViewAsType(source, R.id.message_sender, "field '_textViewSender'", TextView.class);
    target._textViewAvatarInitials = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatarInitials'", TextView.class);
    view = Utils.findRequiredView(source, R.id.message_avatar_image, "field '_imageViewAvatar' and method 'onAvatarClicked'");
    target._imageViewAvatar = Utils.castView(view, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    avatarView = view;
    // DebouncingOnClickListener drops clicks that follow too closely on an earlier one, so a quick
    // double tap does not launch two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAvatarClicked();
      }
    });
    target._textViewTimeStamp = Utils.findRequiredViewAsType(source, R.id.list_item_message_timestamp, "field '_textViewTimeStamp'", TextView.class);
    // The body view carries both a click and a long-click handler, so it is stored once and both
    // listeners are removed in unbind.
    view = Utils.findRequiredView(source, R.id.message_body, "field '_textViewMessageBody', method 'messageBodyClicked', and method 'messageBodyLongClicked'");
    target._textViewMessageBody = Utils.castView(view, R.id.message_body, "field '_textViewMessageBody'", TextView.class);
    messageBodyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.messageBodyClicked();
      }
    });
    // Returning true consumes the long press, so no click is delivered after it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        target.messageBodyLongClicked();
        return true;
      }
    });
    view = Utils.findRequiredView(source, R.id.image_attachment, "field '_imageViewMessage' and method 'onImageClicked'");
    target._imageViewMessage = Utils.castView(view, R.id.image_attachment, "field '_imageViewMessage'", ImageView.class);
    imageAttachmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClicked();
      }
    });
    target._actionsList = Utils.findRequiredViewAsType(source, R.id.actions_list, "field '_actionsList'", ListView.class);
    view = Utils.findRequiredView(source, R.id.layout_view_more, "field '_layoutViewMore' and method 'loadMoreClicked'");
    target._layoutViewMore = Utils.castView(view, R.id.layout_view_more, "field '_layoutViewMore'", LinearLayout.class);
    viewMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loadMoreClicked();
      }
    });
    target._messageImageSeparator = Utils.findRequiredView(source, R.id.message_image_separator, "field '_messageImageSeparator'");
    target._messageBodySeparator = Utils.findRequiredView(source, R.id.message_body_separator, "field '_messageBodySeparator'");
    target._messageCardView = Utils.findRequiredViewAsType(source, R.id.message_card_view, "field '_messageCardView'", CardView.class);
    target._cardImageGradient = Utils.findRequiredView(source, R.id.card_image_gradient, "field '_cardImageGradient'");
    target._cardImageLoadingProgress = Utils.findRequiredViewAsType(source, R.id.card_image_loading_bar, "field '_cardImageLoadingProgress'", ProgressBar.class);
    target._cardImageContainer = Utils.findRequiredViewAsType(source, R.id.card_image_container, "field '_cardImageContainer'", FrameLayout.class);
    target._messageCardLayout = Utils.findRequiredViewAsType(source, R.id.message_card_layout, "field '_messageCardLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CardViewHolder target = this.target;
    // A null target means unbind already ran, so a repeated call fails loudly instead of touching
    // cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewSender = null;
    target._textViewAvatarInitials = null;
    target._imageViewAvatar = null;
    target._textViewTimeStamp = null;
    target._textViewMessageBody = null;
    target._imageViewMessage = null;
    target._actionsList = null;
    target._layoutViewMore = null;
    target._messageImageSeparator = null;
    target._messageBodySeparator = null;
    target._messageCardView = null;
    target._cardImageGradient = null;
    target._cardImageLoadingProgress = null;
    target._cardImageContainer = null;
    target._messageCardLayout = null;

    // Listeners are detached from the stored views so that those views no longer hold references
    // back to this holder.
    this.avatarView.setOnClickListener(null);
    this.avatarView = null;
    this.messageBodyView.setOnClickListener(null);
    this.messageBodyView.setOnLongClickListener(null);
    this.messageBodyView = null;
    this.imageAttachmentView.setOnClickListener(null);
    this.imageAttachmentView = null;
    this.viewMoreView.setOnClickListener(null);
    this.viewMoreView = null;

    // Parent bindings are cleared last, after this class's own fields and listeners.
    super.unbind();
  }
}
