/*
 * Builds one search list out of many sections through CompositeAdapter. The sections are local
 * contact matches, a compose-by-email row, group conversations, further contact and conversation
 * results, people results or a progress row, and server conversation and message results. Each
 * setter fills one section, then rebuildSections adds the sections again in a fixed order and
 * notifyDataSetChanged redraws. setSearchData gathers the contact addresses already shown into
 * excludedAddresses so people results do not repeat them. refresh empties every section and
 * redraws.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prividor.android.R;
import com.prividor.android.activity.SingleItemAdapter;
import com.prividor.android.adapters.CompositeAdapter;
import com.prividor.android.adapters.TextAdapter;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.Request;
import com.prividor.android.api.Talker;
import com.prividor.android.compose.ComposeContactAdapter;
import com.prividor.android.compose.GroupConversationsAdapter;
import com.prividor.android.people.ContactsAdapter;

import app.cache.query.QueryResult;
import app.core.util.Lists;
import app.database.tables.ContactTable.ContactCursor;
import app.database.tables.ConversationTable.ConversationCursor;
import app.model2.Contact;
import app.model2.RequestInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsAdapter extends CompositeAdapter {
    /**
     * Replaced rather than changed in place by refresh and setSearchData. It is read by
     * setPeopleResults and removeExcluded.
     */
    private Set<String> excludedAddresses = new HashSet<String>();
    /**
     * In compose mode the footer section comes first and the compose-by-email row is left out.
     */
    private boolean composeMode = false;

    public void setComposeMode(boolean composeMode){
        this.composeMode = composeMode;
    }

    /**
     * An inner class, so getView can pass the outer adapter's current query.
     */
    public class PeopleResultsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<Contact> talkers;

        public PeopleResultsAdapter(Context context) {
            this(context, new ArrayList<Contact>());
        }
        /**
         * Does not notify. The outer adapter calls notifyDataSetChanged after each change.
         */
        public void setTalkers(List<Contact> talkers) {
            this.talkers = talkers;
        }
        public PeopleResultsAdapter(Context context, List<Contact> talkers) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.talkers = talkers;
        }

        public int getCount() {
            return talkers != null ? talkers.size() : 0;
        }

        public Contact getItem(int position) {
            return talkers.get(position);
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Uses the contact's creation time as the row id.
         */
        public long getItemId(int position) {
            return getItem(position).getCreatedAt();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A convertView with another root id is inflated afresh instead of being reused.
            if (view == null || view.getId() != R.id.list_item_people_contact) {
                view = inflater.inflate(R.layout.list_item_people_contact, parent, false);
            }

            ContactsAdapter.bindView(view, getItem(position), null, query);

            return view;
        }

        /**
         * Collects matches first and removes them afterwards, because removing inside the for-each
         * loop would throw ConcurrentModificationException. The list changed here is the one last
         * given to setTalkers.
         */
        public void removeExcluded(Set<String> excludedAddresses) {
            List<Contact> hit = null;
            for (Contact contact : talkers) {
                if (excludedAddresses.contains(contact.getAddress())) {
                    if (hit == null) {
                        hit = Lists.newArrayList();
                    }
                    hit.add(contact);
                }
            }
            if (hit != null) {
                talkers.removeAll(hit);
            }
        }
    }

    private final ContactsAdapter contactMatches = new ContactsAdapter();
    private final ComposeContactAdapter composeSection;
    private final TextAdapter conversationsHeader;
    private final GroupConversationsAdapter groupConversations;
    private final TextAdapter moreResultsHeader;
    private final ContactsAdapter contactResults;
    private final ConversationListAdapter talkerResults;
    private final SingleItemAdapter progressSection;
    private final PeopleResultsAdapter peopleResults;
    private final ConversationResultsAdapter conversationResults;
    private final SearchRequestAdapter messageResults;
    private final SearchResultsHeaderAdapter footerSection;
    private final SearchHeaderAdapter requestResults;


    /**
     * Shows the progress row and forces the more-results header. Every result setter clears it.
     */
    private boolean loadingMore;
    /**
     * Set only by setSearchData, from the result options' name.
     */
    private String query;

    public SearchResultsAdapter(Context context) {
        composeSection = new ComposeContactAdapter(context);
        conversationsHeader = createHeaderAdapter(context, R.string.search_conversations_header);
        groupConversations = new GroupConversationsAdapter();
        moreResultsHeader = createHeaderAdapter(context, R.string.search_more_results_header);
        contactResults = new ContactsAdapter();
        talkerResults = new ConversationListAdapter(context);
        progressSection = new SingleItemAdapter(context, R.layout.list_item_progress, R.id.list_item_progress_root);
        peopleResults = new PeopleResultsAdapter(context);
        conversationResults = new ConversationResultsAdapter(context);
        messageResults = new SearchRequestAdapter(context);
        footerSection = new SearchResultsHeaderAdapter(context);
        requestResults = new SearchHeaderAdapter(context);
    }

    public SearchResultsHeaderAdapter getFooterSection() {
        return footerSection;
    }

    /**
     * Changes the flag without notifying, so it shows on the next redraw.
     */
    public void setFooterShowing(boolean isShowing) {
        if (footerSection == null) {
            return;
        }
        footerSection.showRequests = isShowing;
    }

    public void reload() {
        refresh(false);
    }

    public void clearConversationsAndMessages() {
        conversationResults.setConversations(new ArrayList<Conversation>(), getQuery());
        messageResults.updateResults(new ArrayList<RequestInfo>(), getQuery());
    }

    public void refreshFooterIfComposing() {
        if(isComposeMode()) {
            getFooterSection().reset();
        }
    }

    /**
     * Rows from either ContactsAdapter section have the current query bound again after the base
     * adapter builds them.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (getAdapter(position) instanceof ContactsAdapter) {
            final ContactsAdapter.ContactViewHolder holder = (ContactsAdapter.ContactViewHolder) view.getTag();
            holder.bindSearchQuery(query);
        }

        return view;
    }

    private static TextAdapter createHeaderAdapter(Context context, int resId) {
        TextAdapter adapter = new TextAdapter(context, R.layout.list_item_header, R.id.list_item_header);
        adapter.setTextResource(resId);
        return adapter;
    }

    /**
     * Order: footer in compose mode, request header if selected, contact matches, compose row,
     * group conversations with their header, more-results header, contact results, talker results,
     * progress or people, then conversation and message results. The last two are always added,
     * even when empty.
     */
    private void rebuildSections(final boolean updatingConversationOrMessages) {
        clearAdapters();

        if(composeMode) {
            addAdapter(footerSection);
        }

        if(footerSection.isRequestsSelected()) {
            addAdapter(requestResults);
        }

        addAdapter(contactMatches);

        final boolean hasEmail = composeSection.hasEmail();

        if (!composeMode && hasEmail) {
            addAdapter(composeSection);
        }

        if (groupConversations.getCount() > 0) {
            addAdapter(conversationsHeader);
            addAdapter(groupConversations);
        }

        // Server-result setters pass true, which leaves out the more-results header even when
        // sections below have items.
        if (!updatingConversationOrMessages && (
                contactResults.getCount() > 0
                        || talkerResults.getCount() > 0
                        || peopleResults.getCount() > 0
                        || loadingMore
        )) {
            addAdapter(moreResultsHeader);
        }
        if (contactResults.getCount() > 0) {
            addAdapter(contactResults);
        }
        if (talkerResults.getCount() > 0) {
            addAdapter(talkerResults);
        }
        // While loading, people results are emptied and the progress row takes their place, so the
        // next setPeopleResults starts from a fresh list.
        if (loadingMore) {
            addAdapter(progressSection);
            peopleResults.setTalkers(new ArrayList<Contact>());
        } else if (peopleResults.getCount() > 0) {
            addAdapter(peopleResults);
        }

        addAdapter(conversationResults);
        addAdapter(messageResults);
    }

    public String getQuery() {
        return query;
    }

    /**
     * Returns whether the row at this position belongs to the compose-by-email section.
     */
    public boolean findAdapterIndex(int position) {
        return getAdapter(position) == composeSection;
    }

    /**
     * Keeps only conversations with at least one message. Null or empty input leaves the section
     * empty.
     */
    public void setConversationResults(List<Conversation> conversations, String query) {
        final List<Conversation> filtered = Lists.newArrayList();
        if (conversations != null && conversations.size() > 0) {
            for (Conversation conversation : conversations) {
                if (conversation.getMessages() != null && conversation.getMessages().size() > 0) {
                    filtered.add(conversation);
                }
            }
        }

        conversationResults.setConversations(filtered, query);
        loadingMore = false;
        rebuildSections(true);
        notifyDataSetChanged();
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        rebuildSections(false);
        notifyDataSetChanged();
    }

    public boolean isComposeMode() {
        return composeMode;
    }

    /**
     * Resets every section and the exclusion set, then rebuilds with the caller's flag. The
     * footer's selection state is kept.
     */
    public void refresh(boolean updatingConversationOrMessages) {
        excludedAddresses = new HashSet<String>();
        contactMatches.bindWithSortOrder(null, null);
        composeSection.setEmail(null);
        groupConversations.changeCursor((ConversationCursor) null);
        contactResults.bindWithSortOrder(null, null);
        talkerResults.updateConversations(new ArrayList<Conversation>(), getQuery());
        peopleResults.setTalkers(new ArrayList<Contact>());
        conversationResults.setConversations(new ArrayList<Conversation>(), getQuery());
        messageResults.updateResults(new ArrayList<RequestInfo>(), getQuery());
        requestResults.clearTotalText();
        rebuildSections(updatingConversationOrMessages);
        notifyDataSetChanged();
    }

    /**
     * With null requests the message results are left as they were, but loading still ends and the
     * sections are rebuilt.
     */
    public void setRequestResults(List<Request> requests, String query) {

        if (requestResults != null) {
            requestResults.setQuery(query);
        }

        if (requests != null) {
            final List<RequestInfo> filtered = Lists.newArrayList();

            if (requests != null && requests.size() > 0) {
                for (Request request : requests) {
                    if (request.getMessages() != null && request.getMessages().size() > 0) {
                        filtered.add(RequestInfo.fromRequest(request));
                    }
                }
            }
            // The total is only set when something matched, so an empty result keeps any earlier
            // total text until refresh clears it.
            if (requestResults != null && filtered.size()>0) {
                requestResults.setTotalResults(filtered.size(), query);
            }

            messageResults.updateResults(filtered, query);
        }
        loadingMore = false;
        rebuildSections(true);
        notifyDataSetChanged();
    }

    public void setSearchData(QueryResult searchResults) {
        query = searchResults.getOptions().getName();

        ContactCursor cursor = searchResults.getCursor();
        ContactCursor summaryCursor = searchResults.getSummaryCursor();

        {
            // Collects addresses from both cursors and moves each cursor back with moveToFirst
            // once it has been scanned.
            Set<String> addresses = new HashSet<String>();
            while (cursor.moveToNext()) {
                addresses.add(cursor.columnString("emailAddress"));
            }
            cursor.moveToFirst();
            while (summaryCursor.moveToNext()) {
                addresses.add(summaryCursor.columnString("emailAddress"));
            }
            summaryCursor.moveToFirst();
            excludedAddresses = addresses;
        }

        // With no direct matches and a positive threshold, the priority option is used instead.
        // For example, 0 rows and a threshold of 5 take the priority value.
        Integer totalHits = searchResults.getOptions().getThreshold();

        if (cursor.getCount() == 0 && totalHits > 0) {
            totalHits = searchResults.getOptions().getPriority();
        }

        contactMatches.bindWithSortOrder(cursor, null);
        contactResults.bindWithSortOrder(summaryCursor, null);
        groupConversations.setItems(searchResults.getExtraCursor(), totalHits, null);

        // avoid showing compose button if limit exceeded
        if (searchResults.getOptions().getLimit() != null && cursor.getCount() >= searchResults.getOptions().getLimit()) {
            composeSection.setEmail(null);
        } else {
            composeSection.setEmail(searchResults.getKey());
        }

        // Drops people already shown by either contact cursor.
        peopleResults.removeExcluded(excludedAddresses);
        rebuildSections(false);
        notifyDataSetChanged();
    }

    /**
     * The pending ids are static on ContactsAdapter, and notifying rebinds rows so they take
     * effect.
     */
    public void setContactSelected(long contactId, boolean selected) {

        if (selected) {
            ContactsAdapter.setPendingShowId(contactId);
        } else {
            ContactsAdapter.setPendingHideId(contactId);
        }
        notifyDataSetChanged();
    }

    public void setPeopleResults(List<Talker> talkers) {
        // Server conversation and message results are cleared before people are shown. talkers is
        // iterated directly, so it must not be null.
        clearConversationsAndMessages();

        final List<Contact> filtered = Lists.newArrayList();
        for (Talker talker : talkers) {
            if (!excludedAddresses.contains(talker.getAddress())) {
                filtered.add(Contact.fromTalker(talker));
            }
        }
        peopleResults.setTalkers(filtered);

        loadingMore = false;
        rebuildSections(false);
        notifyDataSetChanged();
    }

    public void setOtherConversations(List<Conversation> conversationResults, String query) {
        final List<Conversation> filtered = Lists.newArrayList();
        if (conversationResults != null && conversationResults.size() >= 0) {
            // Collects the remote ids of group conversations already listed and drops results with
            // the same id. With group ids 7 and 9 and results 7 and 8, only 8 is kept.
            final HashSet<Long> included = new HashSet<Long>();
            for (int i = 0; i < groupConversations.getCount(); i++) {
                included.add(groupConversations.getItem(i).getRemoteId());
            }
            for (Conversation conversation : conversationResults) {
                if (!included.contains(conversation.getId())) {
                    filtered.add(conversation);
                }
            }
        }

        talkerResults.updateConversations(filtered, query);
        loadingMore = false;
        rebuildSections(false);
        notifyDataSetChanged();
    }

}
