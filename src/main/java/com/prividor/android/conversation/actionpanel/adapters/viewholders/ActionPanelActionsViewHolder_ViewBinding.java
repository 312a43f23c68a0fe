/*
 * Connects ActionPanelActionsViewHolder to its layout. It finds the three button views, stores
 * them in the holder's fields, and sends each button's click through a debouncing listener to the
 * matching holder method. It keeps its own references to those views so that unbind can remove the
 * listeners and clear the holder's fields. unbind may run only once.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ActionPanelActionsViewHolder_ViewBinding implements Unbinder {
  private ActionPanelActionsViewHolder holder;

  private View messageButtonView;
  private View callButtonView;
  private View videoButtonView;

  public ActionPanelActionsViewHolder_ViewBinding(final ActionPanelActionsViewHolder target, View source) {
    this.holder = target;

    // findRequiredView throws if the id is missing. The description string names the field and
    // method for that error message.
    View messageButtonView = Utils.findRequiredView(source, R.id.message_button, "field 'ivMessageButton' and method 'onMessageButtonClicked'");
    // castView fails if the found view is not an AppCompatImageView.
    target.ivMessageButton = Utils.castView(messageButtonView, R.id.message_button, "field 'ivMessageButton'", AppCompatImageView.class);
    this.messageButtonView = messageButtonView;
    // The debouncing listener drops clicks that arrive right after one it accepted, so a quick
    // double tap posts one event.
    messageButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMessageButtonClicked();
      }
    });

    View callButtonView = Utils.findRequiredView(source, R.id.call_button, "field 'ivCallButton' and method 'onCallButtonClicked'");
    target.ivCallButton = Utils.castView(callButtonView, R.id.call_button, "field 'ivCallButton'", AppCompatImageView.class);
    this.callButtonView = callButtonView;
    callButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCallButtonClicked();
      }
    });

    View videoButtonView = Utils.findRequiredView(source, R.id.video_button, "field 'ivVideoButton' and method 'onVideoButtonClicked'");
    target.ivVideoButton = Utils.castView(videoButtonView, R.id.video_button, "field 'ivVideoButton'", AppCompatImageView.class);
    this.videoButtonView = videoButtonView;
    videoButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ActionPanelActionsViewHolder target = holder;
    // holder also serves as the bound flag: a second unbind finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    holder = null;

    target.ivMessageButton = null;
    target.ivCallButton = null;
    target.ivVideoButton = null;

    // Removing the listeners drops the views' references to the anonymous listeners, which capture
    // the holder.
    messageButtonView.setOnClickListener(null);
    messageButtonView = null;
    callButtonView.setOnClickListener(null);
    callButtonView = null;
    videoButtonView.setOnClickListener(null);
    videoButtonView = null;
  }
}
