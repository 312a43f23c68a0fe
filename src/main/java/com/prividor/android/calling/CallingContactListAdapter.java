/*
 * Shows an in-memory list of contacts as CallingContactViewHolder rows, letting callers swap the
 * whole list or drop contacts by address.
 */
package com.prividor.android.calling;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.Lists;
import app.model2.Contact;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CallingContactListAdapter extends RecyclerView.Adapter<CallingContactViewHolder> {

	private final List<Contact> contacts;
	private ContactSelectionListener listener;

	public CallingContactListAdapter() {
		// The default backing list is a mutable ArrayList, which replaceContacts and
		// removeContacts need.
		this(new ArrayList<Contact>());
	}

	public void setListener(ContactSelectionListener listener) {
		this.listener = listener;
	}

	public CallingContactListAdapter(List<Contact> contacts) {
		// The given list is kept and later mutated in place, so it must support clear, addAll and
		// removeAll.
		this.contacts = contacts;
	}

	@Override
	public CallingContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_composer_mixed, parent, false);
		CallingContactViewHolder holder = new CallingContactViewHolder(view);
		holder.setListener(listener);
		return holder;
	}

	@Override
	public void onBindViewHolder(CallingContactViewHolder holder, int position) {
		holder.bindContact(contacts.get(position));
	}

	/**
	 * Observers are not notified here; CallingSearchAdapter calls notifyDataSetChanged after using
	 * this.
	 */
	public void replaceContacts(List<Contact> newContacts) {
		contacts.clear();
		contacts.addAll(newContacts);
	}

	@Override
	public int getItemCount() {
		return contacts != null ? contacts.size() : 0;
	}

	public void removeContacts(Set<String> addresses) {
		// Matches are collected first and removed after the loop, because removing from contacts
		// while iterating it would throw ConcurrentModificationException; the list is only created
		// on the first match.
		List<Contact> remove = null;
		for (Contact c : contacts) {
			if (addresses.contains(c.getAddress())) {
				remove = remove != null ? remove : Lists.<Contact>newArrayList();
				remove.add(c);
			}
		}
		if (remove != null) {
			contacts.removeAll(remove);
		}
	}
}
