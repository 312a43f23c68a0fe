/*
 * Joins several ListAdapters end to end into one list, so positions run through the first child's
 * rows, then the next child's. Each lookup finds the owning child by summing child counts, then
 * subtracts the rows before it to get the child-local position. One shared observer on every child
 * turns any child change into a change notification on this adapter.
 */
package com.prividor.android.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

import app.core.util.Lists;

public abstract class  CompositeAdapter extends BaseAdapter {
    private final List<ListAdapter> adapters = Lists.newList();

    /**
     * Unregisters from each child before dropping it, so removed children stop triggering
     * notifications; no notification is sent here.
     */
    protected void clearAdapters() {
        for (ListAdapter adapter : adapters) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapters.clear();
    }

    protected void setAdapters(ListAdapter... adapters) {
        clearAdapters();
        for (ListAdapter adapter : adapters) {
            addAdapter(adapter);
        }
        // One notification after the whole set is added; addAdapter on its own does not notify.
        notifyDataSetChanged();
    }

    protected void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    @Override public int getCount() {
        int count = 0;
        for (ListAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override public Object getItem(int position) {
        return getAdapter(position).getItem(getPositionInAdapter(position));
    }

    @Override public long getItemId(int position) {
        return getAdapter(position).getItemId(getPositionInAdapter(position));
    }

    /**
     * True only if every child has stable ids, and also true when there are no children.
     */
    @Override public boolean hasStableIds() {
        for (ListAdapter adapter : adapters) {
            if (!adapter.hasStableIds()) {
                return false;
            }
        }
        return true;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        return getAdapter(position).getView(getPositionInAdapter(position), view, parent);
    }

    @Override public boolean isEnabled(int position) {
        return getAdapter(position).isEnabled(getPositionInAdapter(position));
    }

    /**
     * Example: child counts 3 and 2, position 4: 4 < 3 fails and offset becomes 3, then 4 < 5
     * holds, so index 1 and getPositionInAdapter gives 4 - 3 = 1. Position 5 passes every child
     * and throws with range 5.
     */
    private int findAdapterIndex(int position) {
        int offset = 0;
        for (int i = 0; i < adapters.size(); ++i) {
            if (position < offset + adapters.get(i).getCount()) {
                return i;
            }
            offset += adapters.get(i).getCount();
        }
        throw new IndexOutOfBoundsException("Position " + position + " outside of range " + offset);
    }

    public int getPositionInAdapter(int position) {
        int offset = 0;
        for (int i = 0; i < findAdapterIndex(position); ++i) {
            offset += adapters.get(i).getCount();
        }
        return position - offset;
    }

    public ListAdapter getAdapter(int position) {
        return adapters.get(findAdapterIndex(position));
    }

    /**
     * Only onChanged is forwarded; a child's invalidation is not passed on to this adapter's
     * observers.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    };
}
