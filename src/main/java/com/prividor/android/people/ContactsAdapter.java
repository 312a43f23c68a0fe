/*
 * Lists contacts from a cursor, one row per contact, with a nested holder that fills in the title,
 * the email line, the avatar, the favorite badge and the presence or status icon. The bold part of
 * the title follows the static `sortOrder`, which `bindWithSortOrder` sets before the cursor is
 * swapped, so holders created during that rebind pick it up. Search results are bolded either from
 * index lists stored on the contact or by matching query prefixes locally. The favorite badge
 * animations are coordinated through static ids shared by all instances. A caller sets a pending
 * show or hide id, the next bind of that contact starts the animation and marks it as animating,
 * and the animation's end listener clears the mark.
 */
package com.prividor.android.people;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.adapters.EntityCursorAdapter;
import com.prividor.android.adapters.ViewHolderAdapter;
import com.prividor.android.contacts.ContactNameField;

import java.util.List;

import app.core.AccountManager;
import app.core.AppLogger;
import app.database.tables.ContactTable.ContactCursor;
import app.model2.Contact;
import app.util.AvatarBinder;
import app.core.util.StringUtils;

public class ContactsAdapter
        extends EntityCursorAdapter<Contact> {

    /**
     * Id of the contact whose badge is animating, or 0 for none. While it is set, `bind` leaves
     * that contact's badge visibility alone.
     */
    private static long animatingId = 0;
    /**
     * Contact whose next bind pops its badge in; it is cleared as soon as it is used, so the
     * animation runs only once.
     */
    private static long pendingShowId = 0;
    /**
     * Contact whose next bind shrinks its badge away; it is consumed the same way as
     * `pendingShowId`.
     */
    private static long pendingHideId = 0;
    /**
     * Static, so it is shared by every adapter and read when each holder is constructed.
     */
    private static ContactNameField sortOrder;

    public ContactsAdapter() {
        super(R.layout.list_item_people_contact, ContactViewHolder.class);
    }

    public static void setPendingHideId(long id) {
        pendingHideId = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view whose id is not this row layout's id is dropped, so `super.getView`
        // inflates a fresh row, and the cast of its tag below only sees holders from this layout.
        if (convertView != null && convertView.getId() != R.id.list_item_people_contact) {
            convertView = null;
        }
        convertView = super.getView(position, convertView, parent);

        ContactViewHolder holder = (ContactViewHolder) convertView.getTag();
        // `bindPresence` reads `holder.contact`, so it relies on `super.getView` having bound the
        // row first.
        holder.bindPresence();

        return convertView;
    }

    public static void setPendingShowId(long id) {
        pendingShowId = id;
    }

    /**
     * Cancels pending badge animations and the animating mark; `sortOrder` is left unchanged.
     */
    public static void reset() {
        animatingId = 0;
        pendingShowId = 0;
        pendingHideId = 0;
    }

    static void bounce(View v) {
        startBounce(v);
    }

    private static void startBounce(View view) {
        // Lasts 500 * 6 / 5 = 600 ms in integer math, after a 400 ms delay, and scales 1 → 1.3 → 1
        // with overshoot.
        int deltaScale = 500;

        ObjectAnimator yScaleAnim = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f, 1f);
        ObjectAnimator xScaleAnim = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.play(yScaleAnim).with(xScaleAnim);
        set.setDuration(deltaScale * 6 / 5);
        set.setStartDelay(400);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the mark lets later binds set the badge visibility from the favorite
                // state again.
                animatingId = 0;
            }
        });
        set.start();
    }

    /**
     * Bolds, inside `fullText`, the first query-length characters of each field that starts with
     * the query, ignoring case. For example, with fullText "Ann Lee", query "le" and fields "Ann"
     * and "Lee", only "lee" starts with "le"; it is found at index 4, so "Le" (4..6) is bolded. A
     * null or empty query leaves the text plain, and null fields are skipped.
     */
    private static void highlightMatches(TextView textView, String fullText, String query, String... fieldText) {
        // Built before lowercasing, so the displayed text keeps its original case.
        SpannableString spannable = new SpannableString(fullText);
        boolean shouldHighlight = !StringUtils.isNullOrEmpty(query);
        if (shouldHighlight) {
            query = query.toLowerCase();
            fullText = fullText.toLowerCase();
            String lower;
            for (String text : fieldText) {
                if (text != null) {
                    lower = text.toLowerCase();
                    if (lower.indexOf(query) == 0) {
                        // The whole field is located in `fullText`; if it does not appear there,
                        // the result is -1 and no span is set.
                        int startIndex = fullText.indexOf(lower);
                        int endIndex = startIndex + query.length();
                        if (startIndex != -1) {
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
        textView.setText(spannable);
    }

    /**
     * @param name which part of the name is emphasized in the titles
     */
    public void bindWithSortOrder(ContactCursor cursor, ContactNameField name) {
        // Must be assigned before `changeCursor`, because holders created during the rebind copy
        // it in their constructor.
        sortOrder = name;
        changeCursor(cursor);
    }

    @Override
    public ContactViewHolder createHolder(View view) {
        return new ContactViewHolder(view);
    }

    /**
     * Bolds the first name for FIRST_NAME, and otherwise everything after the first name's length.
     * For "Ann Lee" with first name "Ann", that is 0..3 ("Ann") or 3..7 (" Lee"). The code assumes
     * the display name begins with the first name. The text stays plain when `nameField` is null
     * or the display name equals the address, ignoring case.
     */
    public static void bindTitle(TextView titleText, Contact contact, ContactNameField nameField) {
        String fullName = contact.getDisplayName();
        if (nameField != null && !contact.getDisplayName().equalsIgnoreCase(contact.getAddress())) {
            SpannableString spannable = new SpannableString(fullName);
            int startIndex;
            int endIndex;
            if (nameField == ContactNameField.FIRST_NAME) {
                startIndex = 0;
                endIndex = contact.getFirstName().length();
            } else {
                startIndex = contact.getFirstName().length();
                endIndex = spannable.length();
            }
            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setText(spannable);
        } else {
            titleText.setText(contact.getDisplayName());
        }
    }

    private static void setHighlightedPair(TextView titleText, String firstStr, String lastStr, List<List<Integer>> firstIndexes, List<List<Integer>> lastIndexes) {
        SpannableStringBuilder spannableFirst = highlight(firstStr, firstIndexes);
        SpannableStringBuilder spannableLast = highlight(lastStr, lastIndexes);
        // The spans from both halves carry over into the joined text, because the pieces are
        // `Spanned`.
        Spanned result = (Spanned) TextUtils.concat(spannableFirst, " ", spannableLast);
        titleText.setText(result);
    }

    private static void setHighlighted(TextView titleText, String str, List<List<Integer>> indexes) {
        titleText.setText(highlight(str, indexes));
    }

    /**
     * Shrinks the favorite badge away after the contact was removed from favorites.
     *
     * @param contactId contact whose favorite state decides the badge visibility at the end
     */
    private static void animateFavoriteToggle(final View view, final long contactId) {
        // The badge goes 1 → 1.3 → 0 over 450 ms after a 400 ms delay; no interpolator is set, so
        // the default one applies.
        int deltaScale = 450;

        ObjectAnimator scaleY;
        ObjectAnimator scaleX;

        scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f, 0f);
        scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f, 0f);

        AnimatorSet animation = new AnimatorSet();
        animation.play(scaleY).with(scaleX);
        animation.setDuration(deltaScale);
        animation.setStartDelay(400);

        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The favorite state is read only when the animation ends, so a contact favorited
                // again in the meantime keeps its badge. The scale is then restored so the view
                // looks normal when it is reused.
                boolean isFavorite = AccountManager.getInstance().requireAccountData().isFavorite(contactId);
                view.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                animatingId = 0;
            }
        });
        animation.start();
    }

    /**
     * Each entry is [start, length], so [0, 3] on "Leeds" bolds "Lee". A null or empty list
     * returns plain text. An out-of-range entry is logged and ends the loop, but spans already set
     * are kept.
     */
    private static SpannableStringBuilder highlight(String str, List<List<Integer>> matchingIndexes) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(str);

        if (matchingIndexes != null) {
            if (matchingIndexes.size() > 0) {
                for (int i = 0; i < matchingIndexes.size(); i++) {
                    int startIndex = matchingIndexes.get(i).get(0);
                    int endIndex = startIndex + matchingIndexes.get(i).get(1);

                    if ((startIndex >= 0 && endIndex >= 0) && (endIndex >= startIndex) && endIndex <= builder.length()) {
                        builder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        AppLogger.recordException("ContactsAdapter", "Search highlight indices out of bounds startIndex= " + startIndex + "endIndex= " + endIndex + "text " + builder);
                        return builder; // stop at the first invalid range
                    }
                }
            }
        }
        return builder;
    }

    /**
     * Lets a caller bind a standalone view. It reuses the holder stored in the tag or creates one
     * with the given name field, which falls back to `sortOrder` when null. Search highlighting is
     * applied only for a non-empty query.
     */
    public static View bindView(View v, Contact contact, ContactNameField contactNameField, String query) {
        ContactViewHolder holder = (ContactViewHolder) v.getTag();
        if (holder == null) {
            holder = new ContactViewHolder(v, contactNameField);
            v.setTag(holder);
        }

        holder.bind(contact);
        holder.bindPresence();

        if (query != null && query.length() > 0) {
            holder.bindSearchQuery(query);
        }
        return v;
    }

    public static class ContactViewHolder
            implements ViewHolderAdapter.Binder<Contact> {

        @BindView(R.id.people_contact_name)
        TextView title;

        @BindView(R.id.people_contact_email)
        TextView email;

        @BindView(R.id.people_contact_avatar)
        TextView avatarView;

        @BindView(R.id.people_contact_avatar_image)
        ImageView avatarImageView;

        @BindView(R.id.people_contact_avatar_favorite_badge)
        ImageView favoriteBadge;

        @BindView(R.id.people_contact_icon_presence)
        AppCompatImageView presenceIcon;

        @BindView(R.id.people_contact_status_emoji)
        TextView statusEmojiIcon;

        /**
         * Set by `bind`; `bindPresence` and `bindSearchQuery` read it, so they must run after
         * `bind`.
         */
        public Contact contact;

        /**
         * Fixed at construction; a later `sortOrder` change does not affect existing holders.
         */
        private ContactNameField displayOrder;

        public ContactViewHolder(View v, ContactNameField displayOrder) {
            this.displayOrder = displayOrder == null ? sortOrder : displayOrder;
            ButterKnife.bind(this, v);
        }

        public ContactViewHolder(View v) {
            this.displayOrder = sortOrder;
            ButterKnife.bind(this, v);
        }

        public void bindPresence() {
            if (presenceIcon == null) {
                return;
            }

            // An active status shows its emoji in place of the presence icon. Otherwise, bots get
            // the do-not-disturb icon, contacts that are not apps get the mail icon, and apps show
            // no icon.
            if (contact.isStatusActive()) {
                presenceIcon.setVisibility(View.GONE);
                statusEmojiIcon.setVisibility(View.VISIBLE);
                statusEmojiIcon.setText(contact.getStatusEmoji());
                return;
            } else {
                statusEmojiIcon.setVisibility(View.GONE);
            }

            if (contact.isBot()) {
                setPresenceImage(R.drawable.ic_do_not_disturb_gray_18px);
            } else if (!contact.isApp()) {
                setPresenceImage(R.drawable.ic_mail_outline_gray_18px);
            } else {
                presenceIcon.setVisibility(View.GONE);
            }
        }

        private void setPresenceImage(int resourceId) {
            presenceIcon.setImageResource(resourceId);
            presenceIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(Contact contact) {
            this.contact = contact;

            // An id of 0 is resolved through the email address. The resolved id is then used both
            // for the favorite lookup and for matching the pending ids.
            long contactId = contact.getId();
            if (contactId == 0) {
                contactId = AccountManager.getInstance().requireAccountData().getContactIdByEmail(contact.getAddress());
            }

            bindTitle(title, contact, displayOrder);
            email.setText(contact.getPropertiesSummaryOr(AccountManager.getInstance().requireAccountData().getEmailDomain()));

            AvatarBinder.bindAvatar(avatarView, avatarImageView, contact);

            // Skipped for the contact being animated, so a rebind in the middle of an animation
            // does not reset the badge's visibility.
            if (animatingId == 0 || animatingId != contactId) {
                favoriteBadge.setVisibility(AccountManager.getInstance().requireAccountData().isFavorite(contactId) ? View.VISIBLE : View.GONE);
            }

            // The badge starts at scale 0, then bounces in. The pending id is consumed here and
            // becomes the animating id.
            if (pendingShowId != 0 && pendingShowId == contactId) {
                animatingId = pendingShowId;
                pendingShowId = 0;
                favoriteBadge.setScaleX(0);
                favoriteBadge.setScaleY(0);
                favoriteBadge.setVisibility(View.VISIBLE);
                ContactsAdapter.bounce(favoriteBadge);
            } else if (pendingHideId != 0  && pendingHideId == contactId) {
                animatingId = pendingHideId;
                pendingHideId = 0;
                favoriteBadge.setVisibility(View.VISIBLE);
                ContactsAdapter.animateFavoriteToggle(favoriteBadge, contactId);
            }
        }

        public void bindSearchQuery(String query) {
            // The property label for the account's email domain serves as a title match candidate
            // and as the email line's text.
            String highlightIfAddress = contact.getPropertyLabel(AccountManager.getInstance().requireAccountData().getEmailDomain());
            // Stored index lists are used when the first name is not empty and at least one list
            // exists. Otherwise the title falls back to local prefix matching against the query.
            if (!contact.getFirstName().isEmpty() && (contact.getFirstNameHighlights() != null || contact.getLastNameHighlights() != null)) {
                setHighlightedPair(title,
                        contact.getFirstName(),
                        contact.getLastName(),
                        contact.getFirstNameHighlights(),
                        contact.getLastNameHighlights());
            } else {
                highlightMatches(title, contact.getDisplayName(), query,
                        contact.getFirstName(),
                        contact.getLastName(),
                        contact.getDisplayName(),
                        highlightIfAddress);
            }

            // Order of precedence: prebuilt highlighted text first, then the address index lists
            // applied to the label, then local matching.
            if (contact.getHighlightedValues() != null) {
                email.setText(contact.getHighlightedValues());
            } else if (contact.getAddressHighlights() != null) {
                setHighlighted(email, highlightIfAddress, contact.getAddressHighlights());
            } else {
                highlightMatches(email, highlightIfAddress, query, highlightIfAddress);
            }
        }
    }
}
