/*
 * Binds the request details screen's views: the constructor finds the web view and progress bar by
 * id under the given root view and assigns them to the activity's fields, and Butter Knife throws
 * if either is missing or of another type. unbind clears both fields.
 */
package com.prividor.android.inbox.filter;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class RequestDetailsActivity_ViewBinding implements Unbinder {
  private RequestDetailsActivity target;

  public RequestDetailsActivity_ViewBinding(RequestDetailsActivity target, View source) {
    this.target = target;

    target._webView = Utils.findRequiredViewAsType(source, R.id.webview, "field '_webView'", WebView.class);
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field '_progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    RequestDetailsActivity target = this.target;
    // The target is nulled on the first unbind, so calling it a second time fails.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._webView = null;
    target._progressBar = null;
  }
}
