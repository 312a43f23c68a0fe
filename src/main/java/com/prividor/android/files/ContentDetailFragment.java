/*
 * Previews either a stored message's content or a plain URL. onCreate picks the URL: the message's
 * preview URL when an id above 0 finds a message, otherwise the URL argument. onResume sets the
 * toolbar title and starts the first load; retryLoad reloads the same URL. The download menu
 * exists only when a message was found.
 */
package com.prividor.android.files;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.photos.ImageService;

import app.core.AccountManager;
import app.model2.MessageInfo;

public class ContentDetailFragment extends BaseFilePreviewFragment {
  /**
   * Null when the fragment was opened for a URL or when the message lookup found nothing.
   */
  private MessageInfo message;
  private String contentUrl;
  private String contentName;

  public static ContentDetailFragment newInstanceForUrl(String contentUrl, String contentName) {
    ContentDetailFragment fragment = new ContentDetailFragment();
    Bundle args = new Bundle();
    args.putString(ContentDetailActivity.Extras.CONTENT_URL, contentUrl);
    args.putString(ContentDetailActivity.Extras.CONTENT_NAME, contentName);
    fragment.setArguments(args);
    return fragment;
  }

  public static ContentDetailFragment newInstanceForMessage(long messageId) {
    ContentDetailFragment fragment = new ContentDetailFragment();
    Bundle args = new Bundle();
    args.putLong(ContentDetailActivity.Extras.MESSAGE_ID, messageId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override protected void retryLoad() {
    super.retryLoad();
    loadUrl(contentUrl);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The download item is handled only in message mode, since that is when the menu is added.
    if (item.getItemId() == R.id.content_detail_actions_download && message != null) {
      return ImageService.enqueueDownload(getActivity(), message.getContentType(),
          message.getMediaUrl(), message.getDownloadFileName());
    }
    return false;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (getWebView() != null) {
      // Child views are removed before destroy so the WebView holds none of them when it is torn
      // down.
      getWebView().removeAllViews();
      getWebView().destroy();
    }
  }

  @Override public void onPause() {
    super.onPause();
    getWebView().stopLoading();
  }

  @Override
  public void onResume() {
    super.onResume();
    FragmentActivity activity = getActivity();

    if (activity != null && activity instanceof ToolbarActivity) {
      // Title priority: the name argument, then the message's content name, then the default
      // title.
      if (contentName != null && !contentName.isEmpty()) {
        ((ToolbarActivity) activity).setToolbarTitle(contentName);
      } else if (message != null && message.getContentName() != null) {
        ((ToolbarActivity) activity).setToolbarTitle(message.getContentName());
      } else {
        ((ToolbarActivity) activity).setToolbarTitleRes(R.string.contentDetails_default_title);
      }
    }

    // pageLoaded becomes true even after a failed load, so resuming after a failure does not
    // reload; the retry buttons do.
    if (!isPageLoaded() && contentUrl != null) {
      loadUrl(contentUrl);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getLong gives 0 when no id was passed, which selects URL mode.
    long messageId = getArguments().getLong(ContentDetailActivity.Extras.MESSAGE_ID);
    contentName = getArguments().getString(ContentDetailActivity.Extras.CONTENT_NAME);
    if (messageId > 0) {
      message = AccountManager.getInstance().requireAccountData().getMessageById(messageId);
    }
    // A failed message lookup falls back to the URL argument, which is null when the fragment was
    // created for a message.
    if (message == null) {
      contentUrl = getArguments().getString(ContentDetailActivity.Extras.CONTENT_URL);
    } else {
      contentUrl = message.getContentPreviewUrl();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // The options menu, and with it the download action, is added only when a message was found.
    setHasOptionsMenu(message != null);

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.content_detail_actions, menu);
  }
}
