/*
 * Connects the call-to-action button to FeedBulletinView.onClickCta through a debouncing listener.
 * unbind removes the listener and then lets the superclass clear its bindings. A second unbind
 * throws IllegalStateException.
 */
package com.prividor.android.bulletins;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class FeedBulletinView_ViewBinding extends BulletinView_ViewBinding {
  private FeedBulletinView target;

  private View ctaButton;

  public FeedBulletinView_ViewBinding(final FeedBulletinView target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bulletin_dialog_cta_button, "method 'onClickCta'");
    this.ctaButton = view;
    // The debouncing listener ignores rapid repeated taps, so one tap does not mark the bulletin
    // viewed or open the link several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCta();
      }
    });
  }

  @Override
  public void unbind() {
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Removing the listener stops taps after unbind from calling into the released view.
    this.ctaButton.setOnClickListener(null);
    this.ctaButton = null;

    super.unbind();
  }
}
