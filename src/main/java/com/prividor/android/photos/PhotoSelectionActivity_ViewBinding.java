/*
 * Connects PhotoSelectionActivity to its inflated layout. The constructor stores the photo image
 * and conversation title views in the activity's fields, and it routes taps on the cancel and send
 * buttons to onCancelClicked and onSendClicked through debouncing click listeners. unbind undoes
 * all of this and may run only once.
 */
package com.prividor.android.photos;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class PhotoSelectionActivity_ViewBinding implements Unbinder {
  private PhotoSelectionActivity target;

  /**
   * Kept so unbind can detach the click listener.
   */
  private View cancelButton;

  private View sendButton;

  public PhotoSelectionActivity_ViewBinding(final PhotoSelectionActivity target, View source) {
    this.target = target;

    View view;
    // The quoted description names the member in the exception raised when the view is missing or
    // of the wrong type.
    target._imageView = Utils.findRequiredViewAsType(source, R.id.confirm_photo_image, "field '_imageView'", ImageView.class);
    target._conversationTitle = Utils.findRequiredViewAsType(source, R.id.confirm_photo_conversation_title, "field '_conversationTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.photo_confirmation_modal_cancel, "method 'onCancelClicked'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.photo_confirmation_modal_send, "method 'onSendClicked'");
    sendButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSendClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoSelectionActivity target = this.target;
    // A second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._imageView = null;
    target._conversationTitle = null;

    cancelButton.setOnClickListener(null);
    cancelButton = null;
    sendButton.setOnClickListener(null);
    sendButton = null;
  }
}
