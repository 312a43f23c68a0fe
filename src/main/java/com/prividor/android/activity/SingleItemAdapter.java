/*
 * Feeds a list exactly one row, inflated from layoutResId. getCount is fixed at 1, and both the
 * item and its id are the layout resource id, which hasStableIds reports as stable.
 */
package com.prividor.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** A simple adapter that contains only a single list item. */
public class SingleItemAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int layoutResId;
    private final int checkedViewId;

    public SingleItemAdapter(Context context, int layoutResId, int checkedViewId) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.checkedViewId = checkedViewId;
    }

    @Override public Object getItem(int position) {
        return layoutResId;
    }

    @Override public long getItemId(int position) {
        return layoutResId;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its id equals checkedViewId. Any other view, or
        // null, gets a fresh inflation that is not attached to parent.
        return (convertView != null && convertView.getId() == checkedViewId)
                ? convertView : inflater.inflate(layoutResId, parent, false);
    }

    @Override public int getCount() {
        return 1;
    }

    @Override public boolean hasStableIds() {
        return true;
    }
}
