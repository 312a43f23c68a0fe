/*
 * Hosts one content detail fragment, opened either for a stored message or for a URL with an
 * optional display name. The factories return null when the input cannot be shown, so callers must
 * check the result. The fragment chosen in ensureToolbar prefers a message id over a URL, and
 * onCreate finishes the activity when the intent carries neither.
 */
package com.prividor.android.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.core.AppLogger;
import app.core.util.StringUtils;
import app.model2.MessageInfo;
import app.util.ActivityTransitions;

public class ContentDetailActivity extends SingleFragmentActivity {
  public static final String TAG = ContentDetailActivity.class.getCanonicalName();

  private String getContentName() {
    Intent intent = getIntent();
    return intent == null ? null : intent.getStringExtra(Extras.CONTENT_NAME);
  }

  private String getContentUrl() {
    Intent intent = getIntent();
    return intent == null ? null : intent.getStringExtra(Extras.CONTENT_URL);
  }

  /**
   * Returns null for a message that is not content.
   */
  public static Intent createIntentForMessage(Context context, MessageInfo message) {
    if (!message.isContent()) {
      return null;
    }
    Intent intent = new Intent(context, ContentDetailActivity.class);
    intent.putExtra(Extras.MESSAGE_ID, message.getLocalId());
    return intent;
  }

  /**
   * A blank URL gives null instead of an intent.
   */
  public static Intent createIntentForUrl(Context context, String url) {
    if (StringUtils.isBlank(url)) {
      return null;
    }
    Intent intent = new Intent(context, ContentDetailActivity.class);
    intent.putExtra(Extras.CONTENT_URL, url);
    return intent;
  }

  public static Intent createIntentForUrlAndName(Context context, String url, String name) {
    if (StringUtils.isBlank(url)) {
      return null;
    }
    Intent intent = new Intent(context, ContentDetailActivity.class);
    intent.putExtra(Extras.CONTENT_URL, url);
    intent.putExtra(Extras.CONTENT_NAME, name);
    return intent;
  }

  @Override protected Fragment ensureToolbar() {
    // A positive message id wins; any URL or name in the intent is then ignored.
    long messageId = getMessageId();
    if (messageId > 0) {
      return ContentDetailFragment.newInstanceForMessage(messageId);
    }
    return ContentDetailFragment.newInstanceForUrl(getContentUrl(), getContentName());
  }

  public long getMessageId() {
    Intent intent = getIntent();
    // 0 is the default when the extra is missing, and callers treat it as "no message".
    return intent == null ? 0 : intent.getLongExtra(ContentDetailActivity.Extras.MESSAGE_ID, 0);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    ActivityTransitions.exitToRight(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a null URL counts as missing here; blank URLs are stopped earlier by the factories.
    if (getMessageId() == 0 && getContentUrl() == null) {
      AppLogger.logWarning(TAG, "invoked without a message id.");
      finish();
    }
  }

  /**
   * The same keys name both the intent extras and ContentDetailFragment's arguments.
   */
  class Extras {
    public static final String MESSAGE_ID = "messageId";
    public static final String CONTENT_URL = "contentUrl";
    public static final String CONTENT_NAME = "contentName";
  }
}
