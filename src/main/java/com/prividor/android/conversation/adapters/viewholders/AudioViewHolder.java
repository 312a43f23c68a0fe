/*
 * Shows an audio message from another sender, with a sender name, timestamp, avatar and the shared
 * play controls. bind sets message and fragment and registers the holder with the playback
 * controller under the message's local id. It then fills the sender and avatar views and adjusts
 * spacing and visibility by group position. Finally it hands off to the parent's bindContent for
 * loading and playback state. Tapping the avatar opens the sender's profile through the fragment.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.graphics.drawable.ClipDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.audio.AudioPlaybackController;

import app.model2.MessageInfo;
import app.util.AvatarBinder;

/**
 * View holder for audio messages sent by other users.
 */
public class AudioViewHolder extends AbstractAudioViewHolder {

    @BindView(R.id.message_avatar_container)
    View _avatarContainer;

    @BindView(R.id.message_sender)
    TextView _textViewSender;

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_avatar)
    TextView _textViewAvatarInitials;

    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;

    public AudioViewHolder(final View view, final AudioPlaybackController audioPlaybackController) {
        super(view, audioPlaybackController);
        ButterKnife.bind(this, view);
        // Must follow ButterKnife.bind, since _progressView is null until then; the cast fails
        // unless the layout's progress view holds a ClipDrawable.
        progressDrawable = (ClipDrawable) _progressView.getDrawable();
    }

    @Override
    protected void updateLayoutMargins() {
        super.updateLayoutMargins();

        boolean firstInGroup = fragment.isFirstInGroup(getAdapterPosition());
        boolean lastInGroup = fragment.isLastInGroup(getAdapterPosition());

        // INVISIBLE keeps the avatar's space in the layout, so the last message in a group leaves
        // a gap where the avatar sits; every other position shows it.
        _avatarContainer.setVisibility(lastInGroup ? View.INVISIBLE : View.VISIBLE);
        // This only ever hides the sender label; rows that aren't first in a group keep whatever
        // visibility the label already had, such as one set by bindDisplayName earlier in bind.
        if (firstInGroup) {
            _textViewSender.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPlayIcon() {
        _audioContentLoadingIndicator.setVisibility(View.GONE);
        _playButton.setVisibility(View.VISIBLE);
        _playButton.setImageResource(R.drawable.play_their_audio);
    }

    @Override
    public void showPauseIcon() {
        _audioContentLoadingIndicator.setVisibility(View.GONE);
        _playButton.setVisibility(View.VISIBLE);
        _playButton.setImageResource(R.drawable.pause_their_audio);
    }

    @Override
    public void bind(final MessageInfo message, final boolean showTimeStamp, final ConversationFragment conversationFragment, final boolean isTail) {
        super.bind(message, showTimeStamp, conversationFragment, isTail);

        this.message = message;
        this.fragment = conversationFragment;

        playbackController.register(message.getLocalId(), this);
        bindDisplayName(_textViewSender);

        bindHtmlText(_textViewTimeStamp, showTimeStamp, this.message);

        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, this.fragment.getSenderForMessage(this.message));

        // Row clicks are not forwarded for incoming messages; clearing the listener drops any one
        // set on this view earlier.
        this.rootView.setOnClickListener(null);
        updateLayoutMargins();

        bindContent();
    }

    @OnClick(R.id.message_avatar_container)
    void onAvatarClicked() {
        // The sender is looked up at click time from the message bound now, not the one bound when
        // the listener was attached.
        fragment.openProfile(fragment.getSenderForMessage(this.message));
    }
}
