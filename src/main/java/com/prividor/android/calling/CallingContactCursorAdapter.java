/*
 * Binds rows of a contact cursor to CallingContactViewHolder items, each inflated from the mixed
 * composer layout and wired to the adapter's selection listener.
 */
package com.prividor.android.calling;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.database.tables.ContactTable;
import app.model2.Contact;

import com.prividor.android.R;
import com.prividor.android.adapters.CursorRecyclerAdapter;

public class CallingContactCursorAdapter extends CursorRecyclerAdapter<CallingContactViewHolder> {

	private ContactSelectionListener listener;

	public CallingContactCursorAdapter(Context context) {
		// Starts with no cursor; rows appear only after a cursor is supplied through changeCursor.
		super(context, null, 0);
	}

	public void setListener(ContactSelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Left empty, so this adapter takes no action of its own when this hook is invoked.
	 */
	@Override
	protected void onContentChanged() {}

	@Override
	public CallingContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_composer_mixed, parent, false);
		CallingContactViewHolder holder = new CallingContactViewHolder(view);
		// The listener is read when the holder is created, so holders made before a later
		// setListener call keep the earlier listener.
		holder.setListener(listener);
		return holder;
	}

	@Override
	public void bindView(CallingContactViewHolder holder, Cursor cursor) {
		// The cursor must be a ContactTable.ContactCursor; any other cursor type makes this cast
		// throw ClassCastException.
		ContactTable.ContactCursor contactCursor = (ContactTable.ContactCursor)cursor;
		Contact contact = contactCursor.readRow();
		holder.bindContact(contact);
	}
}
