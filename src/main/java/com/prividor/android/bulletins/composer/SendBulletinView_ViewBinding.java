/*
 * Fills in the eight bound fields of a SendBulletinView from its inflated layout, and unbind nulls
 * them again. SendBulletinView creates a new binding each time it binds, so a detach followed by
 * an attach uses a fresh instance.
 */
package com.prividor.android.bulletins.composer;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.bulletins.FeedBulletinView;

public class SendBulletinView_ViewBinding implements Unbinder {
  private SendBulletinView target;

  /**
   * Every lookup is required: a missing id or a view of the wrong type throws an exception naming
   * the field, and binding stops there.
   */
  public SendBulletinView_ViewBinding(SendBulletinView target, View source) {
    this.target = target;

    target._backButton = Utils.findRequiredViewAsType(source, R.id.toolbar_back_button, "field '_backButton'", AppCompatImageButton.class);
    target._pageTitle = Utils.findRequiredViewAsType(source, R.id.pageTitle, "field '_pageTitle'", TextView.class);
    target._sendButton = Utils.findRequiredViewAsType(source, R.id.toolbar_send_button, "field '_sendButton'", AppCompatImageButton.class);
    target._editDoneButton = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_done_button, "field '_editDoneButton'", TextView.class);
    target._bulletinPreview = Utils.findRequiredViewAsType(source, R.id.bulletin_preview, "field '_bulletinPreview'", FeedBulletinView.class);
    target._expirationText = Utils.findRequiredViewAsType(source, R.id.bulletin_send_expiration, "field '_expirationText'", TextView.class);
    target._sentAsExpandlist = Utils.findRequiredViewAsType(source, R.id.sent_as_expandlist, "field '_sentAsExpandlist'", ExpandableListView.class);
    target._sendingSnackbar = Utils.findRequiredViewAsType(source, R.id.bulletin_send_snackbar, "field '_sendingSnackbar'", TextView.class);
  }

  @Override
  public void unbind() {
    SendBulletinView target = this.target;
    // A binding can be cleared only once, so the view must drop its unbinder after calling this,
    // as onDetachedFromWindow does.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._backButton = null;
    target._pageTitle = null;
    target._sendButton = null;
    target._editDoneButton = null;
    target._bulletinPreview = null;
    target._expirationText = null;
    target._sentAsExpandlist = null;
    target._sendingSnackbar = null;
  }
}
