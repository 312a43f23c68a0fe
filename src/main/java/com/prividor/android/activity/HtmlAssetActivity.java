/*
 * Base screen that shows a page in a WebView, with a progress bar visible while the page loads.
 * Subclasses supply the URL through getAssetUrl, which onCreate loads after the views are bound.
 * Back and toolbar-up both finish through onBackPressed, which applies the transition id passed in
 * the intent extras.
 */
package com.prividor.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;

import app.util.ActivityTransitions;

public abstract class HtmlAssetActivity extends ToolbarActivity {
    @BindView(R.id.progressBar)
    ProgressBar _progressBar;
    @BindView(R.id.webview)
    WebView _webView;
    private Unbinder unbinder;

    private int getBackTransition() {
        // The transition id comes from the launching intent and defaults to 0 when absent.
        return getIntent().getIntExtra("backTransition", 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied right after the superclass finishes the activity, so it governs the closing
        // transition.
        ActivityTransitions.applyTransition(this, getBackTransition());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_webview);
        this.unbinder = ButterKnife.bind(this);
        // The progress bar appears on each page start and hides on each page finish, including
        // pages reached through links.
        this._webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                HtmlAssetActivity.this._progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                HtmlAssetActivity.this._progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, bitmap);
            }
        });
        // getAssetUrl is called during onCreate, so subclasses must be able to return it before
        // their own setup has finished.
        this._webView.loadUrl(getAssetUrl());
        // The toolbar title is cleared unless the back transition is 3.
        if (getBackTransition() != 3) {
            setToolbarTitle(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbinder.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up button goes through onBackPressed so that it gets the same transition as
        // the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected abstract String getAssetUrl();
}
