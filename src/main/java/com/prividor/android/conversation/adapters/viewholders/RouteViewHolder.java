/*
 * Renders a conversation message that carries a route as a card with a header built from the route
 * name, a preview list of stops, a static map image, a timestamp and the sender's avatar. bind()
 * fills the views and stores message and fragment. The tap, long-press, avatar and "view more"
 * handlers read those stored fields later, so bind must run before any of them. Taps on a stop or
 * on the card go to the fragment's onMessageTapped, and a long press on a stop goes to
 * onMessageLongClicked. The view-more row opens MessageCardDetailActivity for the route.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.api.Route;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.MessageCardDetailActivity;
import com.prividor.android.conversation.audio.StopsAdapter;

import app.model2.MessageInfo;
import app.util.AvatarBinder;
import app.util.ListViewUtils;

public class RouteViewHolder extends ParentMessageViewHolder {
    @BindView(R.id.list_item_message_image_view)
    ImageView _imageViewMessage;
    @BindView(R.id.message_sender)
    TextView _textViewSender;
    @BindView(R.id.message_avatar)
    TextView _textViewAvatarInitials;
    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;
    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;
    /**
     * Hidden on every bind, whether or not the message has a route.
     */
    @BindView(R.id.video_play_button)
    FrameLayout _videoPlayButton;
    @BindView(R.id.image_loading_progress_bar)
    ProgressBar _progressBarImageLoading;
    @BindView(R.id.message_image_gradient)
    View _viewGradient;
    @BindView(R.id.message_header)
    TextView _messageHeader;
    @BindView(R.id.stops)
    ListView _stops;
    @BindView(R.id.layout_view_more)
    LinearLayout _layoutViewMore;

    public RouteViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Forwards a tap to the fragment with the stored message, the inherited longPressed flag and
     * the current adapter position; both stop-item clicks and plain single taps end here.
     */
    private void bindContent() {
        fragment.onMessageTapped(message, longPressed, getAdapterPosition());
    }

    /**
     * Called from the stop list's long-click listener, which returns true so the press is consumed
     * and no item click follows it.
     */
    private void onStopLongClicked() {
        fragment.onMessageLongClicked(message);
    }

    @Override
    public void bind(MessageInfo messageInfo, boolean longPressed, ConversationFragment fragmentConversations, boolean isMyCardCopy) {
        // The superclass binds first; message and fragment are then set here, because every
        // handler in this class reads these two fields.
        super.bind(messageInfo, longPressed, fragmentConversations, isMyCardCopy);
        this.message = messageInfo;
        this.fragment = fragmentConversations;
        bindDisplayName(_textViewSender);
        _videoPlayButton.setVisibility(View.GONE);
        Route route = messageInfo.getRoute();
        // Without a route, the sender name, timestamp and avatar are set and the route views are
        // cleared.
        if (route == null) {
            _messageHeader.setText(null);
            _stops.setAdapter(null);
            _imageViewMessage.setImageDrawable(null);
            bindTimeText(_textViewTimeStamp, longPressed, message);
            AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(message));
            return;
        }
        // The header is a formatted string resource with the route name inserted; openRouteDetail
        // later reuses this text as the detail screen's title.
        _messageHeader.setText(fragment.getContext().getString(R.string.route_message_header, route.getName()));
        // Null or empty stop lists fall to the else branch, which clears the adapter so a recycled
        // view shows no stops from an earlier message.
        if (route != null && route.getStops() != null && route.getStops().size() > 0) {
            // Only the first three stops are shown in the preview
            StopsAdapter adapter = new StopsAdapter(fragmentConversations.getContext(),
                    route.getStops().size() > 3 ? route.getStops().subList(0, 3) : route.getStops());
            _stops.setAdapter(adapter);
            // Sizes the list from the children the new adapter produces, so it has to follow
            // setAdapter.
            ListViewUtils.setListViewHeightBasedOnChildren(_stops);
            // The clicked position is ignored, so tapping any stop acts the same as tapping the
            // message itself.
            _stops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    bindContent();
                }
            });
            _stops.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    onStopLongClicked();
                    return true;
                }
            });
        } else {
            _stops.setAdapter(null);
        }
        // The static image URL goes through ConversationViewHolder.appendMapKey before loading;
        // the progress bar and gradient views are passed so loadImageInto can manage them
        // alongside the image.
        loadImageInto(message, ConversationViewHolder.appendMapKey(fragment.getContext(), route.getStaticImageUrl()), _imageViewMessage, null, _progressBarImageLoading, _viewGradient);
        bindTimeText(_textViewTimeStamp, longPressed, message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, fragment.getSender(message));

        // A new listener replaces the old one on every bind. It reads the message field when
        // clicked, so it always opens the route of the message bound most recently.
        _layoutViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRouteDetail();
            }
        });

    }

    /**
     * Returns without doing anything when the fragment has no context, the message has no route,
     * or the route has no id. Otherwise it passes the route id, and the header text when present,
     * as extras.
     */
    private void openRouteDetail() {
        Route route = message.getRoute();
        Context context = fragment.getContext();
        if (context == null || route == null || route.getId() == null) {
            return;
        }
        Intent intent = new Intent(context, MessageCardDetailActivity.class);
        intent.putExtra("KEY_TEMPLATE_ID", route.getId());
        if (_messageHeader != null && _messageHeader.getText() != null) {
            intent.putExtra("KEY_TITLE", _messageHeader.getText());
        }
        fragment.startActivity(intent);
    }

    /**
     * Wired to the avatar image by the generated binding class; opens the profile of the message's
     * sender.
     */
    @OnClick(R.id.message_avatar_image)
    void onAvatarClicked() {
        fragment.openProfile(fragment.getSender(message));
    }

    /**
     * A visible parent message view gets the first chance to handle the touch through handleTouch;
     * only an unhandled tap is passed on as a message tap.
     */
    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);
        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
            if (handleTouch(e)) {
                return;
            }
        }
        bindContent();
    }
}
