/*
 * Shows one stored conversation as a list of label/value rows, with a final row that opens that
 * conversation's messages. newIntent stores the conversation id in the Intent. The fragment reads
 * it back in onCreate, loads the record from the store and builds two parallel lists: labels from
 * ConversationTable.COLUMNS and display strings from buildDetails. The adapter joins the two lists
 * by position, showing the label as the row header and the value as its footer. A click on the
 * last row reads the same id from the Intent again and starts AllMessagesActivity with a slide
 * transition.
 */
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

import java.util.List;

import app.core.util.Lists;
import app.database.tables.ConversationTable;
import app.database.tables.SqlUtils;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

public class ConversationDetailsActivity extends SingleFragmentActivity {

    /**
     * Creates an Intent to open this Activity.
     *
     * @param conversationId the id of the conversation for which to fetch details
     * @return an Intent with which to open this Activity
     */
    public static Intent newIntent(final Context context, final long conversationId) {
        final Intent intent = new Intent(context, ConversationDetailsActivity.class);
        // The extra key must match the literal read back in onCreate and onListItemClick, or both
        // reads fall back to 0.
        intent.putExtra("conversationId", conversationId);
        return intent;
    }

    @Override
    protected Fragment ensureToolbar() {
        return new ConversationDetailsFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the left-to-right slide animates the close, the reverse of the slide
        // used when opening the messages screen.
        ActivityTransitions.slideLeftToRight(this);
    }

    public static final class ConversationDetailsFragment extends BaseListFragment {

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A missing extra yields 0, which is passed to the store unchanged.
            final long conversationId = getHostActivity().getIntent().getLongExtra("conversationId", 0l);
            final ConversationInfo conversation = getStore().getConversationRecordById(conversationId);

            final List<String> columnValues = Lists.newList();
            final List<String> details = buildDetails(conversation);

            // Labels follow the order of COLUMNS so that label i sits beside details value i; a
            // column with no known label shows its qualified name.
            for (int i = 0 ; i < ConversationTable.COLUMNS.length ; i++) {
                columnValues.add(getColumnLabel(ConversationTable.COLUMNS[i]));
            }

            // Pairs with the "Click to see messages" entry that buildDetails appends last, keeping
            // the two lists the same length.
            columnValues.add("Messages");

            setListAdapter(new ConversationDetailsAdapter(getContextOrApp(), columnValues, details));
        }

        @Override
        public void onResume() {
            super.onResume();
            final ToolbarActivity ta = (ToolbarActivity) getHostActivity();
            if (ta != null) {
                ta.setToolbarTitle("Conversation Details");
            }
        }

        @Override
        public void onListItemClick(final ListView l, final View v, final int position, final long id) {
            // Only the last row reacts. With 23 columns plus the Messages row, getCount is 24, so
            // only position 23 opens messages and every other row click does nothing.
            if (position == l.getCount() - 1) {
                // The id is read again from the host's Intent, because the fragment keeps no field
                // for it.
                final Intent intent = AllMessagesActivity.createIntent(getHostActivity(), getHostActivity().getIntent().getLongExtra("conversationId", 0l));
                startActivity(intent);
                ActivityTransitions.slideRightToLeft(getHostActivity());
            }
        }

        /**
         * Builds display strings from conversation arranged in the same order as ConversationTable.COLUMNS
         *
         * @param conversation the ConversationInfo data to add to the list
         * @return a list of display strings populated with data from conversation
         */
        private List<String> buildDetails(final ConversationInfo conversation) {
            // Values must be added in the same count and order as ConversationTable.COLUMNS,
            // because the adapter matches each value to its label only by index.
            final List<String> details = Lists.newList();
            // Appending "" turns numbers and booleans into text; an object that is null becomes
            // "null".
            details.add(conversation.getLocalId() + "");
            details.add(conversation.getRemoteId() + "");
            details.add(conversation.getTitle());
            details.add(conversation.getParticipants());
            details.add(conversation.getSummary());
            // Reuses the contact screen's formatter, which renders epoch milliseconds as
            // MM/dd/yyyy HH:mm:ss z in the device's default time zone.
            details.add(ContactDetailsActivity.ContactDetailsFragment.formatTimestamp(conversation.getTimestamp()));
            details.add(conversation.isOneToOne() ? "One-To-One" : "Group");
            details.add(conversation.getFirstRemoteMessageId() + "");
            details.add(conversation.getFirstUnexpiredRemoteMessageId() + "");
            details.add(conversation.getLastRemoteMessageId() + "");
            details.add(conversation.getEarliestSynchronizedRemoteMessageId() + "");
            details.add(conversation.getLatestSynchronizedRemoteMessageId() + "");
            // The mute end time is formatted only when isMuted is true; otherwise the row reads
            // "Not Muted" whatever mutedUntil holds.
            details.add(conversation.isMuted() ? ContactDetailsActivity.ContactDetailsFragment.formatTimestamp(conversation.getMutedUntil()) : "Not Muted");
            details.add(conversation.getArchivedState() + "");
            details.add(conversation.isOfficial() + "");
            details.add(conversation.isShareable() + "");
            details.add(conversation.getShareUrl());
            details.add(conversation.getMessageRetentionPeriod() + "");
            // Zero or a negative start time counts as no current call; the next line treats the
            // join time the same way.
            details.add(conversation.getCurrentCallStartedAt() > 0l ? ContactDetailsActivity.ContactDetailsFragment.formatTimestamp(conversation.getCurrentCallStartedAt()) : "Not in a call");
            details.add(conversation.getCurrentCallJoinedAt() > 0l ? ContactDetailsActivity.ContactDetailsFragment.formatTimestamp(conversation.getCurrentCallJoinedAt()) : "Has not joined a call");
            details.add(conversation.getCurrentCallBannerMessage() + "");
            details.add(conversation.getConferenceCallCode() + "");
            details.add(conversation.isEditable() + "");
            // Sentinel text that the adapter compares against to colour the last row as a link.
            details.add("Click to see messages");
            return details;
        }

