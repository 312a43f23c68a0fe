/*
 * Lists conversations in a searchable list and opens a conversation's details when a row is
 * tapped. setUpAdapter reads an optional contact_info_id extra, which createContactIntent sets,
 * into contactInfoId. It then builds the row adapter and loads either that contact's eligible
 * conversations or every conversation, newest first. startSearch and refresh reload the list and
 * the toolbar count only while contactInfoId is 0, so a contact-filtered list keeps its first
 * cursor. One adapter serves both default and search modes, and performSearch does nothing.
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

import app.database.tables.ConversationTable;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

import com.prividor.android.R;
import com.prividor.android.activity.SearchableListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.inbox.RecentConversationsAdapter;

import org.joda.time.DateTime;

public class AllConversationsActivity extends SingleFragmentActivity {

	public static Intent createIntent(Context context) {
		return new Intent(context, AllConversationsActivity.class);
	}

	@Override protected Fragment ensureToolbar() {
		return new AllConversationsFragment();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityTransitions.slideLeftToRight(this);
	}

	public static Intent createContactIntent(Context context, long contactId) {
		Intent intent = new Intent(context, AllConversationsActivity.class);
		// The key must match the one read in setUpAdapter, and an id of 0 there is treated as no
		// contact.
		intent.putExtra("contact_info_id", contactId);
		return intent;
	}

	public static final class AllConversationsFragment extends SearchableListFragment {

		private RecentConversationsAdapter adapter;
				/**
				 * 0 means no contact filter. Any other value limits the list to that contact and
				 * turns startSearch into a no-op.
				 */
				private long              contactInfoId;

		public AllConversationsFragment() {
			super(R.layout.fragment_group_selection, R.menu.group_selection_menu, R.id.group_selection_search);
		}

		@Override protected void performSearch(String query) {
			// do nothing
		}

		@Override protected ListAdapter createSearchAdapter() {
			// Both adapter factories return the single adapter field, which is null until
			// setUpAdapter runs, so searching swaps cursors rather than adapters.
			return adapter;
		}

		@Override protected ListAdapter createDefaultAdapter() {
			return adapter;
		}

		@Override protected void refreshResults() {
			// Reloads the full list only while a search is open; otherwise the cursor on screen
			// stays.
			if (isSearchActive()) {
				startSearch(null);
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			ConversationInfo item = adapter.getItem(position);
			startActivity(ConversationDetailsActivity.newIntent(getActivity(), item.getLocalId()));
			ActivityTransitions.slideRightToLeft(getActivity());
		}

		@Override public void setUpAdapter(Bundle savedInstanceState) {
			super.setUpAdapter(savedInstanceState);

			// Covers a detached fragment or a missing intent, and either case falls back to
			// contactInfoId 0.
			Intent intent = getActivity() != null && getActivity().getIntent() != null ? getActivity().getIntent() : null;
			if (intent != null && intent.hasExtra("contact_info_id")) {
				contactInfoId = getActivity().getIntent().getLongExtra("contact_info_id", 0);
			} else {
				contactInfoId = 0;
			}

			adapter = new RecentConversationsAdapter(getContextOrApp()) {

				@Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
					return inflater.inflate(R.layout.list_item_conversation, parent, false);
				}

				@Override public void bindView(View view, Context context, Cursor cursor) {
					ConversationTable.ConversationCursor conversationCursor = getCursor();
					final RecentConversationsAdapter.ViewHolder holder;
					if (view.getTag() == null) {
						holder = new ViewHolder(context, view);
						view.setTag(holder);
					} else {
						holder = (RecentConversationsAdapter.ViewHolder) view.getTag();
					}
					// Passes these time marks: now, the start of today, the start of tomorrow, six
					// days before today's start, and one year before tomorrow's start. The row is
					// read twice at the same cursor position.
					holder.bindConversation(context, conversationCursor.readRow(), conversationCursor.readRow().getLastRemoteMessageId(), false,
							DateTime.now(), DateTime.now().withTimeAtStartOfDay(), DateTime.now().withTimeAtStartOfDay().plusDays(1),
							DateTime.now().withTimeAtStartOfDay().minusDays(6), DateTime.now().withTimeAtStartOfDay().plusDays(1).minusYears(1));
				}
			};

			if (contactInfoId != 0) {
				this.adapter.updateCursor(getStore().getEligibleConversationCursor(contactInfoId));
			} else {
				this.adapter.updateCursor(getStore().queryConversations(getStore().conversationTableQuery().orderByTimestampDesc()));
			}
			setListAdapter(adapter);
			setListShown(true);
		}

		@Override
		protected void startSearch(String query) {
			if (contactInfoId == 0) {
				ConversationTable.ConversationQuery conversationQuery = getStore().conversationTableQuery().orderByTimestampDesc();
				ConversationTable.ConversationCursor cursor;
				// A null or empty query reloads all conversations, newest first. Any other query
				// uses the store's text search instead.
				if (query == null || query.length() <= 0) {
					cursor = getStore().queryConversations(conversationQuery);
				} else {
					cursor = getStore().searchConversations(query);
				}

				adapter.updateCursor(cursor);
				int count = cursor.getCount();
				ToolbarActivity activity = (ToolbarActivity) getActivity();
				if (activity != null) {
					activity.setToolbarTitle("All Conversations (" + count + ")");
				}
				// An empty result shows the no-results view; for example, a query that matches
				// nothing gives the title "All Conversations (0)".
				if (count == 0) {
					showNoResults();
				} else {
					hideNoResults();
				}
			}
		}

		@Override public void refresh() {
			super.refresh();
			// Reloads with no query, which also brings the toolbar count up to date.
			startSearch(null);
		}
	}

}
