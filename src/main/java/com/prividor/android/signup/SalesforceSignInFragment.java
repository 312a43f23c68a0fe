/*
 * Runs the web sign-in flow in a WebView. The WebView loads the selected environment URL. When a
 * page redirects to one of two custom connect URLs, the token part after '#' is parsed into
 * credentials and handed to the app for upload. The WebViewClient drives the progress bar and
 * intercepts redirects through handleRedirectUrl(). The fragment listens on the app event bus
 * between onResume() and onPause(). A SalesforceAccountResult with an exception shows an error
 * dialog and returns to the welcome screen. Otherwise the activity finishes with RESULT_OK once a
 * primary contact exists.
 */
package com.prividor.android.signup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.api.SalesforceCredentials;

import app.core.AccountManager;
import app.media.failure.SalesforceAccountResult;
import app.prefs.ShowWelcomeScreenEvent;
import app.util.MessageDialogFragment;
import app.util.ProgressBarStyler;
import app.core.util.StringUtils;
import app.util.Toaster;

public class SalesforceSignInFragment extends BaseFragment {
    public static final String TAG = SalesforceSignInFragment.class.getSimpleName();

    @BindView(R.id.webViewProgressBar)
    ProgressBar _progressBar;

    @BindView(R.id.authWebView)
    WebView _webView;

    /**
     * Read from the environment preference on each resume and loaded into the WebView.
     */
    private String currentUrl;
    private boolean pageLoaded;
    /**
     * Once credentials have been parsed, this flag stops later page-finished callbacks from hiding
     * the progress bar. The bar therefore stays up while the upload result is awaited.
     */
    private boolean credentialsReceived;

    private Unbinder _unbinder;

    /**
     * JavaScript is enabled for the sign-in page, but scripts may not open windows by themselves.
     * This must run after binding, because it uses _webView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;

                if (!credentialsReceived) {
                    hideProgressBar();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar is shown at every page start, including redirects within the sign-in
                // page.
                showProgressBar();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, a fixed toast is shown and the WebView is stopped and hidden.
                // The fragment stays on screen, so its cancel view can still be used.
                String messageText = "Something went wrong.";
                Toaster.showLongToast(getActivity(), messageText);
                view.stopLoading();
                view.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Returning false
                // lets ordinary pages load.
                return handleRedirectUrl(url);
            }
        });
    }

    /**
     * Only URLs that start with one of the two connect prefixes are handled. For those, the method
     * returns true whether or not parsing succeeds. All other URLs return false. On a match, the
     * WebView is stopped and hidden and the bar is shown, all before parsing.
     */
    private boolean handleRedirectUrl(String url) {
        if (url.startsWith("prividor://salesforce/connect#") ||
            url.startsWith("zinc://salesforce/connect#")) {
            _webView.stopLoading();
            _webView.setVisibility(View.GONE);
            showProgressBar();
            SalesforceCredentials credentials = parseCredentials(url);
            if (credentials == null) {
                showAuthError();
                return true;
            }

            // Set only after parsing succeeds. A failed parse shows the error and cancels
            // instead.
            credentialsReceived = true;
            // Success is not reported here. The activity is finished only from
            // onEventMainThread(), once a result event arrives.
            getApp().uploadSalesforceSignIn(credentials);

            return true;
        }

        return false;
    }

    /**
     * Applies the bar style and starts the bar hidden. It is called once per created view.
     */
    public void resetProgressBar() {
        ProgressBarStyler.styleProgressBar(_progressBar);
        hideProgressBar();
    }

    public void hideProgressBar() {
        // The bar is null before onCreateView() binds it and after onDestroyView() unbinds it.
        // Calls made in those windows do nothing.
        if (_progressBar == null) {
            return;
        }

        _progressBar.setVisibility(View.GONE);
        // Progress is reset to 0 so that the next time the bar is shown it starts empty.
        _progressBar.setProgress(0);
    }

