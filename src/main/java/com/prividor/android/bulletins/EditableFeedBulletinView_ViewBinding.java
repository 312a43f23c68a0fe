/*
 * Binds the editable row's extra views on top of the feed bulletin bindings. The constructor looks
 * up four required views by id and stores them in the target's fields. unbind clears those fields
 * and then lets the superclass clear its own. unbind may be called only once; a second call throws
 * IllegalStateException.
 */
package com.prividor.android.bulletins;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.internal.Utils;

import com.prividor.android.R;

public class EditableFeedBulletinView_ViewBinding extends FeedBulletinView_ViewBinding {
  private EditableFeedBulletinView target;

  public EditableFeedBulletinView_ViewBinding(EditableFeedBulletinView target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // quoted field text goes into that error message.
    target._titleDetailsButton = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_title_details_button, "field '_titleDetailsButton'", AppCompatImageButton.class);
    target._senderDetailsButton = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_sender_details_button, "field '_senderDetailsButton'", AppCompatImageButton.class);
    target._expiredIndicator = Utils.findRequiredViewAsType(source, R.id.bulletin_is_expired, "field '_expiredIndicator'", LinearLayout.class);
    target._imageAttachment = Utils.findRequiredViewAsType(source, R.id.bulletin_image_attachment, "field '_imageAttachment'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditableFeedBulletinView target = this.target;
    // Clearing target first makes any later unbind call fail here instead of running the cleanup
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._titleDetailsButton = null;
    target._senderDetailsButton = null;
    target._expiredIndicator = null;
    target._imageAttachment = null;

    // The subclass fields are cleared before the superclass unbinds, reversing the order of the
    // constructor.
    super.unbind();
  }
}
