/*
 * Connects VideoDetailActivity to its layout. The constructor fills seven view fields from the
 * source view and routes taps on the retry control to onClickVideoDetailErrorRetry through a
 * debouncing click listener. unbind clears those fields and the listener, and a second call throws
 * because target is already null.
 */
package com.prividor.android.photos;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class VideoDetailActivity_ViewBinding implements Unbinder {
  private VideoDetailActivity target;

  /**
   * Kept only so unbind can remove its click listener.
   */
  private View retryButton;

  public VideoDetailActivity_ViewBinding(final VideoDetailActivity target, View source) {
    this.target = target;

    View view;
    target._senderView = Utils.findRequiredViewAsType(source, R.id.action_bar_photo_detail_sender, "field '_senderView'", TextView.class);
    target._timestampView = Utils.findRequiredViewAsType(source, R.id.action_bar_photo_detail_timestamp, "field '_timestampView'", TextView.class);
    target._rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field '_rootView'", FrameLayout.class);
    target._surfaceView = Utils.findRequiredViewAsType(source, R.id.video_detail_view, "field '_surfaceView'", SurfaceView.class);
    // The progress bar and error view are stored as plain View, so no type check is done for them.
    target._progressBar = Utils.findRequiredView(source, R.id.video_loading_progress_bar, "field '_progressBar'");
    target._videoPoster = Utils.findRequiredViewAsType(source, R.id.video_detail_poster, "field '_videoPoster'", ImageView.class);
    target._errorView = Utils.findRequiredView(source, R.id.video_detail_error_view, "field '_errorView'");
    // The retry control is not stored in the activity; only its click is bound to the handler.
    view = Utils.findRequiredView(source, R.id.video_detail_error_retry, "method 'onClickVideoDetailErrorRetry'");
    retryButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickVideoDetailErrorRetry();
      }
    });
  }

  @Override
  public void unbind() {
    VideoDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later unbind fail fast instead of clearing fields twice.
    this.target = null;

    target._senderView = null;
    target._timestampView = null;
    target._rootView = null;
    target._surfaceView = null;
    target._progressBar = null;
    target._videoPoster = null;
    target._errorView = null;

    retryButton.setOnClickListener(null);
    retryButton = null;
  }
}
