package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.core.util.Lists;
import app.database.tables.ContactTable;
import app.database.tables.SqlUtils;
import app.model2.Contact;
import app.util.ActivityTransitions;

/**
 * Shows every stored column of one contact as a label/value row, plus a final row that opens the
 * conversations with that contact.
 */
public class ContactDetailsActivity extends SingleFragmentActivity {

    /**
     * Creates an Intent to open this Activity.
     *
     * @param contactEmailAddress the email address of the contact to fetch details for
     * @return an Intent with which to open this Activity
     */
    public static Intent newIntent(final Context context, final String contactEmailAddress) {
        final Intent intent = new Intent(context, ContactDetailsActivity.class);
        // ContactDetailsFragment.onCreate reads this key to look up the contact, so the two
        // strings must stay identical.
        intent.putExtra("contactEmailAddress", contactEmailAddress);
        return intent;
    }

    @Override
    protected Fragment ensureToolbar() {
        // The fragment returned here is the one this activity shows.
        return new ContactDetailsFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back navigation, so closing animates the opposite way to the
        // slideRightToLeft used when this screen opens another.
        ActivityTransitions.slideLeftToRight(this);
    }

    /**
     * Fetches contact data row and displays it.
     */
    public static final class ContactDetailsFragment extends BaseListFragment {

        private Contact contact;

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            contact = getStore().findContactByAddress(getHostActivity().getIntent().getStringExtra("contactEmailAddress"));
            // The row is read by position alongside contactProjection, so toRowArray must return
            // values in projection order and at least as many of them.
            final Object[] row = ContactTable.toRowArray(contact);

            final List<String> columnValues = Lists.newList();
            final List<String> values = Lists.newList();

            for (int i = 0 ; i < ContactTable.contactProjection.length ; i++) {
                columnValues.add(getColumnLabel(ContactTable.contactProjection[i]));
                values.add(formatValue(ContactTable.contactProjection[i], row[i]));
            }

            // Add one last item to the end of the list. Clicking on this item will take the user to a list of
            // all conversations with this contact in the current user (if any)
            columnValues.add("Conversations With Current User");
            // ContactDetailsAdapter matches this exact text to colour the row, so changing it here
            // alone loses the link colour.
            values.add("Click to see conversations");

            // Labels are the adapter's items and set the row count; values is indexed by the same
            // position, so both lists must have the same length.
            setListAdapter(new ContactDetailsAdapter(getContextOrApp(), columnValues, values));
        }

        @Override
        public void onResume() {
            super.onResume();
            final ToolbarActivity ta = (ToolbarActivity) getHostActivity();
            if (ta != null) {
                ta.setToolbarTitle("Contact Details");
            }
        }

        @Override
        public void onListItemClick(final ListView l, final View v, final int position, final long id) {
            // The last row is always the conversations entry appended in onCreate, so nothing may
            // be added after it.
            if (position == l.getCount() - 1) {
                final Intent intent = AllConversationsActivity.createContactIntent(getHostActivity(), contact.getId());
                startActivity(intent);
                ActivityTransitions.slideRightToLeft(getHostActivity());
            }
        }

