/*
 * Base for ListView adapters: it inflates layoutRes for each new row, stores a subclass-made
 * Binder as the row's tag, and on every getView binds that position's item to it. Subclasses
 * supply the items and createHolder.
 */
package com.prividor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.AccountManager;

public abstract class ViewHolderAdapter<T> extends BaseAdapter {
    private final Class<? extends Binder> holderClass;
    private final LayoutInflater inflater;
    private final int layoutRes;

    public interface Binder<T> {
        void bind(T item);
    }

    public ViewHolderAdapter(int layoutRes, Class<? extends Binder<T>> holderClass) {
        // AccountManager must already have a context when any adapter is built.
        this.inflater = (LayoutInflater) AccountManager.getInstance().getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
        this.holderClass = holderClass;
    }

    @Override
    public abstract T getItem(int position);

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Binder binder;
        // Reuse needs the tag's exact class to equal holderClass, so holderClass must be the class
        // createHolder returns, or every row is reinflated.
        if (view == null || view.getTag() == null || view.getTag().getClass() != holderClass) {
            view = inflater.inflate(layoutRes, parent, false);
            binder = createHolder(view);
            view.setTag(binder);
        } else {
            binder = (Binder) view.getTag();
        }

        // bind runs on every call, on new and recycled rows alike.
        T item = getItem(position);

        binder.bind(item);
        return view;
    }

    public abstract Binder<T> createHolder(View view);
}
