/*
 * Shows one row inflated from a layout resource, or no row after hide until show restores it. Rows
 * carry no data, so getView only inflates.
 */
package com.prividor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class LayoutAdapter extends BaseAdapter {
    /**
     * Tag recording which layout inflated a view, so getView reuses a recycled view only when it
     * came from the same layoutRes.
     */
    public static final class ViewHolder {
        public final int layoutRes;

        public ViewHolder(View view, int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }
    protected final LayoutInflater inflater;
    protected int layoutRes;
    private int count;

    public LayoutAdapter(Context context, int layoutRes) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
        count = 1;
    }

    public void hide() {
        count = 0;
        notifyDataSetChanged();
    }

    public void show() {
        count = 1;
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return count;
    }

    @Override public Object getItem(int position) {
        return null;
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override public boolean hasStableIds() {
        return true;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is rebuilt if it is missing, tagged by some other type, or inflated from
        // a different layout, e.g. after a subclass changes layoutRes.
        if (view == null || !(view.getTag() instanceof ViewHolder) || ((ViewHolder) view.getTag()).layoutRes != layoutRes) {
            view = inflater.inflate(layoutRes, parent, false);
            view.setTag(new ViewHolder(view, layoutRes));
        }
        return view;
    }
}
