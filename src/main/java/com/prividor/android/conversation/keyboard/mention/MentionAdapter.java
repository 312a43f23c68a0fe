/*
 * Lists contacts as mention suggestions, with each row showing the full name and an avatar bound
 * by AvatarBinder. Rows come from the participants list passed to setParticipants rather than from
 * the ArrayAdapter's own storage. For that reason getCount and getItem are overridden to read that
 * list. Each change to the list calls notifyDataSetChanged to refresh the rows.
 */
package com.prividor.android.conversation.keyboard.mention;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividor.android.R;

import java.util.List;

import app.model2.Contact;
import app.util.AvatarBinder;

public class MentionAdapter extends ArrayAdapter<Contact> {

    private Context context;
    private List<Contact> participants;

    public MentionAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.context = context;
    }

    public void setParticipants(List<Contact> participants) {
        // The list is kept by reference, not copied, so later changes made by the caller show up
        // at the next redraw.
        this.participants = participants;
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        // A list that has not been set counts as empty.
        return participants != null? participants.size() : 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // New rows are inflated and their views cached in a ViewHolder tag, and recycled rows
        // reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_mention, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.participant_name);
            viewHolder.avatarView = convertView.findViewById(R.id.participant_avatar);
            viewHolder.initialsView = convertView.findViewById(R.id.participant_avatar_initials);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Contact contact = participants.get(position);
        viewHolder.nameView.setText(contact.getFullName());
        contact.getAvatarHandler();
        AvatarBinder.bindAvatar(viewHolder.initialsView, viewHolder.avatarView, contact);
        return convertView;
    }

    @Override public Contact getItem(int position) {
        // A position past the end, or no list at all, returns null instead of throwing.
        if (participants == null || participants.size() <= position)
            return null;
        return participants.get(position);
    }

    public void clearParticipants() {
        // Clears in place the same list object the caller passed to setParticipants, which must
        // have been called first.
        participants.clear();
        notifyDataSetChanged();
    }
    
    static class ViewHolder {
        public TextView nameView;
        public TextView initialsView;
        public ImageView avatarView;
    }
}
