/*
 * Shows a card's detail page in a WebView, loading either an external URL or a page made of the
 * static drill-in base URL plus a template id, both read from the intent. onCreate picks the URL,
 * enables JavaScript and exposes the JsBridge only to pages under the static base. It also
 * installs a WebViewClient that toggles the progress bar and hands other links to outside apps.
 * When an external URL was given, the options menu offers to open it in a browser.
 */
package com.prividor.android.conversation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

public class MessageCardDetailActivity extends ToolbarActivity
{
    /**
     * Name of the global JavaScript object through which page scripts reach the JsBridge.
     */
    private static String jsInterfaceName = "ZincAndroid";
    /**
     * Static, so all instances share it and each onCreate overwrites it.
     */
    private static String templateId = null;
    /**
     * Command, compared ignoring case, that makes receiveFromJs close the screen.
     */
    private static String closeViewCommand = "close-view";
    @BindView(R.id.webview) WebView _webView;
    @BindView(R.id.progressBar) ProgressBar _progressBar;

    private String externalUrl;
    private JsBridge jsBridge;
    private Unbinder unbinder;

    public class JsBridge
    {
        Context context;
        JsBridge(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void receiveFromJs(String command, String data)
        {
            // Every received command shows its data as a short toast; only the close command also
            // finishes the activity.
            Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
            if(command.equalsIgnoreCase(closeViewCommand))
            {
                finish();
            }
        }

        @JavascriptInterface
        public void sendToJs(String command, String data)
        {

        }

        @JavascriptInterface
        public void showToast(String toast)
        {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }


    private int getBackTransition()
    {
        return getIntent().getIntExtra("backTransition", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        unbinder = ButterKnife.bind(this);

        externalUrl = getIntent().getStringExtra("KEY_EXTERNAL_WEB_URL");
        templateId = getIntent().getStringExtra("KEY_TEMPLATE_ID");
        if (getIntent().getStringExtra("KEY_TITLE") != null)
        {
            setTitle(getIntent().getStringExtra("KEY_TITLE"));
        }
        else
        {
            setTitle("");
        }

        // With neither source there is nothing to load, so the screen closes.
        if(externalUrl == null && templateId == null)
        {
            finish();
            return;
        }

        String url = externalUrl;
        // A template id takes precedence: when both extras are set, the template page loads, and
        // externalUrl is used only by the menu item.
        if(templateId != null)
        {
            url = getString(R.string.static_drill_in_url) + templateId;
        }

        _webView.getSettings().setJavaScriptEnabled(true);
        jsBridge = new JsBridge(this);
        // the app-specific bridge is only offered to pages under the static_drill_in_url
        if (url != null && url.startsWith(getString(R.string.static_drill_in_url)))
        {
            _webView.addJavascriptInterface(jsBridge, jsInterfaceName);
        }

        // Remote WebView debugging is turned on only for debuggable builds on versions above
        // KitKat.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                _progressBar.setVisibility(View.GONE);

            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                _progressBar.setVisibility(View.VISIBLE);
               super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

            // only execute the app-specific functionality if the url starts with the static_drill_in_url
            // if not, then just treat the url as an external web address
            if (url != null && url.startsWith(getString(R.string.static_drill_in_url)))
            {
                // Returning false lets the WebView load static pages itself.
                return false;
            }
            else
            {
                try
                {
                    view. getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e)
                {
                    // no installed app handles this link, so the load is simply cancelled
                }
            }
            // Returning true stops the WebView from loading the URL, whether or not an outside app
            // took it.
            return true;
        }
        });

        _webView.loadUrl(url);

        if(getBackTransition() != 3)
        {
            setToolbarTitle(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu, and with it the open_as_external item, exists only for a non-empty
        // externalUrl, so the handler below always has a URL to parse.
        if(externalUrl != null && !externalUrl.isEmpty())
        {
            getMenuInflater().inflate(R.menu.card_detail_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the ButterKnife bindings from onCreate.
        unbinder.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.open_as_external:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(externalUrl));
                startActivity(browserIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
