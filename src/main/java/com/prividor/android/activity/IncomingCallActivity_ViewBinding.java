/*
 * Connects the incoming-call activity's layout to its view fields and click handlers. The
 * constructor looks up four views by id and assigns them, then attaches debounced click listeners
 * to four controls that forward to the activity's handler methods. unbind reverses both steps and
 * may run only once.
 */
package com.prividor.android.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.widget.EllipsisTextView;

public class IncomingCallActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind uses null as the already-cleared marker.
   */
  private IncomingCallActivity target;

  /**
   * Kept so unbind can detach the listeners it attached.
   */
  private View declineButtonView;
  private View sendMessageImageView;
  private View sendMessageTextView;
  private View backButtonView;

  public IncomingCallActivity_ViewBinding(final IncomingCallActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the error raised when a view is missing or has the
    // wrong type.
    target._textViewIncomingCall = Utils.findRequiredViewAsType(source, R.id.call_state_text, "field '_textViewIncomingCall'", EllipsisTextView.class);
    target._textViewCallerNamer = Utils.findRequiredViewAsType(source, R.id.participant_name_text, "field '_textViewCallerNamer'", TextView.class);
    target._textViewAvatar = Utils.findRequiredViewAsType(source, R.id.avatar_text, "field '_textViewAvatar'", TextView.class);
    target._imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field '_imageViewAvatar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.button_decline_incoming, "method 'onClickDeclineCall'");
    declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDeclineCall();
      }
    });
    // Both send-message controls lead to the same reply picker.
    view = Utils.findRequiredView(source, R.id.imageView_send_message, "method 'onClickMessageCaller'");
    sendMessageImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMessageCaller();
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_send_message, "method 'onClickMessageCaller'");
    sendMessageTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMessageCaller();
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButton_voip_call_back, "method 'onBackButtonClick'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    IncomingCallActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewIncomingCall = null;
    target._textViewCallerNamer = null;
    target._textViewAvatar = null;
    target._imageViewAvatar = null;

    // Clearing listeners drops the views' references to the activity.
    declineButtonView.setOnClickListener(null);
    declineButtonView = null;
    sendMessageImageView.setOnClickListener(null);
    sendMessageImageView = null;
    sendMessageTextView.setOnClickListener(null);
    sendMessageTextView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
