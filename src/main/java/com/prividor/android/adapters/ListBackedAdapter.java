/*
 * Keeps items in a List and serves them to ViewHolderAdapter by position, using the position
 * itself as id. setItems replaces the list and addAll appends to it; both notify, and null input
 * goes through CollectionUtils.orEmptyList.
 */
package com.prividor.android.adapters;

import java.util.ArrayList;
import java.util.List;

import app.core.util.CollectionUtils;

public abstract class ListBackedAdapter<T> extends ViewHolderAdapter<T> {
    private List<T> items = new ArrayList<>();

    public ListBackedAdapter(int layoutRes, Class<? extends Binder<T>> holderClass) {
        super(layoutRes, holderClass);
    }

    public void addAll(List<T> values) {
        items.addAll(CollectionUtils.orEmptyList(values));
        notifyDataSetChanged();
    }

    public void setItems(List<T> value) {
        items = CollectionUtils.orEmptyList(value);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return position < getCount() ? items.get(position) : null;
    }

    public List<T> getItems() {
        return items;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public boolean hasStableIds() {
        return true;
    }
}
