/*
 * Shows one placeholder row while loading and calls the listener's loadMore each time that row is
 * bound. The adapter is its own binder, so each inflated row carries this adapter as its tag.
 */
package com.prividor.android.adapters;

import android.view.View;

import com.prividor.android.R;

import app.core.util.Lists;

public class AutoloadAdapter extends ListBackedAdapter<Object> implements ViewHolderAdapter.Binder<Object> {
    private final Listener listener;

    public interface Listener {
        void loadMore();
    }

    public AutoloadAdapter(Listener listener) {
        super(R.layout.list_item_autoload, AutoloadAdapter.class);
        this.listener = listener;
    }

    public void setLoading(boolean isLoading) {
        // true gives a one-element list holding a bare Object, which is one row; false passes null
        // on to setItems.
        setItems(isLoading ? Lists.listOf(new Object()) : null);
    }

    @Override public void bind(Object item) {
        listener.loadMore();
    }

    @Override public ViewHolderAdapter.Binder<Object> createHolder(View holder) {
        return this;
    }
}
