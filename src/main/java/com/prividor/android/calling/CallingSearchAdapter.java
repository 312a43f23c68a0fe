/*
 * Builds one search list from five sections: local contacts, a header, extra search results, a
 * progress row and remote talkers. setResults records every address from both cursors so talkers
 * already shown as contacts are dropped, both from the current talker list and from later
 * setTalkerResults calls. Each update rebuilds the section order and then notifies.
 */
package com.prividor.android.calling;

import android.app.Activity;
import android.database.Cursor;

import app.cache.query.QueryResult;
import app.database.tables.ContactTable;
import app.core.util.Lists;
import app.model2.Contact;

import com.prividor.android.R;
import com.prividor.android.adapters.CompositeRecyclerAdapter;
import com.prividor.android.adapters.LayoutRecyclerAdapter;
import com.prividor.android.adapters.SimpleRecyclerAdapter;
import com.prividor.android.api.Talker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallingSearchAdapter extends CompositeRecyclerAdapter {

	private final CallingContactCursorAdapter contactsAdapter;
	private final CallingContactCursorAdapter searchResultsAdapter;
	private final CallingContactListAdapter talkersAdapter;
	private final SimpleRecyclerAdapter headerSection;
	private final LayoutRecyclerAdapter progressSection;
	private boolean loading;
	/**
	 * Addresses from the last setResults call; setTalkerResults skips talkers whose address is in
	 * this set.
	 */
	private Set<String> knownAddresses = new HashSet<>();

	public CallingSearchAdapter(Activity activity, ContactSelectionListener listener) {
		contactsAdapter = new CallingContactCursorAdapter(activity);
		contactsAdapter.setListener(listener);
		headerSection = new SimpleRecyclerAdapter(activity, null, R.layout.list_item_header, R.id.list_item_header);
		headerSection.setTextResource(R.string.search_more_results_header);
		searchResultsAdapter = new CallingContactCursorAdapter(activity);
		searchResultsAdapter.setListener(listener);
		progressSection = new LayoutRecyclerAdapter(R.layout.list_item_progress);
		talkersAdapter = new CallingContactListAdapter();
		talkersAdapter.setListener(listener);
	}

	/**
	 * Example: loading true with no summary rows gives contacts, header, progress; loading false
	 * with two talkers gives contacts, header, talkers.
	 */
	private void refreshSections() {
		clearAdapters();
		addAdapter(contactsAdapter);
		if (searchResultsAdapter.getItemCount() > 0 || talkersAdapter.getItemCount() > 0 || loading) {
			addAdapter(headerSection);
		}
		if (searchResultsAdapter.getItemCount() > 0) {
			addAdapter(searchResultsAdapter);
		}
		if (loading) {
			addAdapter(progressSection);
			// While loading, stale talkers are emptied so they cannot reappear once the progress
			// row goes away.
			talkersAdapter.replaceContacts(new ArrayList<Contact>());
		} else if (talkersAdapter.getItemCount() > 0) {
			addAdapter(talkersAdapter);
		}
	}

	public void setResults(QueryResult result) {
		ContactTable.ContactCursor cursor = result.getCursor();
		ContactTable.ContactCursor summary = result.getSummaryCursor();
		Set<String> addresses = new HashSet<>();
		// Each cursor is read to its end to gather addresses, then moved back to its first row
		// before being handed to the adapters.
		while (cursor.moveToNext()) {
			addresses.add(cursor.columnString("emailAddress"));
		}
		cursor.moveToFirst();
		while (summary.moveToNext()) {
			addresses.add(summary.columnString("emailAddress"));
		}
		summary.moveToFirst();
		knownAddresses = addresses;
		contactsAdapter.changeCursor(cursor);
		searchResultsAdapter.changeCursor(summary);
		// Drops talkers now duplicated by local or summary rows.
		talkersAdapter.removeContacts(addresses);
		refreshSections();
		notifyDataSetChanged();
	}

	/**
	 * Only notifies; the progress section is added or removed at the next refreshSections call
	 * from setResults or setTalkerResults.
	 */
	public void setLoading(boolean isLoading) {
		loading = isLoading;
		notifyDataSetChanged();
	}

	/**
	 * Resets data without rebuilding sections or notifying.
	 */
	public void clearResults() {
		knownAddresses = new HashSet<>();
		contactsAdapter.changeCursor((Cursor)null);
		searchResultsAdapter.changeCursor((Cursor)null);
		talkersAdapter.replaceContacts(new ArrayList<Contact>());
	}

	public void setTalkerResults(List<Talker> results) {
		List<Contact> contacts = Lists.newArrayList();
		for (Talker t : results) {
			if (knownAddresses.contains(t.getAddress())) {
				continue;
			}
			Contact c = Contact.fromTalker(t);
			contacts.add(c);
		}
		talkersAdapter.replaceContacts(contacts);
		// Talker results end the loading state, which replaces the progress row with the talker
		// section.
		loading = false;
		refreshSections();
		notifyDataSetChanged();
	}
}
