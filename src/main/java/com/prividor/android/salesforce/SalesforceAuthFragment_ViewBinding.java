/*
 * Fills SalesforceAuthFragment's WebView and progress bar fields from the inflated layout by id,
 * failing if either is absent or of another type. On unbind it sets both back to null, and a
 * second unbind throws IllegalStateException.
 */
package com.prividor.android.salesforce;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SalesforceAuthFragment_ViewBinding implements Unbinder {
  private SalesforceAuthFragment target;

  public SalesforceAuthFragment_ViewBinding(SalesforceAuthFragment target, View source) {
    this.target = target;

    target._webView = Utils.findRequiredViewAsType(source, R.id.authWebView, "field '_webView'", WebView.class);
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.webViewProgressBar, "field '_progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SalesforceAuthFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._webView = null;
    target._progressBar = null;
  }
}
