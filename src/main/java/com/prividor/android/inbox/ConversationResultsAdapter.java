/*
 * Lists server search results grouped by conversation. Each row shows a title, a count of matching
 * messages, an avatar or group icon, and a nested list of matching messages that is filled by a
 * new MessageResultsAdapter. setConversations replaces the list and the query, then redraws. The
 * stored query is passed into each nested adapter and into the intents started on click. When the
 * server total exceeds the messages carried, a more-results row opens ConversationSearchActivity
 * for that conversation.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Conversation;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.ConversationSearchActivity;
import com.prividor.android.conversation.SearchQueryPrefs;
import com.prividor.android.widget.CustomHeightListView;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.ConversationInfo;
import app.util.AvatarBinder;

import java.util.ArrayList;
import java.util.List;

public class ConversationResultsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Replaced as a whole by setConversations, which keeps the caller's list rather than copying
     * it. getCount treats null as empty, but getItem does not.
     */
    private List<Conversation> conversations;
    /**
     * Null until setConversations is first called. It is read when a row is clicked, not when it
     * is bound, so a click uses the latest query.
     */
    private String query;
    private Context context;

    /**
     * getView needs context for strings and intents, and both constructors store it.
     */
    public ConversationResultsAdapter(Context context) {
        this(context, new ArrayList<Conversation>());
        this.context = context;
    }
    public ConversationResultsAdapter(Context context, List<Conversation> conversations) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.conversations = conversations;
        this.context = context;
    }

    public int getCount() {
        return conversations != null ? conversations.size() : 0;
    }

    public Conversation getItem(int position) {
        return conversations.get(position);
    }

    /**
     * Ids come from Conversation.getId, so the list can match rows across notifyDataSetChanged
     * calls.
     */
    public boolean hasStableIds() {
        return true;
    }

    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ConversationViewHolder holder;

        // A convertView whose root id is not this layout is not reused, because its tag would not
        // hold a ConversationViewHolder.
        if (view == null || view.getId() != R.id.list_item_conversation_result) {
            view = inflater.inflate(R.layout.list_item_conversation_result, parent, false);
            holder = new ConversationViewHolder();
            holder.nameView = view.findViewById(R.id.conversation_name);
            holder.countView = view.findViewById(R.id.message_count);
            holder.iconView = view.findViewById(R.id.conversation_group_icon);
            holder.avatarContainer = view.findViewById(R.id.composer_contact_avatar_container);
            holder.avatarText = view.findViewById(R.id.composer_contact_avatar);
            holder.avatarImage = view.findViewById(R.id.composer_contact_avatar_image);
            holder.messagesList = view.findViewById(R.id.message_list_view);
            holder.containerView = view.findViewById(R.id.conversation_container);
            holder.moreResultsView  = view.findViewById(R.id.more_results);
            holder.moreResultsText = view.findViewById(R.id.tv_more_results);
            // The holder in the tag lets recycled rows skip every findViewById lookup.
            view.setTag(holder);
        } else {
            holder = (ConversationViewHolder) view.getTag();
        }

        final Conversation conversation = getItem(position);
        holder.nameView.setText(getConversationTitle(conversation));

        if (conversation.getMessages() != null) {
            int visibleMessageCount = conversation.getMessages().size();
            int totalCount = conversation.getTotal();
            // When the server total exceeds the messages carried, a more-results row is shown with
            // at most the first three messages inline. For
            // example, 5 carried with a total of 12 shows 3 rows and 12 in the more-results text.
            if (visibleMessageCount < totalCount) {
                holder.moreResultsText.setText(context.getString(R.string.search_message_results_more,
                        totalCount));
                holder.moreResultsView.setVisibility(View.VISIBLE);
                holder.moreResultsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the item again at click time, so the click uses the current list
                        // rather than the list the row was bound with.
                        Conversation conversation = getItem(position);
                        Intent intent = new Intent(context, ConversationSearchActivity.class);
                        intent.putExtra("conversationId", conversation.getId());
                        intent.putExtra("searchQuery", query);
                        context.startActivity(intent);
                        // Saves the query after the search activity has been started.
                        SearchQueryPrefs.saveSearchQuery(query);
                    }
                });
                // subList is a view of the conversation's own list capped at three entries. With 2
                // carried messages, Math.min gives 2.
                holder.messagesList.setAdapter(new MessageResultsAdapter(context,
                        conversation.getMessages().subList(0, Math.min(3, visibleMessageCount)),
                        conversation.getId(), query));
            } else {
                holder.moreResultsView.setVisibility(View.GONE);
                holder.messagesList.setAdapter(new MessageResultsAdapter(context,
                        conversation.getMessages(), conversation.getId(), query));
            }

            // A total above 1 uses the plural string. A total of 1 or 0 falls to the singular
            // string, which is still given the number.
            holder.countView.setText(totalCount > 1 ? context.getString(R.string.search_message_results_conversation,
                    totalCount) : context.getString(R.string.search_message_result_conversation, totalCount));
        } else {
            // With no messages the row clears the more-results row, the nested list and the count,
            // so a recycled row shows no stale values.
            holder.moreResultsView.setVisibility(View.GONE);
            holder.messagesList.setAdapter(null);
            holder.countView.setText("");
        }
        // Looks up the locally stored record by remote id. When none is cached, a record built
        // from the API conversation is used, so avatar binding always has a record.
        ConversationInfo conversationInfo =
                AccountManager.getInstance().requireAccountData().getConversationRecordByRemote(conversation.getId());
        if (conversationInfo == null) {
            conversationInfo = ConversationInfo.fromConversation(conversation);
        }

        // Both visibilities are set in each branch because a recycled row may have last shown the
        // other kind.
        if (conversation.isOneToOne()) {
            holder.avatarContainer.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.GONE);
            AvatarBinder.bindAvatar(holder.avatarText, holder.avatarImage, conversationInfo.findRelatedBuilder());
        } else {
            holder.avatarContainer.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            AvatarBinder.bindGroup(holder.iconView, conversationInfo);
        }
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is recorded before the record lookup and navigation. This
                // lookup has no fromConversation fallback.
                AnalyticsEvents.trackSearchResultClick("message");
                final Conversation conversation = getItem(position);
                ConversationInfo conversationInfo = AccountManager.getInstance()
                    .requireAccountData().getConversationRecordByRemote(conversation.getId());
                Intent intent = ConversationActivity.createIntent(context, conversationInfo);
                context.startActivity(intent);
            }
        });
        return view;

    }

    /**
     * Prefers the explicit title and otherwise shows the participants' display text.
     */
    private static String getConversationTitle(Conversation conversation) {
        if(conversation.getTitle() != null) {
            return (conversation.getTitle());
        }

        return conversation.getDisplayParticipants();
    }

    /**
     * Notifies right away, so the list redraws with the new query and conversations together.
     */
    public void setConversations(List<Conversation> conversations,  String query) {
        Log.d("ConversationAdapter", "got query updated as :"+query);
        this.query = query;
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views. The more-results views and the nested list are reset on every
     * bind because rows are recycled.
     */
    class ConversationViewHolder {
        TextView nameView;
        TextView countView;
        ImageView iconView;
        RelativeLayout avatarContainer;
        TextView avatarText;
        ImageView avatarImage;
        CustomHeightListView messagesList;
        LinearLayout containerView;
        RelativeLayout moreResultsView;
        TextView moreResultsText;
    }
}
