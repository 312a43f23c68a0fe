/*
 * Connects BulletinDialogFragment to its dialog content. The CTA view is found by id, cast to
 * Button for the _ctaButton field and given a click listener. The title and sender close buttons
 * are wired the same way to their handlers. Debouncing listeners forward each click to the
 * fragment's method. unbind clears the field and all three listeners, and throws if run twice.
 */
package com.prividor.android.bulletins;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BulletinDialogFragment_ViewBinding implements Unbinder {
  private BulletinDialogFragment target;

  private View ctaView;

  private View titleCloseView;

  private View senderCloseView;

  public BulletinDialogFragment_ViewBinding(final BulletinDialogFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bulletin_dialog_cta_button, "field '_ctaButton' and method 'onClickCta'");
    // The same view serves as the field and the click target, so one required lookup covers both.
    target._ctaButton = Utils.castView(view, R.id.bulletin_dialog_cta_button, "field '_ctaButton'", Button.class);
    ctaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCta();
      }
    });
    view = Utils.findRequiredView(source, R.id.bulletin_dialog_title_close_button, "method 'onClickTitleClose'");
    titleCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTitleClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.bulletin_dialog_sender_close_button, "method 'onClickSenderClose'");
    senderCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSenderClose();
      }
    });
  }

  @Override
  public void unbind() {
    BulletinDialogFragment target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._ctaButton = null;

    ctaView.setOnClickListener(null);
    ctaView = null;
    titleCloseView.setOnClickListener(null);
    titleCloseView = null;
    senderCloseView.setOnClickListener(null);
    senderCloseView = null;
  }
}
