/*
 * Backs a ViewHolderAdapter with an entity cursor whose readRow turns the current row into a T.
 * With no cursor or invalid data there are zero rows, null items and id 0; ids come from the _id
 * column.
 */
package com.prividor.android.adapters;

import android.database.Cursor;

import app.database.tables.SqlUtils;

public abstract class EntityCursorAdapter<T> extends ViewHolderAdapter<T> {
    private int idColumn;
    private boolean dataValid;
    private SqlUtils.EntityCursor<T> cursor;

    public EntityCursorAdapter(int layoutRes, Class<? extends Binder<T>> holderClass) {
        super(layoutRes, holderClass);
    }

    public void changeCursor(SqlUtils.EntityCursor<T> value) {
        Cursor old = swapCursor(value);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns the replaced cursor still open. A null cursor sends notifyDataSetInvalidated,
     * telling list views the data is gone, rather than notifyDataSetChanged.
     */
    private Cursor swapCursor(SqlUtils.EntityCursor<T> newCursor) {
        SqlUtils.EntityCursor<T> oldCursor = cursor;
        if (newCursor == oldCursor) {
            return null;
        }

        cursor = newCursor;

        if (newCursor != null) {
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;
            notifyDataSetInvalidated();
        }

        return oldCursor;
    }

    @Override
    public int getCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public T getItem(int position) {
        if (dataValid && cursor != null) {
            // readRow reads whatever row the cursor sits on, so the move must come first.
            cursor.moveToPosition(position);
            return cursor.readRow();
        }

        return null;
    }

    @Override public long getItemId(int position) {
        return dataValid && cursor != null && cursor.moveToPosition(position)
                ? cursor.getLong(idColumn)
                : 0;
    }

    @Override public boolean hasStableIds() {
        return true;
    }
}
