/*
 * Renders a route message. After the parent bind and the status, timestamp and avatar binding, it
 * sets a header with the route name, lists up to three stops, loads the route's static image and
 * wires a view-more link that opens a detail screen. The handlers read the message and fragment
 * stored in bind. A stop tap acts like tapping the message, and a stop long-press opens the
 * message menu.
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
import android.widget.RelativeLayout;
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

public class RoutePrimaryViewHolder extends ParentMessageViewHolder {
    @BindView(R.id.message_avatar) TextView _textViewAvatarInitials;
    @BindView(R.id.message_avatar_image) ImageView _imageViewAvatar;
    @BindView(R.id.list_item_message_timestamp) TextView _textViewTimeStamp;
    @BindView(R.id.video_play_button) FrameLayout _videoPlayButton;
    @BindView(R.id.image_loading_progress_bar) ProgressBar _progressBarImageLoading;
    @BindView(R.id.list_item_message_image_view) ImageView _imageViewMessage;
    @BindView(R.id.message_read_receipt) TextView _readReceipt;
    @BindView(R.id.message_image_gradient) View _viewGradient;
    @BindView(R.id.message_item_contentRoot) RelativeLayout _relativeLayoutContentRoot;
    @BindView(R.id.message_header) TextView _messageHeader;
    @BindView(R.id.stops) ListView _stops;
    @BindView(R.id.layout_view_more) LinearLayout _layoutViewMore;

    public RoutePrimaryViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    private void onStopClicked() {
        fragment.onMessageClicked(message, rootView, getAdapterPosition());
    }

    private void showRouteMenu() {
        fragment.showMessageMenu(message);
    }

    private void openRouteDetail() {
        Route route = message.getRoute();
        Context context = fragment.getHostContext();
        // The detail screen starts only when there is a host context, a route and a route id, and
        // otherwise the tap does nothing. The header text becomes the title when present.
        if (context != null && route != null && route.getId() != null) {
            Intent intent = new Intent(context, MessageCardDetailActivity.class);
            intent.putExtra("KEY_TEMPLATE_ID", route.getId());
            if (_messageHeader != null && _messageHeader.getText() != null) {
                intent.putExtra("KEY_TITLE", _messageHeader.getText());
            }
            fragment.startActivity(intent);
        }
    }

    @OnClick(R.id.message_avatar_image)
    void onAvatarClicked() {
        fragment.openContactDetail(fragment.getContactFor(message));
    }

    @Override
    public void bind(MessageInfo message, boolean isAdapterShowTimestamp, ConversationFragment fragment, boolean isAdapterShowReadReceipt) {
        super.bind(message, isAdapterShowTimestamp, fragment, isAdapterShowReadReceipt);
        this.message = message;
        this.fragment = fragment;
        // The overridden bindStatus also sets the image alpha from the message state, so message
        // must already be stored above.
        bindStatus(_readReceipt, false);
        _videoPlayButton.setVisibility(View.GONE); // Overwrite default videoplay button.
        bindHtmlText(_textViewTimeStamp, isAdapterShowTimestamp, this.message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, this.fragment.getContactFor(this.message));

        Route route = message.getRoute();
        // Without a route, only the common parts are bound. The header, stops and image are cleared.
        if (route == null) {
            // Clearing keeps a reused holder from showing the previous message's route.
            _messageHeader.setText(null);
            _stops.setAdapter(null);
            _imageViewMessage.setImageDrawable(null);
            return;
        }

        // This header text is read back later by openRouteDetail as the detail screen title.
        _messageHeader.setText(this.fragment.getHostContext().getString(R.string.route_message_header, route.getName()));

        // For a route with 5 stops the adapter gets subList(0, 3), which holds stops 0 to 2. With
        // 2 stops the whole list is used. A null or empty list clears the adapter instead.
        if (route != null && route.getStops() != null && route.getStops().size() > 0) {
            // Only the first three stops are shown in the message
            StopsAdapter adapter = new StopsAdapter(fragment.getHostContext(),
                    route.getStops().size() > 3 ? route.getStops().subList(0, 3) : route.getStops());
            adapter.setPrimaryLayout(true);
            _stops.setAdapter(adapter);
            // The height is measured from the new rows, so it has to follow setAdapter.
            ListViewUtils.setListViewHeightBasedOnChildren(_stops);
            _stops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onStopClicked();
                }
            });
            _stops.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showRouteMenu();
                    return true;
                }
            });
        } else {
            _stops.setAdapter(null);
        }
        // The route's static image URL first goes through appendMapKey with the host context, then
        // loads into the message image together with the progress bar and gradient.
        loadImageInto(this.message, ConversationViewHolder.appendMapKey(this.fragment.getHostContext(), route.getStaticImageUrl()),
                _imageViewMessage, null, _progressBarImageLoading, _viewGradient);

        _layoutViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored message is read at tap time, so this opens the route of whichever
                // message is bound when tapped.
                openRouteDetail();
            }
        });
    }

    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);

        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
            if(handleTouch(e)) {
                return; // We swallow up the touch
            }
        }
        // Reached when _parentMessageView is hidden or null, or when handleTouch returned false.
        fragment.onMessageClicked(message, rootView, getAdapterPosition());
    }

    @Override
    protected void bindStatus(TextView statusView, boolean isSequentialSender) {
        super.bindStatus(statusView, isSequentialSender);
        // A delivered, pending or failed message dims the image to half opacity, and any other
        // state shows it fully opaque.
        boolean resendable = message.isDelivered() || message.isPending() || message.isFailed();
        _imageViewMessage.setAlpha(resendable ? 0.5f : 1f);
    }
}
