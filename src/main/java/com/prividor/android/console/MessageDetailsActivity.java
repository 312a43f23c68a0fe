/*
 * Shows the stored fields of one message as a list of rows, each with a label above its value. The
 * message is the one whose local id arrives in the "messageId" extra. The fragment loads the
 * message from the store and turns each MessageTable column name into a label. It pairs those
 * labels by index with a value list built from the message's getters. The adapter fills the label
 * line through ArrayAdapter and sets the value line itself, and tapping the last row opens
 * AllMessagesActivity with the same message id.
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

import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;

import java.util.List;

import app.core.util.Lists;
import app.database.tables.MessageTable;
import app.database.tables.SqlUtils;
import app.model2.MessageInfo;
import app.util.ActivityTransitions;

public class MessageDetailsActivity extends SingleFragmentActivity
{

    /**
     * The id travels as a long extra under "messageId", which the fragment reads back with a
     * default of 0.
     */
    public static Intent newIntent(Context context, long localId)
    {
        Intent intent = new Intent(context, MessageDetailsActivity.class);
        intent.putExtra("messageId", localId);
        return intent;
    }

    @Override protected Fragment ensureToolbar()
    {
        return new MessageDetailsFragment();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        ActivityTransitions.slideLeftToRight(this);
    }

    public static class MessageDetailsAdapter extends ArrayAdapter<String>
    {

        /**
         * Values are matched to rows by position, so there must be an entry at every index of the
         * header list.
         */
        private List<String> values;

        public MessageDetailsAdapter(Context context, List<String> headers, List<String> values)
        {
            super(context, R.layout.list_item_console_contact_details, R.id.list_item_header, headers);
            this.values = values;
        }

        /**
         * ArrayAdapter fills the header text from headers, and this override then sets the footer
         * from values at the same position; recycled rows are overwritten on every call, so
         * nothing carries over between rows.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = super.getView(position, convertView, parent);
            TextView info = rowView.findViewById(R.id.list_item_footer_text);
            info.setText(values.get(position));
            return rowView;
        }
    }

    public static final class MessageDetailsFragment extends BaseListFragment
    {

        /**
         * Only the final row responds: with 20 rows that is position 19, and taps on the other
         * rows do nothing.
         */
        @Override public void onListItemClick(ListView l, View v, int position, long id)
        {
            if (position == l.getCount() - 1)
            {
                startActivity(AllMessagesActivity.createIntent(getActivity(), getActivity().getIntent().getLongExtra("messageId", 0)));
                ActivityTransitions.slideRightToLeft(getActivity());
            }
        }

        @Override public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // A missing extra reads as id 0.
            MessageInfo conversation = getStore().getMessageById(getActivity().getIntent().getLongExtra("messageId", 0));

            List<String> headers = Lists.newList();
            List<String> values = buildDetails(conversation);

            // Labels follow the order of MessageTable.columns while values follow buildDetails, so
            // the two orders must agree for each label to sit above its own value.
            for (int i = 0; i < MessageTable.columns.length; i++)
            {
                headers.add(localizeColumn(MessageTable.columns[i]));
            }

            setListAdapter(new MessageDetailsAdapter(getListContext(), headers, values));
        }

        /**
         * Each branch compares the column with its table-qualified form from SqlUtils.qualify on
         * table "messages"; a column that matches no branch is shown under its raw name.
         */
        private String localizeColumn(String column)
        {
            if (column.equals(SqlUtils.qualify("messages", "_id")))
            {
                return "Local ID";
            }
            else if (column.equals(SqlUtils.qualify("messages", "remoteId")))
            {
                return "Remote ID";
            }
            else if (column.equals(SqlUtils.qualify("messages", "conversationId")))
            {
                return "Conversation ID";
            }
            else if (column.equals(SqlUtils.qualify("messages", "contactId")))
            {
                return "Contact ID";
            }
            else if (column.equals(SqlUtils.qualify("messages", "type")))
            {
                return "Type";
            }
            else if (column.equals(SqlUtils.qualify("messages", "style")))
            {
                return "Style";
            }
            else if (column.equals(SqlUtils.qualify("messages", "body")))
            {
                return "Body";
            }
            else if (column.equals(SqlUtils.qualify("messages", "timestamp")))
            {
                return "Timestamp";
            }
            else if (column.equals(SqlUtils.qualify("messages", "state")))
            {
                return "State";
            }
            else if (column.equals(SqlUtils.qualify("messages", "seen")))
            {
                return "Seen";
            }
            else if (column.equals(SqlUtils.qualify("messages", "contentType")))
            {
                return "Content Type";
            }
            else if (column.equals(SqlUtils.qualify("messages", "contentName")))
            {
                return "Content Name";
            }
            else if (column.equals(SqlUtils.qualify("messages", "contentUrl")))
            {
                return "Content Url";
            }
            else if (column.equals(SqlUtils.qualify("messages", "contentPreviewUrl")))
            {
                return "Content Preview Url";
            }
            else if (column.equals(SqlUtils.qualify("messages", "contentThumbnailUrl")))
            {
                return "Content Thumbnail Url";
            }
            else if (column.equals(SqlUtils.qualify("messages", "fitLink")))
            {
                return "Resize Link";
            }
            else if (column.equals(SqlUtils.qualify("messages", "phoneNumber")))
            {
                return "Phone number";
            }
            else if (column.equals(SqlUtils.qualify("messages", "latitude")))
            {
                return "Latitude";
            }
            else if (column.equals(SqlUtils.qualify("messages", "longitude")))
            {
                return "Longitude";
            }
            else if (column.equals(SqlUtils.qualify("messages", "span")))
            {
                return "Span";
            }
            else if (column.equals(SqlUtils.qualify("messages", "emailFrom")))
            {
                return "From";
            }
            else if (column.equals(SqlUtils.qualify("messages", "subject")))
            {
                return "Subject";
            }
            else if (column.equals(SqlUtils.qualify("messages", "text_preview")))
            {
                return "Text Preview";
            }
            else if (column.equals(SqlUtils.qualify("messages", "html_url")))
            {
                return "HTML URL";
            }
            else if (column.equals(SqlUtils.qualify("messages", "nonce")))
            {
                return "Nonce";
            }
            else if (column.equals(SqlUtils.qualify("messages", "template")))
            {
                return "Template";
            }
            else if (column.equals(SqlUtils.qualify("messages", "edited_at")))
            {
                return "Edited At";
            }
            else if (column.equals(SqlUtils.qualify("messages", "deleted_at")))
            {
                return "Deleted At";
            }
            else
            {
                return column;
            }
        }

        /**
         * The title is set on every resume and skipped while the fragment has no activity.
         */
        @Override public void onResume()
        {
            super.onResume();

            ToolbarActivity activity = (ToolbarActivity) getActivity();

            if (null != activity)
            {
                activity.setToolbarTitle("Message Details");
            }
        }

        /**
         * Numbers and booleans become text by string concatenation; the timestamp uses the contact
         * details formatter and the state goes through statusName.
         */
        private List<String> buildDetails(MessageInfo message)
        {
            List<String> result = Lists.newList();
            result.add(message.getLocalId() + "");
            result.add(message.getRemoteId() + "");
            result.add(message.getConversationId() + "");
            result.add(message.getContactId() + "");
            result.add(message.getType());
            result.add(message.getStyle());
            result.add(message.getBody());
            result.add(ContactDetailsActivity.ContactDetailsFragment.formatTimestamp(message.getTimestamp()));
            result.add(statusName(message.getState()));
            result.add(message.isSeen() + "");
            result.add(message.getContentType());
            result.add(message.getContentName());
            result.add(message.getContentUrl());
            result.add(message.getContentPreviewUrl());
            result.add(message.getContentThumbnailUrl());
            result.add(message.getResizeLink());
            result.add(message.getPhoneNumber());
            result.add(message.getLatitude() + "");
            result.add(message.getLongitude() + "");
            result.add(message.getSpan() + "");
            result.add(message.getFrom());
            result.add(message.getSubject());
            result.add(message.getTextPreview());
            result.add(message.getHtmlUrl());
            result.add(message.getNonce());
            result.add(message.getTemplateInfoJson());
            return result;
        }

        /**
         * Maps the stored state code to a name, 0 to SENDING up to 3 to SYNCED; any other code,
         * such as 4 or -1, shows as UNKNOWN.
         */
        protected String statusName(int messageStatus)
        {
            switch (messageStatus)
            {
                case 0:
                    return "SENDING";
                case 1:
                    return "FAILED";
                case 2:
                    return "RESENDING";
                case 3:
                    return "SYNCED";
            }
            return "UNKNOWN";
        }
    }
}
