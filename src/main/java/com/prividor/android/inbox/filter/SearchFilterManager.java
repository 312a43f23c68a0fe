/*
 * Ties the requester, owner and hotline lists to the shared FilterPreferences. It lazily creates
 * one TalkerListAdapter per list, swaps in new contact lists and refreshes them, and writes
 * selections and clears into FilterPreferences. The int constants given to each adapter come back
 * in selection callbacks, and they pick which filter clearFilter and matchesFilter act on. Each
 * update method needs the matching adapter getter to have run first.
 */
package com.prividor.android.inbox.filter;

import android.content.Context;
import android.util.Log;

import app.model2.Contact;

import java.util.ArrayList;

/**
 * A bridge between ui and data layers
 * manages state of filter search lists and keeps the adapters in sync with the data sets
 */
public class SearchFilterManager {

    private final static String TAG = "b";

    /**
     * Each adapter receives one of these values and returns it as the filterType argument of
     * SelectionListener.onItemSelected, identifying which list was tapped.
     */
    private static final int FILTER_TYPE_REQUESTER = 0;
    private static final int FILTER_TYPE_OWNER = 1;
    private static final int FILTER_TYPE_HOTLINE = 2;

    TalkerListAdapter.SelectionListener selectionListener;

    private TalkerListAdapter requesterAdapter;
    private TalkerListAdapter hotlineAdapter;
    private TalkerListAdapter ownerAdapter;

    /**
     * These are the empty starting lists handed to adapters on creation; the update methods
     * replace the adapters' lists rather than filling these.
     */
    private ArrayList<Contact> requesters = new ArrayList<>();
    private ArrayList<Contact> hotlines = new ArrayList<>();
    private ArrayList<Contact> owners = new ArrayList<>();

    private Context context;

    public SearchFilterManager(final Context context, TalkerListAdapter.SelectionListener selectionListener){
        this.context = context;
        this.selectionListener = selectionListener;
    }

    public TalkerListAdapter getHotlineAdapter() {
        // Created on the first call and reused afterwards, so every caller shares one hotline
        // adapter.
        if(hotlineAdapter == null){
            hotlineAdapter = new TalkerListAdapter(selectionListener, hotlines, context, FILTER_TYPE_HOTLINE);
        }
        return hotlineAdapter;
    }

    public TalkerListAdapter getOwnerAdapter() {
        if(ownerAdapter == null){
            ownerAdapter = new TalkerListAdapter(selectionListener, owners, context, FILTER_TYPE_OWNER);
        }
        return ownerAdapter;
    }
    /**
     * requesterAdapter is set only by getRequesterAdapter, so that getter must run before this.
     * setItems swaps the list, and notifyDataSetChanged makes the ListView redraw.
     */
    public void updateRequesters(ArrayList<Contact> contacts){
        requesterAdapter.setItems(contacts);
        requesterAdapter.notifyDataSetChanged();
    }

    public int getActiveFilterCount() {
        return FilterPreferences.getInstance().countActiveFilters();
    }


    public TalkerListAdapter getRequesterAdapter(){
        if(requesterAdapter == null){
            requesterAdapter = new TalkerListAdapter(selectionListener, requesters, context, FILTER_TYPE_REQUESTER);
        }
        return requesterAdapter;
    }

    public void updateHotlines(ArrayList<Contact> contacts){
        hotlineAdapter.setItems(contacts);
        hotlineAdapter.notifyDataSetChanged();
    }

    public void updateOwners(ArrayList<Contact> contacts){
        ownerAdapter.setItems(contacts);
        ownerAdapter.notifyDataSetChanged();
    }

    public void setHotlineNumber(String hotlineNumber) {
        FilterPreferences.getInstance().setHotlineNumber(hotlineNumber);
    }

    public void selectRequester(String requesterName, long requesterId) {
        FilterPreferences.getInstance().setRequesterName(requesterName);
        FilterPreferences.getInstance().setRequesterId(requesterId);
        Log.d(TAG, " selected Requester is " + requesterName);
    }

    public void selectOwner(String ownerName, long ownerId){
        FilterPreferences.getInstance().setOwnerName(ownerName);
        FilterPreferences.getInstance().setOwnerId(ownerId);
        Log.d(TAG, " selected Owner is " + ownerName);
    }

    public void selectHotline(Contact hotline) {
        FilterPreferences.getInstance().setHotlineName(hotline.getDisplayName());
        // The stored hotline id is the contact's getCreatedAt value and the owner id is its
        // getBotId value; getHotlineOwnerId reports that owner only while the id is non-zero.
        FilterPreferences.getInstance().setHotlineId(hotline.getCreatedAt());
        FilterPreferences.getInstance().setHotlineOwnerId(hotline.getBotId());
        Log.d(TAG, " selected Hotline is " + hotline.getDisplayName());
    }

    /**
     * Resets the id to 0 and the name to an empty string for the given type; an unknown type
     * changes nothing. Clearing a hotline leaves hotlineOwnerId and hotlineNumber as they were,
     * though getHotlineOwnerId then returns 0.
     */
    public void clearFilter(int filterType) {
        switch (filterType){
            case FILTER_TYPE_HOTLINE:
                FilterPreferences.getInstance().setHotlineName("");
                FilterPreferences.getInstance().setHotlineId(0);
            break;

            case FILTER_TYPE_OWNER:
                FilterPreferences.getInstance().setOwnerName("");
                FilterPreferences.getInstance().setOwnerId(0);

            break;

            case FILTER_TYPE_REQUESTER:
                FilterPreferences.getInstance().setRequesterName("");
                FilterPreferences.getInstance().setRequesterId(0);
        }
    }

    /**
     * True only when the stored name for that type is non-empty and equals name ignoring case:
     * stored "Ann" matches "ANN". A null or empty stored name, or an unknown type, gives false.
     * name must be non-null whenever a filter is set, since compareToIgnoreCase throws on null.
     */
    public boolean matchesFilter(String name, int type) {
        boolean result = false;
        String filter = "";
        switch (type){
            case FILTER_TYPE_REQUESTER:
                filter = FilterPreferences.getInstance().getRequesterName();

                if(filter != null && !filter.isEmpty()){
                    result =  filter.compareToIgnoreCase(name) == 0;
                }
                break;
            case FILTER_TYPE_OWNER:
                filter = FilterPreferences.getInstance().getOwnerName();
                if(filter != null && !filter.isEmpty()){
                    result = filter.compareToIgnoreCase(name) == 0;
                }
                break;
            case FILTER_TYPE_HOTLINE:
                filter = FilterPreferences.getInstance().getHotlineName();
                if(filter !=null && !filter.isEmpty()){
                    result = filter.compareToIgnoreCase(name) == 0;
                }
                break;
        }

        return result;
    }
}
