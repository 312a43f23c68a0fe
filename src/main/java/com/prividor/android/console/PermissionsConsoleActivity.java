/*
 * Displays account and domain policy settings read from the store as labeled rows. buildLabels and
 * buildValues produce two parallel lists, and PermissionsAdapter shows each label with the value
 * at the same index.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;

import java.util.List;

import app.core.util.Lists;
import app.util.ActivityTransitions;

public class PermissionsConsoleActivity extends SingleFragmentActivity
{

    public static Intent newIntent(Context context)
    {
        return new Intent(context, PermissionsConsoleActivity.class);
    }

    @Override protected Fragment ensureToolbar()
    {
        return new PermissionsFragment();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        ActivityTransitions.slideLeftToRight(this);
    }

    public static final class PermissionsFragment extends BaseListFragment
    {

        @Override public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            List<String> headers = buildLabels();
            List<String> values = buildValues();

            setListAdapter(new PermissionsAdapter(getListContext(), headers, values));
        }

        /**
         * Entries must stay in the same order as buildLabels; booleans and the retention period
         * become text by string concatenation.
         */
        private List<String> buildValues()
        {
            List<String> result = Lists.newList();
            result.add(getStore().isPersonalEmailDomain() + "");
            result.add(getStore().isHighSecurityDomain() + "");
            // Negated so the row says whether sharing is enabled: a disabled setting shows "false"
            // under "Conversation sharing".
            result.add(!getStore().isConversationSharingDisabled() + "");
            result.add(getStore().isRatingReminderEnabled() + "");
            result.add(getStore().getPhoneNumber());
            result.add(getStore().getDomainMessageRetentionPeriod() + "");
            return result;
        }

        private List<String> buildLabels()
        {
            List<String> result = Lists.newList();
            result.add("Personal email domain");
            result.add("High security domain");
            result.add("Conversation sharing");
            result.add("Rating reminder");
            result.add("Phone number");
            result.add("Message retention period");
            return result;
        }

        @Override public void onResume()
        {
            super.onResume();

            ToolbarActivity activity = (ToolbarActivity) getActivity();

            if (null != activity)
            {
                activity.setToolbarTitle("Authorization Details");
            }
        }

        public static class PermissionsAdapter extends ArrayAdapter<String>
        {

            private List<String> values;

            public PermissionsAdapter(Context context, List<String> headers, List<String> values)
            {
                super(context, R.layout.list_item_console_contact_details, R.id.list_item_header, headers);
                this.values = values;
            }

            /**
             * The header comes from ArrayAdapter and the footer is set from values by position, so
             * values needs an entry at every header index.
             */
            @Override public View getView(int position, View convertView, ViewGroup parent)
            {
                View rowView = super.getView(position, convertView, parent);
                TextView info = rowView.findViewById(R.id.list_item_footer_text);
                info.setText(values.get(position));
                return rowView;
            }
        }
    }
}
