/*
 * Shows a conversation's image and video messages as a grid of square thumbnails whose side length
 * is fixed at construction. setItems swaps in a new list and redraws everything. Each bind loads
 * the thumbnail through Glide with the disk cache turned off, shows the video marker for video
 * items, and sends a tap to ItemClickListener with the item at the holder's current position.
 * Positions outside the list, or pointing at null items, are skipped both when binding and when
 * clicking.
 */
package com.prividor.android.conversation.actionpanel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;

import java.util.List;

import app.model2.MessageInfo;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageGridViewHolder> {
    private Context context;
    /**
     * Side length in pixels, used for both the width and the height of every thumbnail, so each
     * cell is square.
     */
    private int itemSize;
    /**
     * Null until setItems is called; getItemCount reports 0 until then.
     */
    private List<MessageInfo> items;

    private ItemClickListener listener;


    public ImageGridAdapter(Context context,int size,ItemClickListener listener) {
        this.context = context;
        itemSize = size;
        this.listener = listener;
    }

    public interface ItemClickListener {
         void onItemClick(MessageInfo info);
    }

    public class ImageGridViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView videoButton;

        public ImageGridViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail_view);
            videoButton = view.findViewById(R.id.video_button);
        }
    }

    /**
     * Guards binds and clicks. It returns false for a null list, a position outside 0..size-1, or
     * a null entry. Example: with 3 items, position 3 is rejected, and so is -1, the NO_POSITION
     * value getLayoutPosition can return.
     */
    private boolean isValidPosition(int position) {
        if(items == null) return false;
        if (position < 0 || items.size() <= position || items.get(position) == null) {
            return false;
        }
        return true;
    }

    private int getItemSize() {
        return  itemSize;
    }

    @Override
    public void onBindViewHolder(final ImageGridViewHolder holder, int position) {
        if (!isValidPosition(position)) {
            return;
        }
        MessageInfo item = items.get(position);


        // DiskCacheStrategy.NONE makes Glide load the source again instead of reusing a
        // disk-cached copy; the URL comes from getThumbnailUrl.
        Glide.with(context).load(getThumbnailUrl(item))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.thumbnail);

        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Both dimensions are itemSize, which keeps every cell square however the list is bound.
        holder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(
                getItemSize(), getItemSize()));

        if (item.isVideo()) {
            holder.videoButton.setVisibility(View.VISIBLE);
        } else {
            holder.videoButton.setVisibility(View.GONE);
        }
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so after the
                // list has shifted the tap still reaches the item now shown.
                int position = holder.getLayoutPosition();
                if (isValidPosition(position)) {
                    listener.onItemClick(
                            items.get(position));
                }
            }
        });
    }

    @Override
    public ImageGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.image_grid_item, parent, false);
        return new ImageGridViewHolder(view);
    }

    /**
     * Example: an image whose display URL is empty loads from getLocalImagePath(); a message that
     * is neither image nor video gets an empty string.
     */
    private String getThumbnailUrl(MessageInfo item) {
        if (item.isImage()) {
            String displayUrl = item.getDisplayUrl();
            if (displayUrl == null || displayUrl.isEmpty()) {
                displayUrl = item.getLocalImagePath();
            }
            return  displayUrl;
        } else if (item.isVideo()) {
           return item.getContentThumbnailUrl();
        } else {
            return "";
        }
    }

    @Override
    public int getItemCount() {
        return items == null? 0:items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A null or empty current list gets a full notifyDataSetChanged. Otherwise the list is
     * replaced and notifyDataSetChanged is called as well, since the sizes may differ.
     */
    public void setItems(List<MessageInfo> items) {
        // set items
        if(this.items == null||this.items.size() == 0){
            this.items = items;
            notifyDataSetChanged();
        }else{
            // count is kept only for the debug log that compares the old and new sizes.
            int count = this.items.size();
            this.items = items;
            notifyDataSetChanged();
            Log.d("Sync Issue Debug",": adapter count : " + count + " current size  :" + items.size());
        }

    }
}
