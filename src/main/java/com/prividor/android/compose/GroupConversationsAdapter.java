/*
 * Shows conversations from a ConversationCursor as list rows and can expose only a window of that
 * cursor: offset skips leading rows and limit caps how many are shown. getCount, getItem and
 * getItemId all map list positions to cursor rows through toSourcePosition, so limit and offset
 * must be stored with each new cursor in setItems. Each row is filled by a
 * GroupConversationViewHolder with a group avatar, display name and participants.
 */
package com.prividor.android.compose;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.adapters.EntityCursorAdapter;
import com.prividor.android.adapters.ViewHolderAdapter;
import com.prividor.android.adapters.ViewHolderAdapter.Binder;

import app.database.tables.ConversationTable;
import app.model2.ConversationInfo;
import app.util.AvatarBinder;

public class GroupConversationsAdapter extends EntityCursorAdapter<ConversationInfo> {
    private Integer limit;
    private Integer offset;

    public GroupConversationsAdapter() {
        super(R.layout.list_item_composer_mixed, GroupConversationViewHolder.class);
    }

    @Override
    public Binder<ConversationInfo> createHolder(View entryView) {
        return new GroupConversationViewHolder(entryView);
    }

    @Override
    public int getCount() {
        // Example: 10 cursor rows, offset 3 and limit 5 give 10 - 3 = 7, which the limit then caps
        // to 5.
        int count = super.getCount();
        if (offset != null) {
            count -= offset;
        }
        if (limit != null && limit < count) {
            count = limit;
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        int sourcePosition = toSourcePosition(position);

        // Positions at or past the limit map to -1 and report id 0 without touching the cursor.
        return (sourcePosition >= 0) ? super.getItemId(sourcePosition) : 0;
    }

    public void changeCursor(ConversationTable.ConversationCursor cursor) {
        // Null limit and offset remove any window, so the whole cursor is shown.
        setItems(cursor, null, null);
    }

    @Override
    public ConversationInfo getItem(int position) {
        int sourcePosition = toSourcePosition(position);

        // Out-of-window positions return null instead of an item.
        return (sourcePosition >= 0) ? super.getItem(sourcePosition) : null;
    }

    public void setItems(ConversationTable.ConversationCursor cursor, Integer limit, Integer offset) {
        super.changeCursor(cursor);

        this.limit = limit;
        this.offset = offset;
    }

    /**
     * Example: with limit 5 and offset 3, position 2 maps to cursor row 5, and position 5 maps to
     * -1.
     */
    private int toSourcePosition(int position) {
        if (limit != null && position >= limit) {
            return -1;
        }

        return offset != null ? position + offset : position;
    }

    static class GroupConversationViewHolder implements ViewHolderAdapter.Binder<ConversationInfo> {
        @BindView(R.id.conversation_group_icon)
        ImageView groupIcon;
        @BindView(R.id.composer_name_or_title)
        TextView title;
        @BindView(R.id.composer_email_or_participants)
        TextView participants;

        public GroupConversationViewHolder(View entryView) {
            ButterKnife.bind(this, entryView);
        }

        @Override
        public void bind(ConversationInfo conversation) {
            AvatarBinder.bindGroup(groupIcon, conversation);
            title.setText(conversation.getDisplayName());
            participants.setText(conversation.getParticipants());
        }
    }
}
