/*
 * Connects ShareActivity's view fields and click handlers to the inflated layout, and later
 * disconnects them. The constructor looks up each required view in source by id and stores it in
 * the matching target field. The search scrim and the send button also get debounced listeners
 * that call onClickSearchScrim and onClickButtonSend on the target. unbind nulls every field,
 * removes both listeners, and can run only once.
 */
package com.prividor.android.share;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ShareActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also marks the bindings as cleared.
   */
  private ShareActivity target;

  /**
   * The clickable views are kept here so unbind can remove their listeners.
   */
  private View searchScrimView;

  private View sendButtonView;

  public ShareActivity_ViewBinding(ShareActivity target, View source) {
    this.target = target;

    View view;
    // Butter Knife's findRequiredViewAsType throws if the id is missing or the view has another
    // type, and the description string appears in that message.
    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field '_recyclerView'", RecyclerView.class);
    target._editTextSharing = Utils.findRequiredViewAsType(source, R.id.edit_text_sharing, "field '_editTextSharing'", EditText.class);
    view = Utils.findRequiredView(source, R.id.search_scrim, "field '_scrimView' and method 'onClickSearchScrim'");
    target._scrimView = view;
    searchScrimView = view;
    // The debouncing listener ignores clicks that arrive right after an accepted one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSearchScrim();
      }
    });
    target._listViewSearch = Utils.findRequiredViewAsType(source, R.id.list_view_search, "field '_listViewSearch'", ListView.class);
    target._frameLayoutMediaContainer = Utils.findRequiredViewAsType(source, R.id.share_media_preview, "field '_frameLayoutMediaContainer'", FrameLayout.class);
    target._textViewNumberOfMedia = Utils.findRequiredViewAsType(source, R.id.text_view_number_of_media, "field '_textViewNumberOfMedia'", TextView.class);
    target._progressBarMediaPreview = Utils.findRequiredViewAsType(source, R.id.progress_bar_media_preview, "field '_progressBarMediaPreview'", ProgressBar.class);
    target._imageViewMediaPreview = Utils.findRequiredViewAsType(source, R.id.image_view_media_preview, "field '_imageViewMediaPreview'", ImageView.class);
    target._textViewNoContacts = Utils.findRequiredViewAsType(source, R.id.textView_no_contacts, "field '_textViewNoContacts'", TextView.class);
    // The backdrop is stored as a plain View, so no type cast is made.
    target._imageBackdropView = Utils.findRequiredView(source, R.id.image_backdrop, "field '_imageBackdropView'");
    target._progressBarSendButton = Utils.findRequiredViewAsType(source, R.id.progress_bar_send_button, "field '_progressBarSendButton'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.button_send, "field '_buttonSend' and method 'onClickButtonSend'");
    // castView checks that the found view is a Button before storing it, while the untyped view is
    // kept for the listener.
    target._buttonSend = Utils.castView(view, R.id.button_send, "field '_buttonSend'", Button.class);
    sendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickButtonSend();
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy keeps the target reachable for clearing after this.target is nulled.
    ShareActivity target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._recyclerView = null;
    target._editTextSharing = null;
    target._scrimView = null;
    target._listViewSearch = null;
    target._frameLayoutMediaContainer = null;
    target._textViewNumberOfMedia = null;
    target._progressBarMediaPreview = null;
    target._imageViewMediaPreview = null;
    target._textViewNoContacts = null;
    target._imageBackdropView = null;
    target._progressBarSendButton = null;
    target._buttonSend = null;

    // Removing the listeners stops the views from keeping the target reachable through their click
    // handlers.
    searchScrimView.setOnClickListener(null);
    searchScrimView = null;
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
