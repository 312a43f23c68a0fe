/*
 * Shows a file in a WebView, with a progress bar and an error view that offers a retry.
 * onCreateView binds the views, styles the progress bar, sets up the WebView client and the
 * JavaScript bridge, and adds the retry listeners. A subclass then calls loadUrl; a page start
 * shows progress, and a finished load records pageLoaded and either shows the error view or starts
 * asking the page for its state. The page answers through the bridge into onStateReceived, which
 * asks again or shows the content.
 */
package com.prividor.android.files;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;

import app.util.ProgressBarStyler;

/**
 * WebView file preview. After a load finishes, it asks the page for Prividor.Files.state every 100 ms
 * until it is not "pending", then shows the content.
 */
public abstract class BaseFilePreviewFragment extends BaseFragment {

  @BindView(R.id.filePreview_progressBar) ProgressBar _progressBar;
  @BindView(R.id.filePreview_web_view) WebView _fileView;
  @BindView(R.id.filePreview_errorView) View _errorView;
  @BindView(R.id.filePreview_errorView_text) TextView _errorTextView;
  @BindView(R.id.filePreview_errorView_tryAgain) TextView _tryAgainView;

  private Unbinder unbinder;
  /**
   * Set true by any finished load, failed ones included, and never cleared in this class.
   */
  private boolean pageLoaded;

  /**
   * JavascriptInterface methods are called on a WebView background thread, which is why
   * onStateReceived posts showContent to the view's thread.
   */
  class FileStateBridge {
    @JavascriptInterface public void receiveFileState(String state) {
      onStateReceived(state);
    }
  }

  private void setupRetryListeners() {
    View.OnClickListener tryAgainListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Taps are ignored while the progress bar is visible, so a retry cannot start over a load
        // that is still running.
        if (_progressBar.getVisibility() != View.VISIBLE) {
          retryLoad();
        }
      }
    };

    _errorTextView.setOnClickListener(tryAgainListener);
    _tryAgainView.setOnClickListener(tryAgainListener);
  }

  @SuppressLint({ "JavascriptInterface", "AddJavascriptInterface" })
  private void addJavascriptBridge() {
    // The bridge name must match the name the script in injectNativeState calls.
    _fileView.addJavascriptInterface(new FileStateBridge(), "__FileStateCallback__");
  }

  private void hideErrorView() {
    _errorView.setVisibility(View.GONE);
  }

  private void stopAndHideWebView() {
    _fileView.stopLoading();
    _fileView.setVisibility(View.GONE);
  }

  /**
   * The guard matters because this runs from a delayed runnable, by which time the fragment may be
   * detached or its views unbound.
   */
  private void injectNativeState() {
    if (!isAdded() || _fileView == null) {
      return;
    }

    // The class check adds " native" to the root element only once across repeated polls, then the
    // script reports the page's state back through the bridge.
    String js = "javascript:"
        + "if (document.documentElement.className.indexOf(' native') == -1) {"
        + "  document.documentElement.className += ' native';"
        + "} "
        + "__FileStateCallback__.receiveFileState(Prividor.Files.state)";
    getWebView().loadUrl(js);
  }

  @SuppressLint("SetJavaScriptEnabled")
  protected void setupWebView() {
    _fileView.getSettings().setJavaScriptEnabled(true);
    try {
      _fileView.getSettings().setSupportZoom(true);
      _fileView.getSettings().setBuiltInZoomControls(true);
      _fileView.getSettings().setDisplayZoomControls(false);
      _fileView.getSettings().setMinimumFontSize(1);
    } catch (RuntimeException ex) {
      // zoom settings are best effort; failures are ignored
    }
    _fileView.setWebViewClient(new WebViewClient() {
      // The flag is reset at each page start, so only an error during the current load marks that
      // load as failed when onPageFinished reads it.
      private boolean hasError = false;

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onPageLoadFinished(view, url, !hasError);
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        hasError = false;
        onPageLoadStarted(view, url, favicon);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        hasError = true;
        view.stopLoading();
        onLoadError(view, errorCode, description, failingUrl);
      }
    });
    addJavascriptBridge();
  }

  protected void initProgress() {
    ProgressBarStyler.styleProgressBar(_progressBar);
    resetProgressBar();
  }

  public WebView getWebView() {
    return _fileView;
  }

  public boolean isPageLoaded () {
    return pageLoaded;
  }

  protected void resetProgressBar() {
    _progressBar.setVisibility(View.GONE);
    _progressBar.setProgress(0);
  }

  protected void retryLoad() {
    // The retry targets stay disabled until showError enables them again; subclasses add the
    // actual reload.
    _errorTextView.setEnabled(false);
    _tryAgainView.setEnabled(false);
    showProgress();
  }

  protected void scheduleStateCheck() {
    // Polling stops when getView() returns null.
    if (getView() == null) {
      return;
    }
    // Each poll schedules at most one more, and only after the page reports "pending", so polls
    // never pile up.
    getView().postDelayed(new Runnable() {
      @Override public void run() {
        injectNativeState();
      }
    }, 100);
  }

  protected void showError() {
    _errorView.setVisibility(View.VISIBLE);
    _errorTextView.setEnabled(true);
    _tryAgainView.setEnabled(true);
    // The WebView is hidden as well as stopped, so a partly loaded page is not left showing behind
    // the error view.
    stopAndHideWebView();
    resetProgressBar();
  }

  protected void showContent() {
    _fileView.setVisibility(View.VISIBLE);
    resetProgressBar();
    hideErrorView();
  }

  protected void showProgress() {
    _progressBar.setVisibility(View.VISIBLE);
  }

  protected void loadUrl(String url) {
    _fileView.loadUrl(url);
  }

  public void onStateReceived(final String state) {
    if (!isAdded() || _fileView == null) {
      return;
    }
    // The match ignores case, so "PENDING" also keeps polling; any other value, null included,
    // shows the content.
    if ("pending".equalsIgnoreCase(state)) {
      scheduleStateCheck();
    } else {
      getView().post(new Runnable() {
        @Override public void run() {
          showContent();
        }
      });
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Unbinding nulls the bound views, which is why the delayed callbacks check that _fileView is
    // not null.
    unbinder.unbind();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View layout = inflater.inflate(R.layout.fragment_file_preview, container, false);

    unbinder = ButterKnife.bind(this, layout);

    initProgress();
    setupWebView();
    setupRetryListeners();

    return layout;
  }

  protected void onPageLoadStarted(WebView view, String url, Bitmap favicon) {
    showProgress();
  }

  protected void onPageLoadFinished(WebView view, String url, boolean success) {
    // This is set before the result is checked, so a failed load also counts as loaded.
    pageLoaded = true;
    if (success) {
      scheduleStateCheck();
    } else {
      showError();
    }
  }

  /**
   * Empty by default; a failed load already reaches showError through onPageLoadFinished.
   */
  protected void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
  }
}
