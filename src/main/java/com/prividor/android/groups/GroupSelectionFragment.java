/*
 * Lists the account's conversations so the user can pick a group, optionally filtered by a search
 * query, and returns the chosen conversation's remote id to the caller. Queries go through
 * cursorCallbacks on the account dispatcher: a blank query loads the latest conversations and any
 * other query searches. The resulting cursor goes into the one GroupAdapter, which serves as both
 * the default and the search adapter. Picking a titled conversation syncs it and finishes with
 * RESULT_OK at once. An untitled one first opens EditGroupActivity, and its RESULT_OK is passed on
 * with the same extra.
 */
package com.prividor.android.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.SearchController;
import com.prividor.android.activity.SearchableListFragment;
import com.prividor.android.activity.ToolbarActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.TaskScheduler;
import app.core.util.StringUtils;
import app.database.tables.ConversationTable;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.AvatarBinder;
import app.util.Toaster;

public class GroupSelectionFragment extends SearchableListFragment {
	private static final String TAG = GroupSelectionActivity.class.getSimpleName();

	public GroupSelectionFragment() {
		super(R.layout.fragment_group_selection, R.menu.group_selection_menu, R.id.group_selection_search);
	}
	protected GroupAdapter adapter;
	/**
	 * The untitled conversation sent to the editor; onActivityResult reads it back to fill the
	 * result extra.
	 */
	private ConversationInfo pendingConversation;
	TaskScheduler.DebouncedTask<String,ConversationTable.ConversationCursor> cursorCallbacks = new TaskScheduler.DebouncedTask<String, ConversationTable.ConversationCursor>() {
		@Override
		public ConversationTable.ConversationCursor process(String parameter) {
			// Null and whitespace-only queries both take the unfiltered latest-conversation path.
			if (StringUtils.isBlank(parameter)) {
				return AccountManager.getInstance().requireAccountData().getLatestConversationCursor();
			}
			return AccountManager.getInstance().requireAccountData().searchConversations(parameter);
		}

		@Override
		public void deliver(ConversationTable.ConversationCursor result, String query) {
			if (result == null) {
				return;
			}

			// Drop results for a query that is no longer current
			SearchController sc = getSearchController();
			// The stale cursor is closed here because it never reaches the adapter, which would
			// otherwise close it on the next change.
			if (sc != null && !sc.isCurrentQuery(query)) {
				result.close();
				return;
			}

			// changeCursor closes the previous cursor, so the adapter owns every cursor delivered
			// here.
			adapter.setCursor(result);
			// Only the unfiltered list calls setListShown(true); search results just refresh the
			// list.
			if (StringUtils.isBlank(query)) {
				updateAdapter();
				setListShown(true);
			} else {
				refreshList();
			}
		}
	};

	@Override
	protected void performSearch(String query) {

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
		// Skipped while the fragment is not resumed.
		if (isResumed()) {
			startSearch(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new GroupAdapter(getContextOrApp());
		setListAdapter(adapter);
		// Starts loading the unfiltered list in onCreate, before the view exists; deliver fills
		// the adapter when the cursor arrives.
		startSearch(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null makes changeCursor close the current cursor.
		adapter.setCursor(null);
	}

	@Override
	protected void startSearch(String query) {
		AccountManager.getInstance().getDispatcher().execute(cursorCallbacks, query);
	}

	@Override
	public void onResume() {
		super.onResume();
		ToolbarActivity toolbar = (ToolbarActivity) getActivity();
		if (toolbar != null) {
			toolbar.setToolbarTitle(getString(R.string.pinGroup_label));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		AccountManager am = AccountManager.getInstance();
		// The id the adapter reports for the clicked row is looked up as a conversation record.
		// Null means the conversation is gone, so a toast is shown and the list reloads.
		ConversationInfo conversation = am.requireAccountData().getConversationRecordById(id);
		if (conversation == null) {
			AppLogger.logDebug(TAG, "onListItemClick: id: %s on removed conversation", id);
			Toaster.showShortToast(activity, getString(R.string.conversation_members_removedToast_noTitle));
			startSearch(null);
			return;
		}
		// Untitled groups must be named first. A RESULT_OK from the editor is handled in
		// onActivityResult.
		if (StringUtils.isBlank(conversation.getTitle())) {
			pendingConversation = conversation;
			startActivityForResult(EditGroupActivity.createIntent(activity, conversation), 0);
			ActivityTransitions.slideRightToLeft(activity);
		} else {
			am.syncConversation(conversation);
			// The caller receives only the remote id, under "conversationRemoteId".
			Intent intent = new Intent().putExtra("conversationRemoteId", conversation.getRemoteId());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted. A cancelled edit leaves this screen open, and a null
		// pendingConversation still finishes with OK but without the extra.
		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			if (pendingConversation != null) {
				intent.putExtra("conversationRemoteId", pendingConversation.getRemoteId());
			}
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	public static class GroupAdapter extends CursorAdapter {
		private final LayoutInflater inflater;

		public GroupAdapter(Context context) {
			// Starts with no cursor and no automatic requery; cursors arrive through setCursor.
			super(context, null, false);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// setCursor takes only ConversationCursor, so the cast holds for cursors set there,
			// and readRow gives the current row.
			ConversationInfo convo = ((ConversationTable.ConversationCursor)cursor).readRow();
			GroupAdapter.ViewHolder holder = (GroupAdapter.ViewHolder) view.getTag();
			holder.bind(convo);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View result = inflater.inflate(R.layout.list_item_group_selection, parent, false);
			// The holder is created once per inflated row and reused by bindView through the tag.
			result.setTag(new GroupAdapter.ViewHolder(result));
			return result;
		}

		public void setCursor(ConversationTable.ConversationCursor result) {
			changeCursor(result);
		}

		protected static class ViewHolder {
			@BindView (R.id.group_icon)
			ImageView _groupIcon;

			@BindView(R.id.conversation_title)
			TextView _title;

			@BindView(R.id.conversation_participants)
			TextView _participants;

			public ViewHolder(View itemView) {
				ButterKnife.bind(this, itemView);
			}

			public void bind(ConversationInfo conversationInfo) {
				AvatarBinder.bindGroup(_groupIcon, conversationInfo);
				String title = conversationInfo.getTitle();
				// With no title, the participants move into the title line and the second line is
				// hidden; a titled row shows both lines.
				if (StringUtils.isBlank(title)) {
					_title.setText(conversationInfo.getParticipants());
					_participants.setVisibility(View.GONE);
				} else {
					_title.setText(title);
					_participants.setText(conversationInfo.getParticipants());
					_participants.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
