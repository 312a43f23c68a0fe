/*
 * Recycler adapter with exactly one row, inflated from the given layout; binding does nothing
 * because the row shows only the layout's fixed content.
 */
package com.prividor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class LayoutRecyclerAdapter extends RecyclerView.Adapter<LayoutRecyclerAdapter.ViewHolder> {

    private final int layoutRes;

    public LayoutRecyclerAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent only
        // supplies layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
