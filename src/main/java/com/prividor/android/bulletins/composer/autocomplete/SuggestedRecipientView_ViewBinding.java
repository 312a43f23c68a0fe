/*
 * Fills SuggestedRecipientView's annotated fields by looking up each id in the source view, and
 * nulls them again on unbind; ButterKnife.bind(this) in onFinishInflate creates it. Every lookup
 * is required: a missing id or a view of the wrong type makes findRequiredViewAsType throw, naming
 * the quoted field in the message.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SuggestedRecipientView_ViewBinding implements Unbinder {
  private SuggestedRecipientView target;

  /**
   * With ButterKnife.bind(view) the target and the source are the same view.
   */
  public SuggestedRecipientView_ViewBinding(SuggestedRecipientView target, View source) {
    this.target = target;

    target._imageAvatarContainer = Utils.findRequiredViewAsType(source, R.id.image_avatar_container, "field '_imageAvatarContainer'", RelativeLayout.class);
    target._imageAvatarInitials = Utils.findRequiredViewAsType(source, R.id.image_avatar_initials, "field '_imageAvatarInitials'", TextView.class);
    target._imageAvatarImage = Utils.findRequiredViewAsType(source, R.id.image_avatar_image, "field '_imageAvatarImage'", ImageView.class);
    target._iconAvatarContainer = Utils.findRequiredViewAsType(source, R.id.icon_avatar_container, "field '_iconAvatarContainer'", RelativeLayout.class);
    target._iconAvatarBackground = Utils.findRequiredViewAsType(source, R.id.icon_avatar_background, "field '_iconAvatarBackground'", ImageView.class);
    target._iconAvatarIcon = Utils.findRequiredViewAsType(source, R.id.icon_avatar_icon, "field '_iconAvatarIcon'", AppCompatImageView.class);
    target._recipientName = Utils.findRequiredViewAsType(source, R.id.bulletin_recipient_name, "field '_recipientName'", TextView.class);
  }

  @Override
  public void unbind() {
    SuggestedRecipientView target = this.target;
    // A second unbind throws, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._imageAvatarContainer = null;
    target._imageAvatarInitials = null;
    target._imageAvatarImage = null;
    target._iconAvatarContainer = null;
    target._iconAvatarBackground = null;
    target._iconAvatarIcon = null;
    target._recipientName = null;
  }
}
