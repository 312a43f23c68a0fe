/*
 * Runs the Salesforce sign-in. onResume chooses a URL to load or fetches one through the
 * dispatcher, and the WebView's client watches each navigation for the app's connect redirect. On
 * that redirect the WebView is hidden, tokens are parsed from the URL fragment and the app is
 * asked to upload them. The activity finishes with RESULT_OK once a result event reports a stored
 * account. The authUrl, pageFinished and credentialsReceived fields are shared by onResume and the
 * WebView callbacks, so returning to the screen does not reload a page that has already finished.
 */
package com.prividor.android.salesforce;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.api.SalesforceCredentials;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.signup.EnvironmentPreferences;

import app.core.AccountManager;
import app.media.failure.SalesforceAccountResult;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;
import app.util.MessageDialogFragment;
import app.util.ErrorDialogs;
import app.util.ProgressBarStyler;
import app.core.util.StringUtils;
import app.util.Toaster;

/**
 * Runs the Salesforce OAuth login in a WebView and uploads the credentials read from the redirect
 * URL. The upload's success or failure arrives as a SalesforceAccountResult event.
 */
public class SalesforceAuthFragment extends BaseFragment {
  /**
   * Set by loadAuthPage or from the stored selected URL; while it is null, onResume fetches a new
   * URL.
   */
  private String authUrl;
  /**
   * Only ever set to true, so once any page finishes, onResume stops reloading authUrl.
   */
  private boolean pageFinished;
  /**
   * After credentials are sent, a later onPageFinished leaves the progress bar up until the result
   * event arrives.
   */
  private boolean credentialsReceived;

  @BindView(R.id.authWebView) WebView _webView;
  @BindView(R.id.webViewProgressBar) ProgressBar _progressBar;

