/*
 * Lists the conversations flagged as official groups, with search over them, and opens a
 * conversation's details on tap. The fragment builds one RecentConversationsAdapter subclass in
 * onActivityCreated, fills it with the officialGroup query and returns it from both adapter
 * factories. startSearch runs on every resume and on refreshResults while resumed. It swaps the
 * adapter's cursor for either the base query or an exact-match search, writes the count into the
 * toolbar title and toggles the no-results view.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.activity.SearchableListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.inbox.RecentConversationsAdapter;

import app.database.tables.ConversationTable;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

import org.joda.time.DateTime;

public class OfficialGroupsActivity extends SingleFragmentActivity
{

    public static Intent newIntent(Context context)
    {
        return new Intent(context, OfficialGroupsActivity.class);
    }

    @Override protected Fragment ensureToolbar()
    {
        return new OfficialGroupsFragment();
    }

    @Override public void finish()
    {
        super.finish();
        ActivityTransitions.slideLeftToRight(this);
    }

    public static final class OfficialGroupsFragment extends SearchableListFragment
    {
        /**
         * Created once in onActivityCreated; each later search replaces its cursor, not the
         * adapter.
         */
        private RecentConversationsAdapter conversationsAdapter;

        public OfficialGroupsFragment()
        {
            super(R.layout.fragment_group_selection, R.menu.group_selection_menu, R.id.group_selection_search);
        }

        @Override protected void performSearch(String query)
        {
        }

        @Override protected ListAdapter createSearchAdapter()
        {
            return conversationsAdapter;
        }

        @Override protected ListAdapter createDefaultAdapter()
        {
            return conversationsAdapter;
        }

        @Override protected void refreshResults()
        {
            if (isResumed())
            {
                startSearch(null);
            }
        }

        /**
         * Unlike the contact list, the conversation is read from the adapter by position.
         */
        @Override public void onListItemClick(ListView l, View v, int position, long id)
        {
            ConversationInfo conversation = conversationsAdapter.getItem(position);
            startActivity(ConversationDetailsActivity.newIntent(getActivity(), conversation.getLocalId()));
            ActivityTransitions.slideRightToLeft(getActivity());
        }

        @Override public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            conversationsAdapter = new RecentConversationsAdapter(getListContext())
            {
                // A view holder is created once per inflated row and kept in the view's tag, so
                // recycled rows reuse it.
                @Override public void bindView(View view, Context context, Cursor cursor)
                {
                    ConversationTable.ConversationCursor conversationCursor = getCursor();
                    RecentConversationsAdapter.ViewHolder holder;

                    if (view.getTag() == null)
                    {
                        holder = new ViewHolder(context, view);
                        view.setTag(holder);
                    }
                    else
                    {
                        holder = (ViewHolder) view.getTag();
                    }

                    // Passes the current row twice (the second time for its last remote message
                    // id), false, and time bounds worked out from now. The bounds are the current
                    // instant, the start of today, the start of tomorrow, six days before the
                    // start of today, and one year before the start of tomorrow. All of them are
                    // recomputed for each bound row.
                    holder.bindConversation(context, conversationCursor.readRow(), conversationCursor.readRow()
                                                                                                     .getLastRemoteMessageId(), false, DateTime.now(), DateTime.now()
                                                                                                                                                               .withTimeAtStartOfDay(), DateTime.now()
                                                                                                                                                                                                .withTimeAtStartOfDay()
                                                                                                                                                                                                .plusDays(1), DateTime.now()
                                                                                                                                                                                                                      .withTimeAtStartOfDay()
                                                                                                                                                                                                                      .minusDays(6), DateTime.now()
                                                                                                                                                                                                                                             .withTimeAtStartOfDay()
                                                                                                                                                                                                                                             .plusDays(1)
                                                                                                                                                                                                                                             .minusYears(1));
                }

                @Override public View newView(Context context, Cursor cursor, ViewGroup parent)
                {
                    return inflater.inflate(R.layout.list_item_conversation, parent, false);
                }
            };

            // Initial fill before the adapter is attached; onResume replaces this cursor right
            // away with the same query.
            conversationsAdapter.updateCursor(getStore().queryConversations(getStore().conversationTableQuery().whereTrue("officialGroup")));
            setListAdapter(conversationsAdapter);
            setHasOptionsMenu(true);
        }

        @Override protected void startSearch(String query)
        {
            ConversationTable.ConversationQuery baseQuery = getStore().conversationTableQuery().whereTrue("officialGroup");
            ConversationTable.ConversationCursor cursor;

            // A null or empty query falls through to baseQuery. Any other text goes to
            // searchConversationsExact, which keeps the official-group filter.
            if (query != null && query.length() > 0)
            {
                cursor = getStore().searchConversationsExact(query);
            }
            else
            {
                cursor = getStore().queryConversations(baseQuery);
            }

            conversationsAdapter.updateCursor(cursor);

            // The cursor is handed to the adapter and stays open here; only its count is read.
            // Four official groups, for example, give the title "Official Groups (4)".
            int resultSize = cursor.getCount();
            ToolbarActivity activity = (ToolbarActivity) getActivity();

            if (null != activity)
            {
                activity.setToolbarTitle("Official Groups" + " (" + resultSize + ")");
            }

            if (resultSize == 0)
            {
                showNoResults();
            }
            else
            {
                hideNoResults();
            }
        }

        @Override public void onResume()
        {
            super.onResume();
            startSearch(null);
        }
    }
}
