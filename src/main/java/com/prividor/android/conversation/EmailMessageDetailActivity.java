/*
 * Shows one email-style message from a bot contact: the bot's name and avatar, a From/Subject/time
 * header, and the HTML body loaded from the message's URL in a WebView. The contact and the
 * message both come as Parcelable extras that createIntent puts in. onCreate binds the views,
 * fills the header, sets up the WebView and progress bar, and only then loads the URL. The
 * WebViewClient shows the progress bar when a page starts and hides it when the page finishes. A
 * load error hides the WebView and shows a connection snackbar.
 */
package com.prividor.android.conversation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.AvatarBinder;
import app.util.ProgressBarStyler;
import app.util.SnackbarUtils;
import app.util.TimeFormats;

public class EmailMessageDetailActivity extends ToolbarActivity {

	@BindView(R.id.action_bar_bot_name) TextView _textViewBotName;
	@BindView(R.id.email_header_from) TextView _fromHeader;
	@BindView(R.id.email_header_subject) TextView _subjectHeader;
	@BindView(R.id.email_header_timestamp) TextView _timestampHeader;
	@BindView(R.id.composer_contact_avatar) TextView _textViewAvatar;
	@BindView(R.id.composer_contact_avatar_image) ImageView _imageViewAvatar;
	@BindView(R.id.composer_contact_avatar_favorite_badge) ImageView _imageViewFavoriteBadge;
	@BindView(R.id.webview_email_detail) WebView _webView;
	@BindView(R.id.webview_progress_bar) ProgressBar _progressBar;

	/**
	 * These extra keys must match the ones read in bindBotInfo and onCreate.
	 */
	public static Intent createIntent(Context context, Contact botContact, MessageInfo messageInfo) {
		return new Intent(context, EmailMessageDetailActivity.class)
				.putExtra("extraBotContactInfo", botContact)
				.putExtra("extraMessageInfo", messageInfo);
	}


	private void bindBotInfo() {
		final Intent intent = getIntent();
		// Not null-checked, so the activity needs an intent built by createIntent.
		final Contact botContact = intent.getParcelableExtra("extraBotContactInfo");
		_textViewBotName.setText(botContact.getDisplayName());

		AvatarBinder.bindAvatar(_textViewAvatar, _imageViewAvatar, botContact);
	}

	private void bindMessageHeader(MessageInfo messageInfo) {
		SpannableString from = new SpannableString("From: " + messageInfo.getFrom());
		// Offset 6 is the length of "From: ", so only the sender text after the label is bold.
		from.setSpan(new StyleSpan(Typeface.BOLD), 6, from.length(), 0);
		_fromHeader.setText(from);
		_subjectHeader.setText(messageInfo.getSubject());
		_timestampHeader.setText(TimeFormats.formatDateTimeAt(this, messageInfo.getTimestamp()));
	}

	@Override
	protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_email_message_detail);
		ButterKnife.bind(this);

		// A fixed transition name lets a shared-element scene transition pair this avatar with a
		// view that has the same name.
		ViewCompat.setTransitionName(_imageViewAvatar,
				"com.prividor.android.conversation.EmailMessageDetailActivity.ACTIVITY_SCENE_TRANSITION_IMAGE");
		_imageViewFavoriteBadge.setVisibility(View.GONE);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
		}
		setToolbarTitle(null);

		final Intent intent = getIntent();
		final MessageInfo messageInfo = intent.getParcelableExtra("extraMessageInfo");

		bindBotInfo();
		bindMessageHeader(messageInfo);
		setupWebView();
		setupProgressBar();
		configureWebSettings();
		// Loading comes last, so the client and settings are in place before the first page event.
		_webView.loadUrl(messageInfo.getHtmlUrl());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		final WebView webView = _webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);


		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView webView, String url) {
				hideProgress();
			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
				super.onPageStarted(webView, url, bitmap);
				showProgress();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onReceivedError(WebView webView, int i, String description, String failingUrl) {
				SnackbarUtils.showSnackbar(_webView, R.string.internet_connection_error);
				webView.stopLoading();
				webView.setVisibility(View.GONE);
			}

		});
	}

	public void setupProgressBar() {
		ProgressBarStyler.styleProgressBar(_progressBar);
		hideProgress();
	}

	/**
	 * Resets the progress to 0 so the next page does not start from an old value.
	 */
	public void hideProgress() {
		_progressBar.setVisibility(View.GONE);
		_progressBar.setProgress(0);
	}

	public void showProgress() {
		_progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Repeats the JavaScript settings from setupWebView. Overview mode together with the wide
	 * viewport fits the page to the screen width, and pinch zoom works without on-screen zoom
	 * buttons.
	 */
	private void configureWebSettings() {
		WebSettings webSettings = _webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
	}
}
