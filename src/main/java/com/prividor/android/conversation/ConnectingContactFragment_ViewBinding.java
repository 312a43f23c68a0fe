/*
 * Connects the fragment's annotated view fields and its hang-up handler to an inflated layout. The
 * constructor looks up each view by id, assigns it to the target and attaches click listeners on
 * the hang-up button and its shadow, both calling onClickCancelCallButton(). unbind() clears the
 * fields and listeners and may run only once.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ConnectingContactFragment_ViewBinding implements Unbinder {
  private ConnectingContactFragment target;

  private View hangUpButtonView;

  private View hangUpButtonShadowView;

  public ConnectingContactFragment_ViewBinding(final ConnectingContactFragment target,
      View source) {
    this.target = target;

    View view;
    // The quoted descriptions name the field or method in the error message when a required view
    // is missing or has the wrong type.
    target._textViewLoading = Utils.findRequiredViewAsType(source, R.id.textViewLoading, "field '_textViewLoading'", TextView.class);
    view = Utils.findRequiredView(source, R.id.imageViewHangUpButton, "field '_imageViewHangUpButton' and method 'onClickCancelCallButton'");
    target._imageViewHangUpButton = Utils.castView(view, R.id.imageViewHangUpButton, "field '_imageViewHangUpButton'", ImageView.class);
    hangUpButtonView = view;
    // Both buttons use a debouncing listener, so rapid repeat taps reach onClickCancelCallButton()
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancelCallButton();
      }
    });
    target._textViewReceiverNamer = Utils.findRequiredViewAsType(source, R.id.textViewReceiverName, "field '_textViewReceiverNamer'", TextView.class);
    target._textViewAvatar = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field '_textViewAvatar'", TextView.class);
    target._imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.message_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.hangUpButtonShadow, "method 'onClickCancelCallButton'");
    hangUpButtonShadowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancelCallButton();
      }
    });
  }

  @Override
  public void unbind() {
    ConnectingContactFragment target = this.target;
    // target is set to null below, so a second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewLoading = null;
    target._imageViewHangUpButton = null;
    target._textViewReceiverNamer = null;
    target._textViewAvatar = null;
    target._imageViewAvatar = null;

    // Clearing the listeners stops the views from holding the fragment through the click
    // callbacks.
    hangUpButtonView.setOnClickListener(null);
    hangUpButtonView = null;
    hangUpButtonShadowView.setOnClickListener(null);
    hangUpButtonShadowView = null;
  }
}
