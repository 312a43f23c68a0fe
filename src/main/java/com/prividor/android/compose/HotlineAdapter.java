/*
 * Shows hotline Contacts in a RecyclerView, one row each with an avatar and a display name, and
 * reports a tapped row's contact to the ContactSelectionListener given at construction. The whole
 * list is replaced through setHotlines, which redraws every row.
 */
package com.prividor.android.compose;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.calling.ContactSelectionListener;

import app.model2.Contact;
import app.util.AvatarBinder;

import java.util.ArrayList;
import java.util.List;

public class HotlineAdapter extends RecyclerView.Adapter<HotlineAdapter.HotlineViewHolder> {
    private ContactSelectionListener callListener;
    private List<Contact> hotlines;

    public HotlineAdapter(ContactSelectionListener callListener) {
        super();
        this.callListener = callListener;
        // Starts with an empty list so getItemCount works before the first setHotlines.
        this.hotlines = new ArrayList<>();
    }

    public void setHotlines(List<Contact> hotlines) {
        // Stored by reference, not copied. notifyDataSetChanged then rebinds every visible row.
        this.hotlines = hotlines;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(HotlineViewHolder holder, int position) {
        holder.bind(hotlines.get(position));
    }

    @Override
    public HotlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.list_item_hotline_adapter, parent, false);
        return new HotlineViewHolder(view, callListener);
    }

    @Override
    public int getItemCount() {
        return hotlines.size();
    }

    public static class HotlineViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.avatar_text) TextView _avatarText;
        @BindView(R.id.avatar) ImageView _avatarImage;
        @BindView(R.id.hotline_title) TextView _hotlineName;
        @BindView(R.id.hotline_item_root) View _rootView;

        private Contact hotline;
        private ContactSelectionListener listener;

        public HotlineViewHolder(View view, ContactSelectionListener listener) {
            super(view);
            ButterKnife.bind(this, view);
            this.listener = listener;
            // One listener per holder. It reads the holder's current hotline at click time, so a
            // recycled row reports whatever contact bind set last.
            _rootView.setOnClickListener(v -> onClick(v));
        }

        private void onClick(View view) {
            // hotline is null until bind has run at least once for this holder.
            listener.onContactSelected(hotline);
        }

        public void bind(Contact hotline) {
            // Kept for onClick, which reports this contact when the row is tapped.
            this.hotline = hotline;
            AvatarBinder.bindAvatar(_avatarText, _avatarImage, hotline);
            _hotlineName.setText(this.hotline.getDisplayName());
        }
    }
}
