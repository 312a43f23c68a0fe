/*
 * Wires the five views an audio row needs into the holder's fields and clears them again on
 * unbind. The constructor runs the parent binding first. It then looks up each id in the source
 * view with a required lookup, which fails if the view is missing or has the wrong type. unbind
 * clears this class's fields before calling the parent, and it can run only once per binding.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder_ViewBinding;

public class AbstractAudioViewHolder_ViewBinding extends ParentMessageViewHolder_ViewBinding {
  private AbstractAudioViewHolder target;

  public AbstractAudioViewHolder_ViewBinding(AbstractAudioViewHolder target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup puts the field name in its message, so a missing or mistyped view in the layout
    // points to the field that needs it.
    target._relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.message_item_contentRoot, "field '_relativeLayoutRoot'", RelativeLayout.class);
    target._audioContentLoadingIndicator = Utils.findRequiredViewAsType(source, R.id.message_audio_loading_indicator, "field '_audioContentLoadingIndicator'", ProgressBar.class);
    target._playButton = Utils.findRequiredViewAsType(source, R.id.message_audio_play_button, "field '_playButton'", ImageView.class);
    target._durationLabel = Utils.findRequiredViewAsType(source, R.id.message_audio_duration, "field '_durationLabel'", TextView.class);
    target._progressView = Utils.findRequiredViewAsType(source, R.id.message_audio_progress, "field '_progressView'", ImageView.class);
  }

  @Override
  public void unbind() {
    AbstractAudioViewHolder target = this.target;
    // A second unbind throws, because the first call sets target to null and a null target marks
    // the binding as already spent.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._relativeLayoutRoot = null;
    target._audioContentLoadingIndicator = null;
    target._playButton = null;
    target._durationLabel = null;
    target._progressView = null;

    super.unbind();
  }
}
