/*
 * Feeds a RecyclerView from a database Cursor: the row count is the cursor's count, each bind
 * moves the cursor to the row and passes it to the subclass's bindView, and item ids come from the
 * _id column. The dataValid flag, set on swaps and by the cursor observer, gates all three, so a
 * missing or invalid cursor looks like an empty list. With the content-observer flag, content
 * changes go to the subclass's onContentChanged, while requery and invalidation update dataValid
 * and refresh the list.
 */
package com.prividor.android.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.CursorAdapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected boolean dataValid;
    protected int rowIdColumn;
    protected Cursor cursor;
    protected ContentChangeObserver changeObserver;
    protected DataSetObserver dataSetObserver;

    public CursorRecyclerAdapter(Context context, Cursor c, int flags) {
        initialize(context, c, flags);
    }

    void initialize(Context context, Cursor c, int flags) {
        boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no _id column;
        // -1 marks that there is no cursor.
        rowIdColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;

        // flag 2 requests content and data set observers on the cursor
        if ((flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) == CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            changeObserver = new ContentChangeObserver();
            dataSetObserver = new CursorObserver();
        } else {
            changeObserver = null;
            dataSetObserver = null;
        }

        if (cursorPresent) {
            if (changeObserver != null) c.registerContentObserver(changeObserver);
            if (dataSetObserver != null) c.registerDataSetObserver(dataSetObserver);
        }
        // RecyclerView then matches rows across refreshes by getItemId; this call is only allowed
        // while no observer is attached, which holds during construction.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int i) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // bindView receives the cursor already positioned on row i.
        if (!cursor.moveToPosition(i)) {
            throw new IllegalStateException("couldn't move cursor to position " + i);
        }
        bindView(viewHolder, cursor);
    }

    public abstract void bindView(VH viewHolder, Cursor cursor);

    /**
     * Closes the replaced cursor; swapCursor instead hands it back open for the caller to close.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Same cursor: nothing changes and null is returned, so changeCursor never closes the
        // cursor still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // Observers move from the old cursor to the new one, so only the current cursor drives
        // updates.
        if (oldCursor != null) {
            if (changeObserver != null) oldCursor.unregisterContentObserver(changeObserver);
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) newCursor.registerContentObserver(changeObserver);
            if (dataSetObserver != null) newCursor.registerDataSetObserver(dataSetObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    protected abstract void onContentChanged();

    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            // The no-argument Handler delivers onChange on the looper of the thread that builds
            // the observer.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes flagged as self-notifications are delivered as well.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    /**
     * While the cursor is invalidated getItemCount returns 0, until the cursor reports a change
     * again.
     */
    private class CursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
