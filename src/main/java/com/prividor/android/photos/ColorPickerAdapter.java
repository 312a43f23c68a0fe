/*
 * Shows a palette of color swatches in a RecyclerView and tracks which swatch is selected. The
 * selection flag lives on each ColorItem in the adapter's list. selectColor matches items by color
 * value and selectPosition matches by index, and both rewrite every item's flag before refreshing
 * all rows. A tap on a row first passes the tapped color to the listener, if one is set, and then
 * selects that row's position. The int-color constructor builds the default palette and marks any
 * entries equal to the given color.
 */
package com.prividor.android.photos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {
    private LayoutInflater inflater;
    private Context context;

    private OnColorSelectedListener listener;

    /**
     * Held by reference, not copied, so selection changes are written into the caller's ColorItem
     * objects.
     */
    private List<ColorItem> colors;

    ColorPickerAdapter(Context context, List<ColorItem> colors) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.colors = colors;
    }

    /**
     * Starts from the ten default colors, all unselected, and selects each one whose value equals
     * selectedColor; if none match, nothing starts selected.
     */
    ColorPickerAdapter(Context context, int selectedColor) {
        this(context, defaultColors(context));

        this.context = context;
        this.inflater = LayoutInflater.from(context);

        for (ColorItem colorItem : colors) {
            if (colorItem.getColor() == selectedColor) {
                colorItem.setSelected(true);
            }
        }
    }

    /**
     * Every item equal to selectedColor becomes selected and all others are cleared. A color not
     * in the list clears the selection, and duplicate colors would all be selected.
     */
    public void selectColor(int selectedColor) {
        for (ColorItem colorItem : colors) {
            if (colorItem.getColor() == selectedColor) {
                colorItem.setSelected(true);
            } else {
                colorItem.setSelected(false);
            }
        }

        // Refreshes every row because any number of items may have changed state.
        notifyDataSetChanged();
    }

    public void selectPosition(int selectedPosition) {
        // Only the item at selectedPosition is set; a position outside 0..size-1, such as -1,
        // leaves every item unselected.
        for (int i = 0; i < getItemCount(); i++) {
            colors.get(i).setSelected(i == selectedPosition);
        }

        notifyDataSetChanged();
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.color_picker_item_list, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // Black is shown with a dark gray swatch
        if (colors.get(position).getColor() == ContextCompat.getColor(context, R.color.black)) {
            holder.swatch.setBackgroundColor(ContextCompat.getColor(context, R.color.prividor_darkestGray));
        } else {
            holder.swatch.setBackgroundColor(colors.get(position).getColor());
        }

        // The container's selected state mirrors the item's flag, so a rebind after
        // notifyDataSetChanged updates the highlight.
        holder.container.setSelected(colors.get(position).isSelected());
    }

    @Override
    public int getItemCount() {
        return this.colors.size();
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        View swatch;

        public ColorViewHolder(View itemView) {
            super(itemView);
            this.swatch = itemView.findViewById(R.id.color_picker_view);
            this.container = itemView.findViewById(R.id.color_picker_view_container);

            // Set the on click listener to let view handle selecting and the adapter handle state
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener sees the tapped color before the adapter updates its own
                        // selection.
                        listener.onColorSelected(colors.get(getLayoutPosition()).getColor());
                    }
                    selectPosition(getLayoutPosition());
                }
            });
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    static class ColorItem {
        public Integer color;
        public Boolean selected;

        public ColorItem(Integer color, Boolean selected) {
            this.color = color;
            this.selected = selected;
        }

        public Integer getColor() {
            return color;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Builds a fresh list on each call, so adapters never share ColorItem objects; the order here
     * is the order shown in the picker.
     */
    public static List<ColorItem> defaultColors(Context context) {
        List<ColorItem> colorItemList = new ArrayList<>();

        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.black), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.zinc_dark_gray), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.ptt_light_grey), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.zinc_purple), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.prividor_blue), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.prividor_green), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.ptt_light_yellow), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.prividor_red_button_pressed), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.prividor_red), false));
        colorItemList.add(new ColorItem(ContextCompat.getColor(context, R.color.white), false));

        return colorItemList;
    }
}
