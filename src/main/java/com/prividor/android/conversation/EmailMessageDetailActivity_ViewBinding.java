/*
 * Binds nine views of EmailMessageDetailActivity's layout to its fields and clears them again.
 * Every lookup is required, so the constructor throws when any id is missing or has a different
 * view type. unbind nulls the same nine fields and works once per binding.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EmailMessageDetailActivity_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; null means the bindings are already cleared.
   */
  private EmailMessageDetailActivity target;

  public EmailMessageDetailActivity_ViewBinding(EmailMessageDetailActivity target, View source) {
    this.target = target;

    target._textViewBotName = Utils.findRequiredViewAsType(source, R.id.action_bar_bot_name, "field '_textViewBotName'", TextView.class);
    target._fromHeader = Utils.findRequiredViewAsType(source, R.id.email_header_from, "field '_fromHeader'", TextView.class);
    target._subjectHeader = Utils.findRequiredViewAsType(source, R.id.email_header_subject, "field '_subjectHeader'", TextView.class);
    target._timestampHeader = Utils.findRequiredViewAsType(source, R.id.email_header_timestamp, "field '_timestampHeader'", TextView.class);
    target._textViewAvatar = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar, "field '_textViewAvatar'", TextView.class);
    target._imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_image, "field '_imageViewAvatar'", ImageView.class);
    target._imageViewFavoriteBadge = Utils.findRequiredViewAsType(source, R.id.composer_contact_avatar_favorite_badge, "field '_imageViewFavoriteBadge'", ImageView.class);
    target._webView = Utils.findRequiredViewAsType(source, R.id.webview_email_detail, "field '_webView'", WebView.class);
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.webview_progress_bar, "field '_progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    EmailMessageDetailActivity target = this.target;
    // A second unbind call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._textViewBotName = null;
    target._fromHeader = null;
    target._subjectHeader = null;
    target._timestampHeader = null;
    target._textViewAvatar = null;
    target._imageViewAvatar = null;
    target._imageViewFavoriteBadge = null;
    target._webView = null;
    target._progressBar = null;
  }
}