  private Unbinder unbinder;

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    // JavaScript is on for the login page, but scripts may not open windows on their own.
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    _webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView that the app handled the URL and must not load it;
        // false lets loading go on.
        return handleRedirectUrl(url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        pageFinished = true;

        if (!credentialsReceived) {
          hideProgress();
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        showProgress();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any load error gives a long toast and hides the WebView, leaving an empty screen under
        // the toolbar.
        Toaster.showLongToastRes(getActivity(), R.string.create_file_provider_generic_failure);
        view.stopLoading();
        view.setVisibility(View.GONE);
      }
    });
  }

  private void startAuthFlow() {
    showProgress();
    // Runs authUrlCallback with no input, and the fetched URL or error comes back through
    // deliverWithError.
    getApp().getDispatcher().execute(authUrlCallback, null);
  }

  private boolean isPageLoaded() {
    return pageFinished;
  }

  private boolean handleRedirectUrl(String url) {
    final String scheme_prividor = "prividor://salesforce/connect#";
    final String scheme_zinc = "zinc://salesforce/connect#";

    // Both connect schemes are accepted; any other URL is left for the WebView to load normally.
    if (!url.startsWith(scheme_prividor)
        && !url.startsWith(scheme_zinc)) {
      return false;
    }

    // Loading is stopped and the WebView hidden before parsing, so the spinner replaces the page
    // while the credentials upload.
    _webView.stopLoading();
    _webView.setVisibility(View.GONE);
    showProgress();

    final SalesforceCredentials credentials = parseCredentials(url);

    if (credentials == null) {
      showAuthError();
    } else {
      // Set before the upload so that onPageFinished from the stopped load does not hide the
      // progress bar.
      credentialsReceived = true;
      getApp().uploadSalesforceCredentials(credentials);
    }

    return true;
  }

  // parse the response url from SFDC
  public SalesforceCredentials parseCredentials(String url) {
    // Everything after the first '#' is split on '&' into key=value pairs; with no '#', indexOf
    // gives -1 and the whole URL is parsed. For 'a#x=1&access_token=T&bad', only the access token
    // T is set: 'x' is an unknown key and 'bad' has no '=' and is skipped.
    final int index = url.indexOf('#');
    final String query = url.substring(index + 1, url.length());
    final SalesforceCredentials credentials = new SalesforceCredentials();

    for (String kvp : query.split("&")) {
      // Limit 2 keeps any '=' inside a value, so 'k=a=b' gives key 'k' and value 'a=b'.
      final String[] pair = kvp.split("=", 2);
      if (pair.length < 2) {
        continue;
      }

      final String key = pair[0];
      final String value = pair[1];

      if (key.equals("access_token")) {
        credentials.setAccessToken(StringUtils.decodeUrl(value));
      } else if (key.equals("refresh_token")) {
        credentials.setRefreshToken(StringUtils.decodeUrl(value));
      } else if (key.equals("instance_url")) {
        credentials.setInstanceUrl(StringUtils.decodeUrl(value));
      }
    }

    // Returns null when isValid rejects the result, and handleRedirectUrl turns that into the auth
    // error dialog.
    return (credentials.isValid()) ? credentials : null;
  }

  private void loadAuthPage(String url) {
    authUrl = url;
    _webView.loadUrl(authUrl);
  }


  public void showAuthError() {
    final androidx.fragment.app.FragmentActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    final MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(activity);
    builder.setTitle(R.string.salesforce_auth_error);
    builder.setMessage(R.string.salesforce_auth_error_details);
    builder.setPositiveButton(R.string.ok);
    builder.setCancelable(true);
    // Shown through the activity's fragment manager; SalesforceAuthActivity, which hosts this
    // fragment, implements the dialog's PositiveListener by finishing with RESULT_CANCELED.
    builder.create().show(activity.getSupportFragmentManager(), MessageDialogFragment.TAG);
  }

  public void hideProgress() {
    // These null checks let WebView callbacks that run after unbind do nothing.
    if (_progressBar == null) {
      return;
    }

    _progressBar.setVisibility(View.GONE);
    _progressBar.setProgress(0);
  }

  public void resetProgress() {
    ProgressBarStyler.styleProgressBar(_progressBar);
    hideProgress();
  }

  public void showProgress() {
    if (_progressBar == null) {
      return;
    }

    _progressBar.setVisibility(View.VISIBLE);
  }

  // callbacks

  DebouncedTask<Void, String> authUrlCallback
      = new ApiTask<Void, String>() {
    @Override
    protected String compute(Void input) throws ApiException {
      // Throws ApiException when the API call fails; the returned OAuth URL is the page that
      // loadAuthPage opens.
      return getApp().getApiClient().fetchSalesforceAuthUrl().getOauthUrl();
    }

    @Override
    protected void deliverWithError(
        String authUrl,
        Void input,
        ApiException error) {

      // A non-null URL is loaded; otherwise showApiError toasts and finishes the activity as
      // cancelled.
      if (authUrl != null) {
        loadAuthPage(authUrl);
      } else {
        showApiError(error);
      }
    }
  };

  // ui stuff

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_auth_webview, container, false);
    unbinder = ButterKnife.bind(this, view);

    setupWebView();
    resetProgress();

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // clear cookies.
    CookieSyncManager.createInstance(AccountManager.getInstance().getContext());
    // Cookies are wiped each time the fragment is created, so the WebView does not reuse an
    // earlier Salesforce login session.
    CookieManager.getInstance().removeAllCookie();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override public void onPause() {
    getApp().getEventBus().unregister(this);
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    getApp().getEventBus().register(this);
    final ToolbarActivity activity = (ToolbarActivity) getActivity();

    if (activity != null) {
      activity.setToolbarTitleRes(R.string.createFileProvider_label);
    }

    // A stored selected URL is loaded directly. Otherwise an auth URL already fetched is reused, or
    // one is fetched from the API. A page that has already finished loading is not reloaded.
    final String selectedUrl = EnvironmentPreferences.getInstance().getSelectedUrl();

    if (selectedUrl != null) {
      authUrl = selectedUrl;
    }

    if (authUrl == null) {
      startAuthFlow();
    } else if (!isPageLoaded()) {
      _webView.loadUrl(authUrl);
    }
  }

  // event handlers

  public void onEventMainThread(SalesforceAccountResult event) {
    // Success needs no exception and a stored account; any exception shows the auth error dialog
    // instead.
    if (event.getException() == null && getStore().getSalesforceAccount() != null) {
      finishWithSuccess();
    } else if (event.getException() != null) {
      showAuthError();
    }
  }

  private void showApiError(ApiException error) {
    final androidx.fragment.app.FragmentActivity activity = getActivity();

    if (activity != null) {
      ErrorDialogs.showErrorToast(activity, error, R.string.salesforce_error);
      // RESULT_CANCELED is set before finish so that the caller can tell a failed URL fetch from a
      // completed sign-in.
      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
    }
  }

  public void finishWithSuccess() {
    final androidx.fragment.app.FragmentActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    // RESULT_OK is set only here, after a result event with no exception and a stored account.
    activity.setResult(Activity.RESULT_OK);
    activity.finish();
  }
}
