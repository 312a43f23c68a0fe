/*
 * Renders a one-row list header with three tab labels and tracks which tab is selected in an int:
 * 0 is people, 1 is messages and 2 is requests. getView inflates or reuses the header, restyles
 * the labels from that int and wires each label's click to change it. It also caches the returned
 * view in headerView, which getItem reads to hand back the selected label's TextView.
 * isMessagesSelected and isRequestsSelected expose the selection, and reset drops the cached view
 * and returns to people.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prividor.android.R;

import app.core.AccountManager;
import app.errors.SearchTabSelectedEvent;

public class SearchResultsHeaderAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Tab index: 0 people, 1 messages, 2 requests, matching the cases of
     * ViewHolder.updateSelection; click listeners change it without a list refresh.
     */
    private int selectedTab = 0;
    /**
     * Last view returned by getView, whose tag holds the ViewHolder; getItem returns null until
     * getView has run or after reset.
     */
    View headerView;
    /**
     * Read on every getView call; while false the requests label is hidden and gets no click
     * listener.
     */
    protected boolean showRequests;

    public SearchResultsHeaderAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public boolean isMessagesSelected() {
        return selectedTab == 1;
    }

    public boolean isRequestsSelected() {
        return selectedTab == 2;
    }

    /**
     * After this, getItem returns null until the header is built again, and the selection falls
     * back to people.
     */
    public void reset() {
        if (headerView != null) {
            headerView = null;
        }
        selectedTab = 0;
    }

    @Override
    public int getCount() {
        // The adapter always shows exactly one row, the header itself.
        return 1;
    }

    @Override
    public TextView getItem(int i) {
        if (headerView == null) {
            return null;
        }
        ViewHolder holder = (ViewHolder) headerView.getTag();
        if (holder == null) {
            return null;
        }
        return selectedTab == 1 ? holder.messages : (selectedTab == 2 ? holder.requests : holder.people);
    }

    @Override
    public long getItemId(int i) {
        return 0; //ignored
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are safe to claim here because the single row always reports id 0.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused with its tagged holder only when its id equals the layout
        // resource id; otherwise a new header is inflated and its three labels are cached in a
        // fresh holder.
        if (convertView != null && convertView.getId() == R.layout.search_results_header_layout) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.search_results_header_layout, parent, false);
            holder = new ViewHolder();
            holder.messages = convertView.findViewById(R.id.search_header_messages);
            holder.people = convertView.findViewById(R.id.search_header_people);
            holder.requests = convertView.findViewById(R.id.search_header_requests);
            convertView.setTag(holder);
        }
        // The labels are restyled from the current selection before listeners are attached, so a
        // rebuilt header shows the tab chosen earlier.
        holder.updateSelection(selectedTab);
        if (showRequests) {
            final ViewHolder viewHolder = holder;
            holder.requests.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedTab = 2;
                    viewHolder.updateSelection(selectedTab);
                    AccountManager.getInstance().getEventBus().post(new SearchTabSelectedEvent());
                }
            });
        } else {
            holder.requests.setVisibility(View.GONE);
        }
        final ViewHolder viewHolder = holder;
        // Each tab click sets the adapter's selection and restyles the holder directly, without
        // notifyDataSetChanged. It then posts a SearchTabSelectedEvent on the account event bus.
        holder.people.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 0;
                viewHolder.updateSelection(selectedTab);
                AccountManager.getInstance().getEventBus().post(new SearchTabSelectedEvent());
            }
        });

        holder.messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                viewHolder.updateSelection(selectedTab);
                AccountManager.getInstance().getEventBus().post(new SearchTabSelectedEvent());
            }
        });
        // Cached so getItem can find the holder and return the currently selected label.
        headerView = convertView;
        return convertView;
    }

    /**
     * Caches the three labels of one inflated header so they are looked up by id only once.
     */
    class ViewHolder {

        protected TextView people;
        protected TextView messages;
        protected TextView requests;

        /**
         * Marks exactly one label as selected for 0, 1 or 2; any other value leaves all three
         * labels as they were.
         */
        public void updateSelection(int position) {
            switch (position) {
                case 0: {
                    messages.setSelected(false);
                    people.setSelected(true);
                    requests.setSelected(false);
                    break;
                }
                case 1: {
                    messages.setSelected(true);
                    people.setSelected(false);
                    requests.setSelected(false);
                    break;
                }
                case 2: {
                    messages.setSelected(false);
                    people.setSelected(false);
                    requests.setSelected(true);
                    break;
                }
            }
        }
    }

}
