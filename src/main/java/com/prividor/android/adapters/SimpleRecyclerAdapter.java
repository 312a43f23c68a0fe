/*
 * Recycler adapter with a single text row: it inflates layoutRes into a TextRowViewHolder and on
 * each bind passes the view ids, text, subtext, color and click listener to bindTexts. Each
 * instance gets its own item id from a static counter.
 */
package com.prividor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.adapters.viewholders.TextRowViewHolder;

public class SimpleRecyclerAdapter extends RecyclerView.Adapter<TextRowViewHolder> {

    private final Context context;
    protected final int layoutRes;
    private final int subtextViewId;
    private final int textViewId;
    private CharSequence text;
    private CharSequence subtext;
    private int count;
    private Listener listener;
    private long itemId;
    /**
     * -1 is passed on to bindTexts as the default color.
     */
    private int textColor = -1;

    /**
     * Shared by every instance and pre-incremented in the initializer, so the first adapter gets
     * id -2147483647 and the next -2147483646.
     */
    private static long idCounter = Integer.MIN_VALUE;

    {
        itemId = ++idCounter;
    }

    public SimpleRecyclerAdapter(final Context context, Listener listener, int layoutRes, int textViewId) {
        // Subtext view id 0 is passed when no subtext view is given.
        this(context, listener, layoutRes, textViewId, 0);
    }

    public SimpleRecyclerAdapter(final Context context, Listener listener, int layoutRes, int textViewId, int subtextViewId) {
        this.context = context;
        this.listener = listener;
        this.layoutRes = layoutRes;
        this.textViewId = textViewId;
        this.subtextViewId = subtextViewId;
        count = 1;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public void onBindViewHolder(TextRowViewHolder viewHolder, int i) {
        viewHolder.bindTexts(textViewId, subtextViewId, text, subtext, textColor, listener);
    }

    public void setText(CharSequence value) {
        // Only stores the value; the row shows it at its next bind.
        text = value;
    }

    @Override
    public long getItemId(int position) {
        return itemId;
    }

    @Override
    public TextRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        return new TextRowViewHolder(view);
    }


    public void setTextResource(int value) {
        setText(context.getString(value));
    }

    public static interface Listener {
        void onClick();
    }

}
