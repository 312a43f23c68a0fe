/*
 * Chains several RecyclerView adapters into one list, mapping each global position to the child
 * that owns it and to that child's local position. A row's view type comes from its child, which
 * lets onCreateViewHolder pick the child that inflates it, so a holder is later bound by the same
 * child that made it.
 */
package com.prividor.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.core.util.Lists;

public abstract class CompositeRecyclerAdapter extends RecyclerView.Adapter {
    private final List<RecyclerView.Adapter<RecyclerView.ViewHolder>> adapters = Lists.newList();

    protected void clearAdapters() {
        adapters.clear();
    }

    protected void addAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        // Unchecked cast so every child can be called with the base ViewHolder type; holders only
        // go back to the child that created them.
        adapters.add((RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        getAdapter(i).onBindViewHolder(viewHolder, getPositionInAdapter(i));
    }

    /**
     * Example: counts 2 and 4, position 5: 5 < 2 fails, offset becomes 2, 5 < 6 holds, so index 1;
     * getPositionInAdapter then gives 5 - 2 = 3.
     */
    private int findAdapterIndex(int position) {
        int offset = 0;
        for (int i = 0; i < adapters.size(); ++i) {
            if (position < offset + adapters.get(i).getItemCount()) {
                return i;
            }
            offset += adapters.get(i).getItemCount();
        }
        throw new IndexOutOfBoundsException("Position " + position + " outside of range " + offset);
    }

    public int getPositionInAdapter(int position) {
        int offset = 0;
        for (int i = 0; i < findAdapterIndex(position); ++i) {
            offset += adapters.get(i).getItemCount();
        }
        return position - offset;
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter(int position) {
        return adapters.get(findAdapterIndex(position));
    }

    // each child adapter's hash code serves as the view type of its rows
    @Override
    public int getItemViewType(int position) {
        return getAdapter(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Returns null when no child's hash code equals viewType.
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : adapters) {
            if (adapter.hashCode() == viewType) {
                return adapter.onCreateViewHolder(viewGroup, viewType);
            }
        }
        return null;
    }
}
