/*
 * Renders the top of the action panel either as a group header or as a contact header. The group
 * header has a group icon, the name and a rename link. The contact header has the avatar, address,
 * favorite badge, status text and live presence. The group branch runs only when the
 * construction-time view type is 1 and a group is given. Binding a contact also subscribes to that
 * contact's active status. onEventMainThread receives PresenceUpdate events through the bus
 * registration and refreshes the presence line for the bound contact.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;
import com.prividor.android.realtime.PresenceOuterClass;

import app.core.AccountManager;
import app.model.records.RenameGroupEvent;
import app.realtime.presence.PresenceUpdate;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;
import app.util.AvatarBinder;
import app.core.util.Preconditions;

import org.joda.time.DateTime;

public class ActionPanelHeaderViewHolder extends ActionPanelViewHolder {

    @BindView(R.id.action_panel_header_avatar_image)
    ImageView _avatar;
    @BindView(R.id.action_panel_header_avatar_text)
    TextView _avatarText;
    @BindView(R.id.action_panel_header_avatar_favorite_badge)
    ImageView _avatarBadge;
    @BindView(R.id.action_panel_header_group_icon)
    ImageView _groupIcon;
    @BindView(R.id.action_panel_header_text)
    TextView _headerText;
    @BindView(R.id.action_panel_header_title)
    TextView _headerTitle;
    @BindView(R.id.action_panel_header_subtitle)
    TextView _headerSubtitle;
    @BindView(R.id.action_panel_header_text_container)
    View _textContainer;
    @BindView(R.id.action_panel_user_status)
    TextView _userStatusText;

    /**
     * A value of 1 selects the group layout when a group is present. It also makes
     * onEventMainThread ignore all presence updates.
     */
    private final int viewType;

    private ConversationInfo group;
    private Contact contact;

    public ActionPanelHeaderViewHolder(View itemView, int viewType) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.viewType = viewType;

        // Handed to the event bus while the holder's view is attached, not on each bind.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AccountManager.getInstance().getEventBus().register(ActionPanelHeaderViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AccountManager.getInstance().getEventBus().unregister(ActionPanelHeaderViewHolder.this);
            }
        });
    }

    /**
     * Returns the live badge view. Any change made through it lasts only until the next bind,
     * which always sets the badge's visibility.
     */
    public ImageView getAvatarBadge() {
        return _avatarBadge;
    }

    @Override
    public void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        // Kept for onEventMainThread, which matches each presence update against this contact's
        // address.
        this.group = group;
        this.contact = contact;

        if (viewType == 1 && group != null) {
            // The avatar views become INVISIBLE, so they keep their space while the group icon is
            // shown in their place.
            _avatar.setVisibility(View.INVISIBLE);
            _avatarText.setVisibility(View.INVISIBLE);
            _avatarBadge.setVisibility(View.INVISIBLE);

            _groupIcon.setVisibility(View.VISIBLE);
            AvatarBinder.bindGroup(_groupIcon, this.group);

            _headerTitle.setText(this.group.getDisplayName());
            _headerSubtitle.setText(R.string.action_panel_group_rename);
            _headerSubtitle.setTextColor(AccountManager.getInstance().getContext()
                    .getResources().getColor(R.color.prividor_blue));

            // Only editable groups get a tap that posts the rename event. For other groups the
            // rename subtitle is hidden.
            if (this.group.isEditable()) {
                _textContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountManager.getInstance().getEventBus()
                                .post(new RenameGroupEvent());
                    }
                });
            } else {
                _headerSubtitle.setVisibility(View.GONE);
            }
        } else {
            // This branch also runs for view type 1 when group is null, and a contact is required
            // in that case too.
            Preconditions.checkNotNull(contact);
            // Subscribes by address on every contact bind. onEventMainThread matches incoming
            // updates against this same address.
            AccountManager.getInstance().getRealTimeClient().subscribeToContactActiveStatus(contact.getAddress());
            AvatarBinder.bindAvatar(_avatarText, _avatar, contact);

            _headerTitle.setText(contact.getDisplayName());
            _headerSubtitle.setText(contact.getDisplayAddressOr(AccountManager.getInstance().requireAccountData().getEmailDomain()));
            _avatarBadge.setVisibility(AccountManager.getInstance().requireAccountData().isFavorite(contact.getId())
                    ? View.VISIBLE : View.GONE);

            String userStatusText = this.contact.getStatusText();
            // Only null hides the status line. An empty string still leaves it visible.
            if (userStatusText != null) {
                _userStatusText.setText(userStatusText);
                _userStatusText.setVisibility(View.VISIBLE);
            }
            else {
                _userStatusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives events only while the view is attached, because registration follows the attach
     * state.
     */
    public void onEventMainThread(PresenceUpdate update) {
        // Presence updates are ignored in group view and for anyone but the bound contact.
        if (viewType != 1 && contact.getAddress().equals(update.getText())) {
            PresenceOuterClass.Presence.AvailableStatus status = update.getStatus();
            DateTime timestamp = update.getTimestamp();
            String text = null;
            // With no timestamp the text stays null and the line is hidden. Otherwise
            // formatPresence builds it from status and time, and a null result from it also hides
            // the line.
            if (timestamp != null)
                text = ConversationFragment.formatPresence(status, timestamp);

            _headerText.setText(text);
            _headerText.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }
}
