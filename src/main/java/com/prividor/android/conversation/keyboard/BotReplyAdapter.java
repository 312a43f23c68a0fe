/*
 * Displays reply strings as tappable items, and a tap sends that item's text through the
 * fragment's sendTextMessage. When the first view holder is created, updatePadding measures all
 * replies joined with spaces and turns the leftover screen width into equal left and right
 * padding. That one padding value is applied to every bound item, so replies spread across the
 * width when they fit and get a fixed 24dp each side when they do not.
 */
package com.prividor.android.conversation.keyboard;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.R;

import java.util.ArrayList;

public class BotReplyAdapter extends RecyclerView.Adapter<BotReplyAdapter.BotReplyViewHolder> {
    private ArrayList<String> items;
    KeyboardFragment fragment;
    /**
     * Zero is treated as not yet computed, so onCreateViewHolder measures only while it stays 0.
     */
    private int padding = 0;

    public BotReplyAdapter(final ArrayList<String> items, final KeyboardFragment fragment) {
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(final BotReplyViewHolder holder, final int position) {
        holder.replyText.setText(items.get(position));
        holder.replyText.setPadding(padding, 0, padding, 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                fragment.sendTextMessage(getItem(position));
            }
        });
    }

    public String getItem(final int index) {
        return items.get(index);
    }

    @Override
    public BotReplyViewHolder onCreateViewHolder(final ViewGroup parent, final int layoutResId) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bot_reply_layout, parent, false);
        BotReplyViewHolder result = new BotReplyViewHolder(layout);

        if (padding == 0) {
            // Measuring overwrites this holder's text, which is harmless because onBindViewHolder
            // sets the item text afterwards.
            updatePadding(result.replyText);
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /*measure the total widths of the items in the bot reply list*/
    public int measureItemsWidth(final TextView tv) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            builder.append(item);
            builder.append(" ");
        }
        tv.setText(builder.toString());

        // Both specs 0 mean UNSPECIFIED, so the view reports the natural width of the whole joined
        // text.
        tv.measure(0, 0);

        return tv.getMeasuredWidth();
    }

    public void updatePadding(final TextView tv) {
        final int itemWidth = measureItemsWidth(tv);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        final int screenWidth = dm.widthPixels - (int) (24 * dm.density);

        if (screenWidth > itemWidth) {
            // Example: 1080px wide at density 3 gives 1008px usable; three replies measuring 600px
            // leave 408px, split over six sides as 68px each.
            padding = (screenWidth - itemWidth) / (items.size() * 2);
        } else {
            padding = (int) (24 * dm.density);
        }
    }

    public static class BotReplyViewHolder extends RecyclerView.ViewHolder {
        public TextView replyText;

        public BotReplyViewHolder(final RelativeLayout layout) {
            super(layout);
            replyText = layout.findViewById(R.id.bot_reply_item);
        }
    }
}