        /**
         * Returns a user-friendly label for the column provided.
         *
         * @param column the column to generate the label for
         * @return a user-friendly label for the column provided
         */
        private String getColumnLabel(final String column) {
            // Each branch builds the table-qualified name with SqlUtils.qualify and compares it to
            // the given column, so only qualified names get a friendly label.
            if (column.equals(SqlUtils.qualify("conversations", "_id"))) {
                return "Local ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "remoteId"))) {
                return "Remote ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "title"))) {
                return "Title";
            } else if (column.equals(SqlUtils.qualify("conversations", "displayName"))) {
                return "Participants";
            } else if (column.equals(SqlUtils.qualify("conversations", "summary"))) {
                return "Summary";
            } else if (column.equals(SqlUtils.qualify("conversations", "timestamp"))) {
                return "Timestamp";
            } else if (column.equals(SqlUtils.qualify("conversations", "oneToOne"))) {
                return "One-To-One or Group";
            } else if (column.equals(SqlUtils.qualify("conversations", "firstRemoteMessageId"))) {
                return "First Remote Message ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "firstUnexpiredRemoteMessageId"))) {
                return "First Unexpired Remote Message ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "lastRemoteMessageId"))) {
                return "Last Remote Message ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "eariestSynchronizedRemoteMessageId"))) {
                return "Earliest Synchronized Remote Message ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "latestSynchronizedRemoteMessageId"))) {
                return "Latest Synchronized Remote Message ID";
            } else if (column.equals(SqlUtils.qualify("conversations", "mutedUntil"))) {
                return "Muted Until";
            } else if (column.equals(SqlUtils.qualify("conversations", "archivedState"))) {
                return "Archived State";
            } else if (column.equals(SqlUtils.qualify("conversations", "officialGroup"))) {
                return "Official";
            } else if (column.equals(SqlUtils.qualify("conversations", "shareable"))) {
                return "Shareable";
            } else if (column.equals(SqlUtils.qualify("conversations", "shareUrl"))) {
                return "Share URL";
            } else if (column.equals(SqlUtils.qualify("conversations", "messageRetentionPeriod"))) {
                return "Message Retention Period";
            } else if (column.equals(SqlUtils.qualify("conversations", "currentCallStartedAt"))) {
                return "Current Call Started At";
            } else if (column.equals(SqlUtils.qualify("conversations", "currentCallJoinedAt"))) {
                return "Current Call Joined At";
            } else if (column.equals(SqlUtils.qualify("conversations", "currentCallBannerMessage"))) {
                return "Current Call Banner Message";
            } else if (column.equals(SqlUtils.qualify("conversations", "conferenceCallCode"))) {
                return "Group Call Code";
            } else if (column.equals(SqlUtils.qualify("conversations", "editable"))) {
                return "Editable";
            }
            // Unmatched columns are shown under their raw qualified name, not dropped, so the
            // label list keeps its length.
            return column;
        }
    }

    public static class ConversationDetailsAdapter extends ArrayAdapter<String> {

        private List<String> values;

        public ConversationDetailsAdapter(final Context context, final List<String> columnValues, final List<String> values) {
            // Uses the same row layout as the contact details screen; ArrayAdapter writes each
            // columnValues entry into list_item_header.
            super(context, R.layout.list_item_console_contact_details, R.id.list_item_header, columnValues);
            this.values = values;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // super.getView inflates or reuses the row and fills the header, so only the footer is
            // set here.
            final View view = super.getView(position, convertView, parent);
            final TextView footer = view.findViewById(R.id.list_item_footer_text);
            // Footer values are looked up by the header's position, so values must hold at least
            // as many entries as columnValues or get throws IndexOutOfBoundsException.
            footer.setText(values.get(position));
            // Calling equals on the constant avoids a NullPointerException when a value such as a
            // title or share URL is null.
            if ("Click to see messages".equals(values.get(position))) {
                footer.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_bright));
            } else {
                // Resets the colour on every other row, because a recycled convertView may still
                // carry the blue from the link row.
                footer.setTextColor(ContextCompat.getColor(getContext(), R.color.prividor_darkestGray));
            }
            return view;
        }
    }
}
