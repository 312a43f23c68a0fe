/*
 * Shows contacts from an entity cursor as list rows and marks those found in a caller-supplied
 * list as selected. Two bits of selectionFlags control every row: bit value 1 turns on selection
 * marking (check mark plus highlight color), and bit value 2 shows the email/label line. The
 * holder reads the flags, both colors and the selected list from its adapter on each bind, so
 * edits to that list appear when rows are next rebound. setSelection swaps in a new cursor.
 */
package com.prividor.android.compose;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.adapters.EntityCursorAdapter;
import com.prividor.android.adapters.ViewHolderAdapter.Binder;

import java.util.List;

import app.core.AccountManager;
import app.database.tables.ContactTable;
import app.database.tables.SqlUtils;
import app.model2.Contact;
import app.util.AvatarBinder;

public class SelectableContactsAdapter extends EntityCursorAdapter<Contact> {
    /**
     * Kept by reference, so selection reflects whatever this list holds when a row binds.
     */
    protected final List<Contact> contacts;

    private final int selectedColor;
    private final int unselectedColor;
    private final int selectionFlags;


    public SelectableContactsAdapter(Context context, List<Contact> contacts, int selectionFlags) {
        super(R.layout.list_item_composer_mixed, SelectableContactViewHolder.class);
        this.selectionFlags = selectionFlags;
        this.contacts = contacts;
        // Both colors are resolved once here, not on every row bind.
        selectedColor = ContextCompat.getColor(context, R.color.prividor_selected_contact_background);
        unselectedColor = ContextCompat.getColor(context, android.R.color.transparent);
    }

    private boolean isSelectionEnabled() {
        // Example: flags 3 enable both selection and email, flags 2 enable only the email line,
        // and flags 0 enable neither.
        return (selectionFlags & 1) != 0;
    }

    @Override
    public Binder<Contact> createHolder(View entryView) {
        // Passes this adapter so the holder can read the flags, colors and selected list.
        return new SelectableContactViewHolder(entryView, this);
    }

    private boolean isEmailVisible() {
        return (selectionFlags & 2) != 0;
    }

    private void swapCursor(SqlUtils.EntityCursor<Contact> cursor) {
        changeCursor(cursor);
    }

    protected boolean isContactSelected(Contact contact) {
        // A contact counts as selected when any list entry has the same id. Object identity and
        // equals are not used. The scan is linear, once per bound row.
        for (Contact liked : contacts) {
            if (liked.getId() == contact.getId()) {
                return true;
            }
        }
        return false;
    }

    public void setSelection(ContactTable.ContactSortHolder holder) {
        // A null holder passes a null cursor to changeCursor.
        if (holder != null) {
            swapCursor(holder.cursor);
        } else {
            swapCursor(null);
        }
    }

    public static class SelectableContactViewHolder implements Binder<Contact> {
        @BindView(R.id.composer_contact_avatar_container) RelativeLayout contactAvatarContainer;
        @BindView(R.id.composer_contact_avatar) protected TextView avatarView;
        @BindView(R.id.composer_contact_avatar_image) protected ImageView avatarImageView;
        @BindView(R.id.composer_contact_avatar_favorite_badge) protected ImageView favoriteBadge;
        @BindView(R.id.composer_group_avatar_container) RelativeLayout groupAvatarContainer;
        @BindView(R.id.list_item_composer_contact) protected View view;
        @BindView(R.id.composer_name_or_title) protected TextView title;
        @BindView(R.id.composer_email_or_participants) protected TextView email;
        @BindView(R.id.composer_contact_selected_check_mark) protected ImageView checkmarkView;

        protected final SelectableContactsAdapter adapter;

        public SelectableContactViewHolder(View entryView, SelectableContactsAdapter adapter) {
            ButterKnife.bind(this, entryView);
            this.adapter = adapter;
        }

        @Override
        public void bind(Contact contact) {
            // A reused row view may still show a group avatar, so both containers are reset on
            // every bind.
            contactAvatarContainer.setVisibility(View.VISIBLE);
            groupAvatarContainer.setVisibility(View.GONE);

            title.setText(contact.getDisplayName());
            // The label depends on the account's email domain. The line is filled even when it
            // ends up hidden.
            email.setText(contact.getLabelFor(AccountManager.getInstance().requireAccountData().getEmailDomain()));
            email.setVisibility(adapter.isEmailVisible() ? View.VISIBLE : View.GONE);
            AvatarBinder.bindAvatar(avatarView, avatarImageView, contact);
            // The favorite badge appears only for contacts the account data marks as favorite,
            // looked up by contact id.
            favoriteBadge.setVisibility(AccountManager.getInstance().requireAccountData().isFavorite(contact.getId()) ? View.VISIBLE : View.GONE);

            // Selected rows get the highlight and a visible check mark. Unselected rows use
            // INVISIBLE, which keeps the mark's space, so titles stay aligned. With selection off
            // the mark is GONE and takes no space.
            if (adapter.isSelectionEnabled()) {
                checkmarkView.setVisibility(View.VISIBLE);
                if (adapter.isContactSelected(contact)) {
                    view.setBackgroundColor(adapter.selectedColor);
                    checkmarkView.setVisibility(View.VISIBLE);
                } else {
                    view.setBackgroundColor(adapter.unselectedColor);
                    checkmarkView.setVisibility(View.INVISIBLE);
                }
            } else {
                checkmarkView.setVisibility(View.GONE);
            }
        }
    }
}
