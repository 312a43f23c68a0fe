/*
 * Lists conversations, newest first, using the store's whereUnarchived filter in a searchable
 * list, and a long-press context menu item unarchives one. setUpAdapter builds the row adapter and
 * loads the first cursor. startSearch reloads that cursor for an empty query or runs a text search
 * otherwise, then updates the toolbar count and the no-results view. Tapping a row opens the
 * conversation's details. Choosing the menu item unarchives through the app and reloads with no
 * query.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ArchivedConversationsActivity extends SingleFragmentActivity {
	public static Intent createIntent(Context context) {
		return new Intent(context, ArchivedConversationsActivity.class);
	}

	@Override
	protected Fragment ensureToolbar() {
		return new ArchivedConversationsFragment();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityTransitions.slideLeftToRight(this);
	}

	public static final class ArchivedConversationsFragment extends SearchableListFragment {

		private RecentConversationsAdapter adapter;

		public ArchivedConversationsFragment() {
			super(R.layout.fragment_group_selection, R.menu.group_selection_menu, R.id.group_selection_search);
		}

		@Override
		protected void performSearch(String query) {
			// do nothing
		}

		@Override
		protected ListAdapter createSearchAdapter() {
			return adapter;
		}

		@Override
		protected ListAdapter createDefaultAdapter() {
			return adapter;
		}

		@Override
		protected void refreshResults() {
			if (isSearchActive()) {
				startSearch(null);
			}
		}

		@Override
		public void onViewCreatedInit(View rootView, Bundle savedInstanceState) {
			super.onViewCreatedInit(rootView, savedInstanceState);
			// Sets whatever the adapter field holds at this point; setUpAdapter sets the list
			// adapter again after it builds the adapter.
			setListAdapter(createDefaultAdapter());
		}

		@Override
		public void setUpAdapter(Bundle savedInstanceState) {
			super.setUpAdapter(savedInstanceState);

			adapter = new RecentConversationsAdapter(getContextOrApp()) {

				@Override
				public View newView(Context context, Cursor cursor,
						ViewGroup parent) {
					return inflater.inflate(R.layout.list_item_conversation,
							parent, false);
				}

				@Override
				public void bindView(View view, Context context, Cursor cursor) {
					ConversationTable.ConversationCursor conversationCursor = getCursor();
					final ViewHolder holder;
					if (view.getTag() == null) {
						holder = new ViewHolder(context, view);
						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}
					// Passes these time marks: now, the start of today, the start of tomorrow, six
					// days before today's start, and one year before tomorrow's start. The row is
					// read twice at the same cursor position.
					holder.bindConversation(
							context,
							conversationCursor.readRow(),
							conversationCursor.readRow().getLastRemoteMessageId(),
							false,
							DateTime.now(),
							DateTime.now().withTimeAtStartOfDay(),
							DateTime.now().withTimeAtStartOfDay().plusDays(1),
							DateTime.now().withTimeAtStartOfDay().minusDays(6),
							DateTime.now().withTimeAtStartOfDay().plusDays(1).minusYears(1));
				}
			};

			// This is the same query startSearch runs for an empty query, so the first load and a
			// refresh show the same rows.
			adapter.updateCursor(getStore().queryConversations(getStore().conversationTableQuery().whereUnarchived().orderByTimestampDesc()));
			setListAdapter(adapter);
			setListShown(true);
		}

		@Override
		protected void startSearch(String query) {
			ConversationTable.ConversationQuery conversationQuery = getStore().conversationTableQuery().whereUnarchived().orderByTimestampDesc();
			ConversationTable.ConversationCursor cursor;
			// A non-empty query goes to searchConversations. conversationQuery is then unused, so its filter
			// and order do not apply.
			if (query == null || query.length() <= 0) {
				cursor = getStore().queryConversations(conversationQuery);
			} else {
				cursor = getStore().searchConversations(query);
			}

			adapter.updateCursor(cursor);
			// The count drives both the title and the no-results view; for example, zero rows give
			// "Archived Conversations (0)" and show the no-results view.
			int count = cursor.getCount();
			ToolbarActivity activity = (ToolbarActivity) getActivity();
			if (activity != null) {
				activity.setToolbarTitle("Archived Conversations (" + count
						+ ")");
			}
			if (count == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
		}

		@Override
		public void refresh() {
			super.refresh();
			// Passing null reloads the filtered list rather than rerunning any typed search.
			startSearch(null);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Reads from the adapter set on the list, so the position indexes the rows currently
			// shown.
			ListAdapter adapter = getListAdapter();
			ConversationInfo item = (ConversationInfo) adapter
					.getItem(info.position);

			menu.setHeaderTitle(item.getDisplayName());
			// Group, item id and order are all 0. onContextItemSelected never checks the id, so
			// every context item selected here unarchives.
			menu.add(0, 0, 0, "Unarchive");
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			ConversationInfo item = adapter.getItem(position);
			startActivity(ConversationDetailsActivity.newIntent(getActivity(),
					item.getLocalId()));
			ActivityTransitions.slideRightToLeft(getActivity());
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			ListAdapter adapter = getListAdapter();
			ConversationInfo conversationInfo = (ConversationInfo) adapter
					.getItem(info.position);
			// Unarchives through the app, then reloads with no query so the list and toolbar count
			// change. Returning true marks the selection as handled.
			getApp().unarchiveConversation(conversationInfo);
			startSearch(null);

			return true;
		}
	}
}
