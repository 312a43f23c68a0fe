/*
 * Displays one bulletin as a web page and records it as viewed. createIntent packs the bulletin id
 * and the external id into extras. onCreate binds the views, loads the static broadcast base URL
 * with the external id appended, and marks the bulletin viewed right after starting that load.
 * Links outside the base URL are handed to other apps, and the progress bar tracks page loads.
 * onDestroy releases the view bindings.
 */
package com.prividor.android.bulletins;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

/**
 * Shows a bulletin's full content in a web view
 */
public class BulletinFullViewActivity extends ToolbarActivity
{
    private Unbinder unbinder;

    @BindView(R.id.webview) WebView _webView;
    @BindView(R.id.progressBar) ProgressBar _progressBar;

    /**
     * Reads the backTransition extra, or 0 when it is absent; onCreate keeps the toolbar title
     * only when this is 3.
     */
    private int ensureToolbar()
    {
        return getIntent().getIntExtra("backTransition", 0);
    }

    /**
     * Constructs the given activity intent
     */
    public static Intent createIntent(Context context, long bulletinId, String externalId)
    {
        Intent intent = new Intent(context, BulletinFullViewActivity.class);
        intent.putExtra("KEY_BULLETIN_ID", bulletinId);
        intent.putExtra("KEY_BULLETIN_DETAIL_ID", externalId);
        // This flag lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        // Binding must follow setContentView because the views are looked up in the inflated
        // layout; the unbinder is kept for onDestroy.
        unbinder = ButterKnife.bind(this);

        // Set the toolbar title
        setTitle("");

        final long bulletinId = getIntent().getLongExtra("KEY_BULLETIN_ID", 0);
        final String externalId = getIntent().getStringExtra("KEY_BULLETIN_DETAIL_ID");
        final String baseUrl = getString(R.string.static_broadcast_url);

        // Loads the bulletin in a webview
        final WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String resourcePath) {
                // onDestroy can already have nulled the bar by unbinding when a late page callback
                // arrives.
                if (_progressBar != null)
                    _progressBar.setVisibility(ProgressBar.GONE);

                // Fire onPageFinished for the page
                super.onPageFinished(webView, resourcePath);
            }

            @Override
            public void onPageStarted(WebView webView, String resourcePath, Bitmap bitMap) {
                if (_progressBar != null)
                    _progressBar.setVisibility(ProgressBar.VISIBLE);
                super.onPageStarted(webView, resourcePath, bitMap);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL, or one not starting with the base URL, is opened by another app, and
                // returning true keeps this web view from loading it.
                if (url == null || !url.startsWith(baseUrl)) {
                    try {
                        // If no installed app handles the link, the exception is swallowed and the
                        // navigation stays blocked.
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; ignore the navigation.
                    }
                    return true;
                }

                // False lets the web view load pages under the base URL itself.
                return false;
            }
        });
        _webView.loadUrl(baseUrl + externalId);

        // Mark the bulletin as viewed now
        BulletinReadMarker.markBulletinAsViewed(bulletinId);

        // Clear the toolbar title for every back transition other than 3
        if(ensureToolbar() != 3)
            setToolbarTitle(null);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unbinder.unbind();
    }
}
