/*
 * Hosts a WebView that runs a single-sign-on authorize page, prefills the user's e-mail on two
 * kinds of provider page, and watches navigations for a redirect or cancel URL. Callers build it
 * through newInstance, which sets the e-mail, authorize URL, redirect prefix and cancel prefix
 * before the fragment is shown. onResume loads authUrl until some page has finished loading.
 * shouldOverrideUrlLoading sends each navigation to handleUrl. A redirect carrying a query is
 * parsed for token and require_profile, then posted on the app event bus as
 * SsoProfileRequiredEvent or SignInCodeEvent. A cancel URL or a missing token signs out and posts
 * AuthorizeEmailEvent.
 */
package com.prividor.android.signup;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.api.Authorization;

import org.json.JSONObject;

import app.core.AppLogger;
import app.prefs.SsoProfileRequiredEvent;
import app.model.results.AuthorizeEmailEvent;
import app.media.result.SignInCodeEvent;
import app.model2.Contact;
import app.util.ProgressBarStyler;
import app.core.util.StringUtils;
import app.util.Toaster;

public class SsoAuthorizeFragment extends BaseFragment {

    public static final String tag = SsoAuthorizeFragment.class.getSimpleName();

    private WebView webView;
    private ProgressBar progressBar;

    private MenuItem skipMenuItem;
    /**
     * Navigations starting with this prefix count as the user cancelling SSO; the value is set
     * through newInstance.
     */
    private String cancelUrlPrefix;

    private String authUrl;
    /**
     * Navigations starting with this prefix and carrying a '?' leave the web page and are parsed
     * by parseRedirectParams.
     */
    private String redirectPrefix;
    /**
     * Holds the decoded token parameter of the redirect. If the redirect has none, it stays null,
     * and handleRedirect then cancels.
     */
    private String ssoToken;
    /**
     * True only when the redirect's require_profile parameter decodes to exactly "true". If the
     * parameter is absent, the field keeps its earlier value.
     */
    private boolean requireProfile;

    private String email;
    /**
     * Set after the first finished load. It stops a repeat prefill and stops onResume from reloading
     * authUrl.
     */
    private boolean pageLoaded;
    /**
     * Set once the token has gone out as SignInCodeEvent. After that, onPageFinished leaves the
     * progress bar showing.
     */
    private boolean tokenRequested;

    /**
     * Returns null when no e-mail was set. In that case cancelSso skips hiding the page and
     * posting its event.
     */
    private Contact getEmailDomain() {
        Contact result = null;
        if (email != null) {
            result = Contact.newBuilder(email).build();
        }
        return result;
    }

    private boolean isPageLoaded() {
        return pageLoaded;
    }

    /**
     * Stops the current load and swaps the web view for the progress bar. It is used when the flow
     * leaves the web page for a redirect or a cancellation.
     */
    private void hideWebView() {
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        showProgress();
    }

    /**
     * Sign-out runs in every case. The menu, web view and AuthorizeEmailEvent steps run only when
     * an e-mail was set.
     */
    private void cancelSso() {

        getApp().signOut();

        Contact contact = getEmailDomain();
        if (contact != null) {
            // best to cut off the menu before changing screens.
            if (this.skipMenuItem != null) {
                this.skipMenuItem.setEnabled(false);
            }
            // hide the now inactive web view
            hideWebView();
            // post the cancellation event
            getApp().getEventBus().post(new AuthorizeEmailEvent(contact, Authorization.CODE_MODE_SCHEME));
        }
    }

    /**
     * Posts the SSO token, not the e-mail, as a SignInCodeEvent, so parseRedirectParams must have
     * set ssoToken first.
     */
    private void submitEmail() {
        // best to cut off the menu before changing screens.
        if (this.skipMenuItem != null) {
            this.skipMenuItem.setEnabled(false);
        }
        getApp().getEventBus().post(new SignInCodeEvent(ssoToken));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View view) {
        webView = view.findViewById(R.id.authWebView);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the prefill scripts that onPageFinished injects. Pages still
        // cannot open windows on their own.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageLoaded) {
                    // prefill the e-mail field on the first load only
                    if (url.contains("okta")) {
                        // JSONObject.quote wraps the e-mail as an escaped JavaScript string
                        // literal, so the address is inserted as data rather than as code. This
                        // script depends on the page defining the $ function.
                        view.loadUrl(
                                "javascript:( " +
                                        "function () { " +
                                        "$('#user-signin').val(" + JSONObject.quote(email) + ");" +
                                        "$('.sb-close').click();" +
                                        "} ) ()");
                    } else if (url.contains("onelogin")) {
                        // The other provider page gets its first element named email filled
                        // through the DOM. URLs matching neither marker get no prefill.
                        view.loadUrl(
                                "javascript:( " +
                                        "function () { " +
                                        "document.getElementsByName('email')[0].value = " + JSONObject.quote(email) + ";" +
                                        "} ) ()");
                    }
                }
                // Set on every finished load. As a result, the prefill above runs for the first
                // page only, and onResume does not restart the flow.
                pageLoaded = true;