        /**
         * Returns a user-friendly label for the column provided.
         *
         * @param column the column to generate the label for
         * @return a user-friendly label for the column provided
         */
        public static String getColumnLabel(final String column) {
            if (column.equals(SqlUtils.qualify("contacts", "_id"))) {
                return "Local ID";
            } else if (column.equals(SqlUtils.qualify("contacts", "emailAddress"))) {
                return "Email Address";
            } else if (column.equals(SqlUtils.qualify("contacts", "firstName"))) {
                return "First Name";
            } else if (column.equals(SqlUtils.qualify("contacts", "lastName"))) {
                return "Last Name";
            } else if (column.equals(SqlUtils.qualify("contacts", "talkerId"))) {
                return "Talker ID";
            } else if (column.equals(SqlUtils.qualify("contacts", "talkerTimestamp"))) {
                return "Talker Timestamp";
            } else if (column.equals(SqlUtils.qualify("contacts", "talkerVerified"))) {
                return "Verified";
            } else if (column.equals(SqlUtils.qualify("contacts", "deactivated"))) {
                return "Deactivated";
            } else if (column.equals(SqlUtils.qualify("contacts", "talkerRelevance"))) {
                return "Relevance Score";
            } else if (column.equals(SqlUtils.qualify("contacts", "invitationState"))) {
                return "Invitation State";
            } else if (column.equals(SqlUtils.qualify("contacts", "notificationMethod"))) {
                return "Notification Method";
            } else if (column.equals(SqlUtils.qualify("contacts", "avatarUrl"))) {
                return "Avatar URL";
            } else if (column.equals(SqlUtils.qualify("contacts", "personalAddress"))) {
                return "Personal Email Address";
            } else if (column.equals(SqlUtils.qualify("contacts", "phoneNumber"))) {
                return "Phone Number";
            }
            // Columns without a label show their raw qualified name.
            return column;
        }

        /**
         * Gives a formatted value that can be displayed in a list for the column and value provided.
         *
         * @param column the column to format the value for
         * @param value the value to format for display
         * @return a formatted value that can be displayed in a list for the column and value provided
         */
        public static String formatValue(final String column, final Object value) {
            // Checked before any cast, so a null value shows the text "null" and never reaches the
            // casts below.
            if (value == null) {
                return "null";
            } else if (column.equals(SqlUtils.qualify("contacts", "talkerVerified"))) {
                // This cast expects the row to store these flags as Integer; any other type
                // throws. Values other than 0 and 1 fall through to toString, so 2 shows "2".
                final int iValue = (Integer) value;
                if (iValue == 0) {
                    return "Unverified";
                } else if (iValue == 1) {
                    return "Verified";
                }
            } else if (column.equals(SqlUtils.qualify("contacts", "deactivated"))) {
                final int iValue = (Integer) value;
                if (iValue == 0) {
                    return "Activated";
                } else if (iValue == 1) {
                    return "Deactivated";
                }
            } else if (column.equals(SqlUtils.qualify("contacts", "talkerTimestamp"))) {
                // Expects a Long holding milliseconds since the epoch, the unit Date takes.
                final long iValue = (Long) value;
                return formatTimestamp(iValue);
            } else if (column.equals(SqlUtils.qualify("contacts", "personalAddress"))) {
                final int iValue = (Integer) value;
                // Anything other than 1 shows "false", including 2.
                return (iValue == 1) ? "true" : "false";
            }
            return value.toString();
        }

        /**
         * Takes a raw timestamp and formats it in a human-friendly format.
         *
         * @param timestamp the raw timestamp to format
         * @return a formatted version of the timestamp provided
         */
        public static String formatTimestamp(final long timestamp) {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the
            // device's default locale and time zone. With a UTC default, 0 gives "01/01/1970
            // 00:00:00 UTC".
            final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
            final Date date = new Date(timestamp);
            return sdf.format(date);
        }
    }

    /**
     * ArrayAdapter puts each label into list_item_header; the matching value from the parallel
     * list goes into the footer.
     */
    public static class ContactDetailsAdapter extends ArrayAdapter<String> {

        private List<String> values;

        public ContactDetailsAdapter(final Context context, final List<String> columnValues, final List<String> values) {
            super(context, R.layout.list_item_console_contact_details, R.id.list_item_header, columnValues);
            this.values = values;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final TextView footer = view.findViewById(R.id.list_item_footer_text);
            footer.setText(values.get(position));

            // Both branches set a colour because rows are recycled; without the else, a reused
            // link row would keep the blue text.
            if (values.get(position).equals("Click to see conversations")) {
                footer.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_bright));
            } else {
                footer.setTextColor(ContextCompat.getColor(getContext(), R.color.prividor_darkestGray));
            }

            return view;
        }
    }
}
