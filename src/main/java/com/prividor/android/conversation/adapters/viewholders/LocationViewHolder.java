/*
 * Shows a location message in the conversation list. bind lets the parent holder run first, then
 * stores the message and fragment, fills the sender line, timestamp and avatar, and starts loading
 * a static map image for the message's location. The avatar click and single-tap handlers read the
 * stored message and fragment, so they rely on bind having run. When _parentMessageView is
 * visible, a tap goes to handleTouch first, and the fragment only gets a message click if
 * handleTouch returns false.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.api.Location;
import com.prividor.android.conversation.ConversationFragment;

import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.AvatarBinder;

public class LocationViewHolder extends ParentMessageViewHolder {

    @BindView(R.id.message_avatar) TextView _textViewAvatarInitials;
    @BindView(R.id.message_sender) TextView _textViewSender;
    @BindView(R.id.message_avatar_image) ImageView _imageViewAvatar;
    @BindView(R.id.list_item_message_timestamp) TextView _textViewTimeStamp;
    @BindView(R.id.message_content_header) RelativeLayout _relativeLayoutHeaderContent;
    @BindView(R.id.message_item_contentRoot) RelativeLayout _relativeLayoutContentRoot;
    @BindView(R.id.message_location_map) ImageView _mapView;
    @BindView(R.id.message_location_gradient) View _gradient;
    @BindView(R.id.location_loading_progress_bar) ProgressBar _progressBar;

    public LocationViewHolder(View itemView) {
        super(itemView);
        // Fills the @BindView fields and the avatar click listener from itemView; binding throws
        // if a required view is missing or has the wrong type.
        ButterKnife.bind(this, itemView);
    }

    private void loadMap(Location location) {
        // The map URL is built from the activity and the location, and the progress bar and
        // gradient are handed to loadImageInto along with the map view.
        loadImageInto(message, ConversationViewHolder.buildStaticMapUrl(fragment.getActivity(), location), _mapView, null, _progressBar, _gradient);
    }

    protected void bindContent() {
        final Contact contact = getContact();
        // Without a contact the sender line is hidden, so a reused holder does not keep the
        // previous message's sender text.
        if (contact != null) {
            _textViewSender.setText(fragment.getString(R.string.notification_sent_location, contact.getDisplayName()));
            _textViewSender.setVisibility(View.VISIBLE);
        } else {
            _textViewSender.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(MessageInfo message, boolean isAdapterShowTimestamp, ConversationFragment fragment, boolean isAdapterShowReadReceipt) {
        super.bind(message, isAdapterShowTimestamp, fragment, isAdapterShowReadReceipt);
        // Stored after super.bind so that bindContent, getContact and the click handlers all see
        // this message and fragment.
        this.message = message;
        this.fragment = fragment;
        bindContent();
        bindHtmlText(_textViewTimeStamp, isAdapterShowTimestamp, this.message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, getContact());
        loadMap(message.getLocation());
    }

    @OnClick(R.id.message_avatar_image)
    void onAvatarClicked() {
        fragment.openContactDetail(fragment.getContactFor(message));
    }

    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);
        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
            if(handleTouch(e)) {
                return; // We swallow up the touch
            }
        }
        fragment.onMessageClicked(message, rootView, getAdapterPosition());
    }
}