    public void showAuthError() {
        FragmentActivity activity = getActivity();
        // When getActivity() returns null, there is nothing to show the dialog on.
        if (activity == null) {
            return;
        }

        // Builds a dialog that cannot be cancelled and has only an OK button. It is shown on the
        // activity's fragment manager.
        MessageDialogFragment.AlertDialogBuilder builder = new MessageDialogFragment.AlertDialogBuilder(activity);
        builder.setTitle(R.string.salesforce_auth_error);
        builder.setMessage(R.string.salesforce_auth_error_details);
        builder.setPositiveButton(R.string.ok);
        builder.setCancelable(false);

        builder.create().show(activity.getSupportFragmentManager(), MessageDialogFragment.TAG);

        // The sign-in is cancelled back to the welcome screen, which stays under the dialog.
        onClickCancel();
    }

    public void finishWithSuccess() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The result code tells the launching activity that sign-in succeeded before this activity
        // closes.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public void showProgressBar() {
        if (_progressBar == null) {
            return;
        }

        _progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear any stored web session cookies before signing in
        CookieSyncManager.createInstance(AccountManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    // -------------------------------------------------------------------------
    // Parsing

    public SalesforceCredentials parseCredentials(String url) {
        // Treats everything after the first '#' as '&'-separated key=value pairs. For example,
        // "...#access_token=A&refresh_token=R&x=1&flag" stores A and R, each passed through
        // decodeUrl. It skips "x", an unknown key, and "flag", which has no '='. A key that
        // appears twice keeps its later value.
        SalesforceCredentials creds = new SalesforceCredentials();
        // Without a '#', indexOf returns -1 and the whole URL is parsed. handleRedirectUrl() only
        // passes URLs whose prefix ends in '#'.
        String components = url.substring(url.indexOf('#') + 1, url.length());

        for (String paramString : components.split("&")) {
            // The limit of 2 splits only at the first '=', so a value that itself contains '='
            // stays whole.
            String[] pairs = paramString.split("=", 2);
            if (pairs.length < 2) {
                continue;
            }
            String key = pairs[0];
            String value = pairs[1];

            if (key.equals("access_token")) {
                creds.setAccessToken(StringUtils.decodeUrl(value));
            } else if (key.equals("refresh_token")) {
                creds.setRefreshToken(StringUtils.decodeUrl(value));
            } else if (key.equals("instance_url")) {
                creds.setInstanceUrl(StringUtils.decodeUrl(value));
            }
        }

        // Returns null whenever the credentials object reports itself invalid. handleRedirectUrl()
        // treats null as an auth error.
        if (!creds.isValid()) {
            return null;
        }

        return creds;
    }

    // -------------------------------------------------------------------------
    // Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_sign_in, container, false);
        _unbinder = ButterKnife.bind(this, view);

        // Both calls use the bound views, so they must come after bind().
        setupWebView();
        resetProgressBar();

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        _unbinder.unbind();
    }

    @Override
    public void onPause() {
        getApp().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause(), so results are received only between those two
        // calls.
        getApp().getEventBus().register(this);

        this.currentUrl = EnvironmentPreferences.getInstance().getSelectedUrl();
        // The page is loaded again on every resume, so returning to the fragment restarts the
        // sign-in page.
        _webView.loadUrl(currentUrl);
    }

    @OnClick(R.id.cancel)
    public void onClickCancel() {
        // Cancelling only posts the welcome-screen event. The WebView state and any upload already
        // started are left as they are.
        ShowWelcomeScreenEvent prefListener = new ShowWelcomeScreenEvent();
        AccountManager.getInstance().getEventBus().post(prefListener);
    }

    /**
     * Handles the result of the sign-in; a non-null exception means it failed.
     */
    public void onEventMainThread(SalesforceAccountResult event) {
        // If there is no exception and no primary contact yet, nothing changes and the progress
        // bar stays visible.
        if (event.getException() != null) {
            showAuthError();
        } else if (getApp().getPrimaryContact() != null) {
            finishWithSuccess();
        }
    }
}
