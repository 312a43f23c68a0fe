/*
 * Connects HtmlAssetActivity to activity_webview for ButterKnife by assigning the WebView and
 * progress bar fields; unbind clears both fields.
 */
package com.prividor.android.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class HtmlAssetActivity_ViewBinding implements Unbinder {
    private HtmlAssetActivity target;

    /**
     * Runs during ButterKnife.bind in onCreate, before the WebViewClient is set and the URL is
     * loaded, so both fields must be set by then.
     */
    public HtmlAssetActivity_ViewBinding(HtmlAssetActivity htmlAssetActivity, View view) {
        this.target = htmlAssetActivity;
        htmlAssetActivity._webView = Utils.findRequiredViewAsType(view, R.id.webview, "field '_webView'", WebView.class);
        htmlAssetActivity._progressBar = Utils.findRequiredViewAsType(view, R.id.progressBar, "field '_progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        HtmlAssetActivity htmlAssetActivity = this.target;
        if (htmlAssetActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        htmlAssetActivity._webView = null;
        htmlAssetActivity._progressBar = null;
    }
}
