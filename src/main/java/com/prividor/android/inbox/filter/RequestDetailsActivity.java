/*
 * Shows a web page in a screen whose URL, optional title and back-animation code arrive as intent
 * extras. The createIntent overloads write those extras, with an empty name when none is given,
 * and onCreate reads them back. It loads the page with JavaScript on and shows the progress bar
 * between page start and page finish. Every link the page tries to follow is handed to an external
 * ACTION_VIEW activity instead of loading in place. Leaving by the back key or the toolbar home
 * button finishes the screen and then plays the stored transition.
 */
package com.prividor.android.inbox.filter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.prividor.android.activity.ToolbarActivity;

import app.util.ActivityTransitions;

public class RequestDetailsActivity extends ToolbarActivity {
    @BindView(R.id.webview) WebView _webView;
    @BindView(R.id.progressBar) ProgressBar _progressBar;
    private static final String DETAILS_URL_KEY = "DETAILS_URL_KEY";
    private static final String NAME_KEY = "NAME_KEY";
    private Unbinder unbinder;

    private int getBackTransition() {
        // Falls back to 0 when the launching intent carries no transition code.
        return getIntent().getIntExtra("backTransition", 0);
    }

    public static Intent createIntent(Context context, int backTransition, String url) {
        final Intent intent = new Intent(context, RequestDetailsActivity.class);
        intent.putExtra(DETAILS_URL_KEY, url);
        // An empty name makes onCreate keep the default title.
        intent.putExtra(NAME_KEY, "");
        intent.putExtra("backTransition", backTransition);
        return intent;
    }

    public static Intent createIntent(Context context, int backTransition, String url, String name) {
        final Intent intent = new Intent(context, RequestDetailsActivity.class);
        intent.putExtra(DETAILS_URL_KEY, url);
        intent.putExtra(NAME_KEY, name);
        intent.putExtra("backTransition", backTransition);
        return intent;
    }

    protected String ensureToolbar() {
        // Despite its name, this returns the page URL from the intent, or null when that extra is
        // absent.
        return getIntent().getStringExtra(DETAILS_URL_KEY);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is applied after super.onBackPressed, so it animates the activity that is
        // finishing.
        ActivityTransitions.applyTransition(this, getBackTransition());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String displayName = getIntent().getStringExtra(NAME_KEY);
        // Only a non-null, non-empty name replaces the screen title.
        if(displayName != null && !displayName.isEmpty()) {
            setTitle(getIntent().getStringExtra(NAME_KEY));
        }
        // Binding must happen before the web view and progress bar are used below, since those
        // fields stay null until then.
        unbinder= ButterKnife.bind(this);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                _progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; ignore the navigation.
                }
                return true;
            }
        });
        _webView.loadUrl(ensureToolbar());
        // Only transition code 3 keeps the toolbar title; every other code clears it.
        if(getBackTransition() != 3) {
            setToolbarTitle(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding nulls the bound view fields; a second unbind throws.
        unbinder.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button goes through onBackPressed so the same back transition is applied.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