                // keep this on during token parsing
                if (!tokenRequested) {
                    hideProgress();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every navigation start shows the progress bar, and onPageFinished hides it
                // again.
                showProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toaster.showLongToastRes(getActivity(), R.string.internet_connection_error);
                view.stopLoading();
                // keep this out of sight
                view.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the redirect or cancel URL itself.
                // Any other URL returns false and loads normally.
                return handleUrl(url);
            }
        });
    }

    private boolean handleUrl(String url) {
        boolean result = false;

        if (url.startsWith(redirectPrefix) && url.contains("?")) {
            hideWebView();
            handleRedirect(url);
            result = true;
        } else if (url.startsWith(cancelUrlPrefix)) {
            cancelSso();
            result = true;
        }

        return result;
    }

    /**
     * Chooses one of three outcomes. With no token it cancels. With require_profile true it posts
     * SsoProfileRequiredEvent. Otherwise it submits the token and marks it requested.
     */
    private void handleRedirect(String url) {
        this.parseRedirectParams(url);
        if (ssoToken == null) {
            // something went wrong. There was no token in the redirect url.
            cancelSso();
        } else if (requireProfile) {
            // A profile is required, so the token goes out as SsoProfileRequiredEvent and tokenRequested stays
            // false.
            getApp().getEventBus().post(new SsoProfileRequiredEvent(ssoToken));
        } else {
            submitEmail();
            // Set after the post, so any later onPageFinished keeps the progress bar visible while
            // the sign-in is handled.
            tokenRequested = true;
        }
    }

    /**
     * Resetting the progress to 0 gives the next load a fresh bar.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void parseRedirectParams(String oauthData) {
        String paramsString = oauthData.substring(oauthData.indexOf('?') + 1, oauthData.length());

        String[] paramsArray = paramsString.split("&");
        for (String s : paramsArray) {
            String[] tokenPair = s.split("=", 2);
            if (tokenPair.length < 2) {
                continue;
            }
            String name = tokenPair[0];
            String value = tokenPair[1];
            if (name.equals("token")) {
                ssoToken = StringUtils.decodeUrl(value);
            } else if (name.equals("require_profile")) {
                String temp = StringUtils.decodeUrl(value);
                requireProfile = temp != null && (temp.equals("true"));
            }
        }
    }

    /**
     * Plain field setters called by newInstance before the fragment is shown. authUrl is first
     * read in onResume.
     */
    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public void setEmail(String currentEmail) {
        this.email = currentEmail;
    }

    public void setCancelUrlPrefix(String cancelUrlPrefix) {
        this.cancelUrlPrefix = cancelUrlPrefix;
    }

    public void setRedirectPrefix(String redirectPrefix) {
        this.redirectPrefix = redirectPrefix;
    }

    @Override
    public void onPause() {
        // A null activity skips the action-bar change. Otherwise the host is cast to
        // LoginActivity.
        LoginActivity act = (LoginActivity)getActivity();
        if (act != null) {
            act.hideActionBar();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_signup_sso);

        LoginActivity act = (LoginActivity)getActivity();
        if (act != null) {
            act.styleSsoActionBar();
        }
        // Loads authUrl only while no page has finished. Returning to the fragment therefore keeps
        // the current page.
        if (!isPageLoaded()) {
            webView.loadUrl(this.authUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;  // return false means not handled

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            // Skip logs a cancel trace, then takes the same path as a cancel URL.
            case R.id.sso_skip:
                AppLogger.logResourceTrace(
                        R.string.event_signup_category,
                        R.string.event_action_cancel,
                        R.string.event_signup_ssoCancelled);
                cancelSso();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu runs and the skip item can appear.
        setHasOptionsMenu(true);
    }

    public static SsoAuthorizeFragment newInstance(String email,
                                                   String authUrl,
                                                   String redirectPrefix,
                                                   String cancelUrlPrefix) {

        SsoAuthorizeFragment result = new SsoAuthorizeFragment();

        result.setEmail(email);
        result.setAuthUrl(authUrl);
        result.setRedirectPrefix(redirectPrefix);
        result.setCancelUrlPrefix(cancelUrlPrefix);

        return result;
    }

    public void setupProgressBar(View view) {
        progressBar = view.findViewById(R.id.webViewProgressBar);
        ProgressBarStyler.styleProgressBar(progressBar);
        hideProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sso_authorize, container, false);

        // Force the CookieSyncManager into existence
        CookieSyncManager.createInstance(inflater.getContext());
        // Wipe out all the cookies
        CookieManager.getInstance().removeAllCookie();
        // Cookies are cleared each time the view is created, so the authorize page starts with no
        // stored session.
        this.setupWebView(view);
        // The progress bar is bound here, before onResume starts a load, because page callbacks
        // call showProgress and hideProgress.
        this.setupProgressBar(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The skip item appears only when the account supports SSO or code mode and SSO is not
        // enforced. Otherwise skipMenuItem stays null, which the null checks in cancelSso and
        // submitEmail allow.
        if ((getStore().getAccount().isSsoSupported() || getStore().getAccount().isCodeModeSupported())
                && !getStore().getAccount().isEnforceSso()) {
            inflater.inflate(R.menu.sso_activity, menu);
            // Keeps the menu's first item as the skip item, so that cancelSso and submitEmail can
            // disable it.
            skipMenuItem = menu.getItem(0);
        }
    }
}
