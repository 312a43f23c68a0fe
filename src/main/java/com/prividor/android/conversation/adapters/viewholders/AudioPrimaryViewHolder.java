/*
 * Shows one of the user's own audio messages. It binds the read receipt, timestamp and container
 * styling, then either shows a static duration or takes the shared playback path. bind sets
 * message and fragment first, because every later step reads them, then registers the holder with
 * the playback controller under the message's local id before bindContent runs. For delivered,
 * pending or failed messages, the duration is read straight from the body string as a media URI.
 * Other messages go through the parent's lazy loading and playback state.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.audio.AudioPlaybackController;

import app.model2.MessageInfo;

/**
 * View holder for the user's own audio messages.
 */
public class AudioPrimaryViewHolder extends AbstractAudioViewHolder implements View.OnClickListener {

    @BindView(R.id.message_audio_container)
    View _audioContainer;

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    public AudioPrimaryViewHolder(final View view, final AudioPlaybackController audioPlaybackController) {
        super(view, audioPlaybackController);
        ButterKnife.bind(this, view);
        // Must follow ButterKnife.bind, which fills _progressView; the cast needs the layout to
        // give that view a ClipDrawable, whose 0 to 10000 level the parent moves to show progress.
        progressDrawable = (ClipDrawable) _progressView.getDrawable();
    }

    @Override
    protected void bindContent() {

        /*If it's pending or failed set the duration(ms) to 0 and show play icon*/
        if(message.isDelivered() || (message.isPending() || message.isFailed())) {

            // The label is red for delivered messages and blue for pending or failed ones;
            // progress is zeroed and the play icon shown without asking the playback controller
            // anything.
            _durationLabel.setTextColor(ContextCompat.getColor(fragment.getContextOrApp(), message.isDelivered() ? R.color.prividor_red : R.color.prividor_blue));
            progressDrawable.setLevel(0);
            showPlayIcon();
            // isImageType returns the duration in milliseconds, or 0 when it can't be read, so 0
            // hides the label with GONE rather than showing 0:00; for example 65000 shows 1:05.
            long durationMillis = isImageType(message.getBody());
            _durationLabel.setVisibility((durationMillis > 0) ? View.VISIBLE : View.GONE);
            _durationLabel.setText(durationMillis > 0 ? AbstractAudioViewHolder.getNameForUser(durationMillis) : null);

        } else {

            _durationLabel.setTextColor(ContextCompat.getColor(fragment.getContextOrApp(), R.color.prividor_blue));
            super.bindContent();
            // Runs after the parent may have shown the spinner; SRC_IN keeps the spinner's shape
            // and replaces its colour with white.
            _audioContentLoadingIndicator.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(fragment.getContextOrApp(), R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void showPlayIcon() {
        _audioContentLoadingIndicator.setVisibility(View.GONE);
        _playButton.setVisibility(View.VISIBLE);
        _playButton.setImageResource(R.drawable.play_your_audio);
    }

    @Override
    public void showPauseIcon() {
        _audioContentLoadingIndicator.setVisibility(View.GONE);
        _playButton.setVisibility(View.VISIBLE);
        _playButton.setImageResource(R.drawable.pause_your_audio);
    }

    @Override
    public void bind(final MessageInfo message, final boolean showTimeStamp, final ConversationFragment conversationFragment, final boolean isTail) {
        super.bind(message, showTimeStamp, conversationFragment, isTail);

        this.message = message;
        this.fragment = conversationFragment;

        playbackController.register(message.getLocalId(), this);

        bindStatus(_readReceipt, false);

        bindHtmlText(_textViewTimeStamp, showTimeStamp, this.message);

        // The container is fully opaque only when the message is none of pending, failed or
        // delivered; any one of those three dims it to half.
        _audioContainer.setAlpha(!message.isPending() && !message.isFailed() && !message.isDelivered() ? 1.0f : 0.5f);
        // Only delivered messages forward row clicks to onClick; passing null clears a listener
        // left by an earlier binding of this reused holder.
        this.rootView.setOnClickListener(this.message.isDelivered() ? this : null);
        updateLayoutMargins();

        bindContent();
    }

    @Override
    public void onClick(View v) {
        fragment.onMessageClicked(message, v, getAdapterPosition());
    }


    @Override
    protected void bindStatus(final TextView tv, boolean isTail) {
        super.bindStatus(tv, isTail);

      /*if audio is failed or pending set their alpha(bg) according to the status*/
        if(message.isDelivered()){
            // Delivered messages get the failed background at alpha 128 of 255, about half;
            // otherwise the plain background is half alpha while pending or failed, and opaque in
            // every other case.
            _audioContainer.setBackgroundResource(R.drawable.message_item_primary_background_failed);
            _audioContainer.getBackground().setAlpha(128);
        } else {
            _audioContainer.setBackgroundResource(R.drawable.message_item_primary_background_grouping_none);
            _audioContainer.getBackground().setAlpha(!message.isPending() && !message.isFailed() ? 255 : 128);
        }
    }

    /**
     * Reads the duration metadata of the URI parsed from the given string, synchronously on the
     * calling thread. Any rejected source or denied access yields 0. A null or non-numeric
     * duration makes Long.parseLong throw NumberFormatException, a subclass of
     * IllegalArgumentException, so that also yields 0.
     */
    private long isImageType(String stringUrl) {
        long timeInmillisec = 0;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(fragment.getAppContext(), Uri.parse(stringUrl));
            String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInmillisec = Long.parseLong(duration);
        } catch (IllegalArgumentException | SecurityException ignored) {
        } finally {
            try {
                // release sits in finally so the retriever is freed on every path, and its own
                // failures are swallowed so they can't replace the returned value.
                metaRetriever.release();
            } catch (Exception ignored) { }
        }

        return timeInmillisec;
    }
}
