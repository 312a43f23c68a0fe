/*
 * Shows a bulletin in full inside the feed. After the base binding, it hides the two close buttons
 * used in previews and removes the limit on body lines. Tapping the call-to-action marks the
 * bulletin as viewed and then, if the bulletin has a URL, opens it with an ACTION_VIEW intent.
 */
package com.prividor.android.bulletins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import butterknife.OnClick;

import com.prividor.android.R;

import app.core.AppLogger;
import app.model2.BulletinInfo;

public class FeedBulletinView extends BulletinView {

  public FeedBulletinView(Context context) {
    super(context);
  }

  public FeedBulletinView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FeedBulletinView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void bind(BulletinInfo bulletin) {
    super.bind(bulletin);

    hidePreviewViews();
    showFullBody();
  }

  @OnClick(R.id.bulletin_dialog_cta_button)
  public void onClickCta() {
    // The bulletin is marked viewed before the URL check, so a tap counts even when there is no
    // link to open.
    BulletinReadMarker.markViewedFromCta(bulletinId);

    if (ctaUrl == null) {
      return;
    }

    Uri uri = Uri.parse(ctaUrl);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      // If no app can handle the URI, ActivityNotFoundException is caught and logged at debug
      // level, and the tap has no other effect.
      context.startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      AppLogger.logDebug(TAG, ignored.getMessage());
    }
  }

  protected void hidePreviewViews() {
    _titleCloseButton.setVisibility(GONE);
    _senderCloseButton.setVisibility(GONE);
  }

  protected void showFullBody() {
    // Integer.MAX_VALUE removes any practical limit on the number of body lines.
    _bodyText.setMaxLines(Integer.MAX_VALUE);
  }
}
