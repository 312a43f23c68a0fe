/*
 * ListView adapter that shows one text row, or none after hide, filling a text view and an
 * optional subtext view from a layout that setLayoutRes can swap. getView reuses a recycled view
 * only if it came from the current layout, then writes the text, optional color and subtext
 * visibility into it. Each instance gets its own item id from a static counter.
 */
package com.prividor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.DisplayUtils;

public class TextAdapter extends BaseAdapter {
    /**
     * Caches the found text and subtext views and the layout they came from; either view is null
     * when the layout lacks that id.
     */
    public static final class ViewHolder {
        public final int layoutRes;
        public final TextView text;
        private final TextView subtext;

        public ViewHolder(View view, int layoutRes, int textId, int subtextId) {
            this.layoutRes = layoutRes;
            text = view.findViewById(textId);
            subtext = view.findViewById(subtextId);
        }
    }

    private final int subtextViewId;
    private final int textViewId;
    protected final LayoutInflater inflater;
    protected int layoutRes;
    private CharSequence text;
    private CharSequence subtext;
    private int count;
    private long itemId;
    /**
     * -1 means no color set, and getView then leaves the text view's styling alone.
     */
    private int textColor = -1;
    private boolean enabled = false;

    /**
     * Shared by all instances: the first gets id -2147483647, the second -2147483646.
     */
    private static long idCounter = Integer.MIN_VALUE;

    {
        itemId = ++idCounter;
    }

    public TextAdapter(Context context, int layoutRes, int textViewId) {
        this(context, layoutRes, textViewId, 0);
    }

    public TextAdapter(Context context, int layoutRes, int textViewId, int subtextViewId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
        this.textViewId = textViewId;
        this.subtextViewId = subtextViewId;
        count = 1;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
    public void show() {
        count = 1;
        notifyDataSetChanged();
    }

    public void hide() {
        count = 0;
        notifyDataSetChanged();
    }

    public void setLayoutRes(int layout) {
        this.layoutRes = layout;
        // The notification makes the list call getView again, where the layout mismatch forces a
        // fresh inflation.
        notifyDataSetChanged();
    }

    public void setText(CharSequence value) {
        // Only stores the value; the row shows it when getView next runs.
        text = value;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextResource(int value) {
        setText(inflater.getContext().getString(value));
    }

    @Override public int getCount() {
        return count;
    }

    @Override public Object getItem(int position) {
        return text;
    }

    @Override public long getItemId(int position) {
        return itemId;
    }

    @Override public boolean hasStableIds() {
        return true;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        // A view is inflated anew when it is missing, carries a foreign tag or was inflated from
        // an earlier layoutRes.
        if (view == null || !(view.getTag() instanceof ViewHolder) || ((ViewHolder) view.getTag()).layoutRes != layoutRes) {
            view = inflater.inflate(layoutRes, parent, false);
            view.setTag(new ViewHolder(view, layoutRes, textViewId, subtextViewId));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        if(holder.text != null) {
            holder.text.setText(text);
            if(textColor != -1) {
                DisplayUtils.setFontFromResource(holder.text, textColor);
            }
        }

        if(holder.subtext != null) {
            holder.subtext.setText(subtext);
            // A null subtext hides the subtext view with GONE so it takes no space.
            holder.subtext.setVisibility(subtext == null ? View.GONE : View.VISIBLE);
        }

        if (layoutRes == textViewId && text != null) {
            ((TextView) view).setText(text);
        }
        return view;
    }

    @Override public boolean isEnabled(int position) {
        // Defaults to false, so the row is not clickable until setEnabled(true).
        return enabled;
    }

}
