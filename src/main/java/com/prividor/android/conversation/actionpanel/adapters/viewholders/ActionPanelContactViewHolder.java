/*
 * Renders one conversation member row: avatar, name, status line and favorite badge, plus a remove
 * icon for everyone except the signed-in user. A tap on the row posts ContactSelectedEvent and a
 * tap on the remove icon posts RemoveMemberEvent on the account event bus. Both events carry the
 * contact from the latest bind. Account data is read once in the constructor and reused on each
 * bind to detect self, supply the status fallback and check favorites.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;
import com.prividor.android.people.ContactsAdapter;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.cache.query.ConversationStore;
import app.model.records.ContactSelectedEvent;
import app.model.records.RemoveMemberEvent;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;
import app.util.AvatarBinder;
import app.core.util.Preconditions;

public class ActionPanelContactViewHolder extends ActionPanelViewHolder implements View.OnClickListener {

    @BindView(R.id.action_panel_contact_avatar)
    TextView _textAvatar;
    @BindView(R.id.action_panel_contact_avatar_image)
    ImageView _imageAvatar;
    @BindView(R.id.action_panel_contact_avatar_favorite_badge)
    ImageView _avatarBadge;
    @BindView(R.id.action_panel_contact_name)
    TextView _contactName;
    @BindView(R.id.action_panel_contact_email)
    TextView _contactEmail;
    @BindView(R.id.remove_icon)
    AppCompatImageView _removeMemberIcon;

    private ConversationStore userState;
    private boolean isSelf;
    /**
     * The contact from the last bind. The click handlers read it when tapped, not when bound.
     */
    private Contact talker;
    private ContactNameField contactSource;

    public ActionPanelContactViewHolder(View itemView, ContactNameField contactSource) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.contactSource = contactSource;
        userState = AccountManager.getInstance().requireAccountData();
    }

    /**
     * Animates to 90 degrees over 200 ms. The view stays rotated until bind sees the rotation and
     * animates it back.
     */
    private void rotateIconOpen(View v) {
        v.animate()
                .rotation(90)
                .setInterpolator(new LinearInterpolator())
                .setDuration(200);
    }

    private void resetIconRotation(View v) {
        v.animate()
                .rotation(0)
                .setInterpolator(new LinearInterpolator())
                .setDuration(200);
    }

    @Override
    public void onClick(View v) {
        // The analytics call needs the contact's creation time, so it is skipped when no contact
        // is bound. The selection event is posted either way.
        if (talker != null) {
            AnalyticsEvents.trackParticipationItemClick(talker.getCreatedAt());
        }
        AccountManager.getInstance().getEventBus()
                .post(new ContactSelectedEvent(talker));
    }

    @Override
    public void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        // A null contact fails here, before any view is changed.
        Preconditions.checkNotNull(contact);

        this.talker = contact;

        long selfId = userState.getOwnContactId();
        // Self is decided by matching the id against the account's own contact id, not by object
        // identity.
        isSelf = selfId == contact.getId();
        AvatarBinder.bindAvatar(_textAvatar, _imageAvatar, contact);

        if (isSelf) {
            final String youLabel = AccountManager.getInstance().getContext()
                    .getResources().getString(R.string.action_panel_contact_you, contact.getDisplayTitle());
            _contactName.setText(youLabel);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(null);
            _removeMemberIcon.setVisibility(View.GONE);
        } else {
            _removeMemberIcon.setVisibility(View.VISIBLE);
            ContactsAdapter.bindTitle(_contactName, contact, contactSource);
            itemView.setOnClickListener(this);

            // A reused row may still be rotated from an earlier remove tap. It animates back to 0
            // so the icon starts closed.
            if (_removeMemberIcon.getRotation() > 0)
                resetIconRotation(_removeMemberIcon);

            // The listener reads talker when tapped, so a rebound row removes its current contact.
            _removeMemberIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateIconOpen(v);

                    // Posted right after the rotation starts, without waiting for the 200 ms
                    // animation to finish.
                    AccountManager.getInstance().getEventBus()
                            .post(new RemoveMemberEvent(talker));
                }
            });
        }

        _contactEmail.setText(contact.getStatusTextOr(userState.getEmailDomain()));
        // Recomputed on every bind, so a reused row does not keep the badge of its previous
        // contact.
        _avatarBadge.setVisibility(userState.isFavorite(contact.getId())
                ? View.VISIBLE : View.GONE);
    }
}
