/*
 * A filter screen with three contact search fields (requester, owner, hotline) and four status
 * toggles of which at most one stays checked. Each field has an index, 0 requester, 1 owner and 2
 * hotline, and QueryTextListener, search, showResults, clearResults, removeFilter and
 * onItemSelected all branch on it. Typed text goes to search: indices 0 and 1 run a local contact
 * query through the account dispatcher's debounced tasks, and index 2 runs a network search via
 * TalkerSearchService on an Rx subscription. Results fill that field's adapter in
 * SearchFilterManager and reveal its list. Picking a row stores the choice, writes the name into
 * the field, hides the list and updates the title with the active filter count.
 */
package com.prividor.android.inbox.filter;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

import app.core.AccountManager;
import app.cache.query.QueryResult;
import app.database.tables.ContactTable.ContactCursor;
import app.model2.Contact;
import app.rx.ApiSubscriber;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ListViewUtils;
import app.util.PermissionUtils;
import app.util.Toaster;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SearchFilterActivity
        extends ToolbarActivity
        implements TalkerListAdapter.SelectionListener {
    private static final String TAG = SearchFilterActivity.class.getSimpleName();
    @BindView(R.id.requester_search_view) SearchView _requesterSearchView;
    @BindView(R.id.owner_search_view) SearchView _ownerSearchView;
    @BindView(R.id.hotline_search_view) SearchView _hotlineSearchView;
    @BindView(R.id.requesterListView) ListView _requesterListView;
    @BindView(R.id.ownerListView) ListView _ownerListView;
    @BindView(R.id.hotlineListView) ListView _hotlineListView;
    @BindView(R.id.button_open) ToggleButton _statusButtonOpen;
    @BindView(R.id.button_claimed) ToggleButton _statusButtonClaimed;
    @BindView(R.id.button_active) ToggleButton _statusButtonActive;
    @BindView(R.id.button_closed) ToggleButton _statusButtonClosed;
    private QueryTextListener requesterQueryListener;
    private QueryTextListener ownerQueryListener;
    private QueryTextListener hotlineQueryListener;
    /**
     * Created in onCreate before the search views are set up, since setup reads its three
     * adapters.
     */
    private SearchFilterManager filters;
    /**
     * Created lazily by getSubscriptions and cleared in onStop.
     */
    private CompositeSubscription subscriptions;

    /**
     * Requester search for index 0: process queries the account's contacts with the typed text,
     * and deliver reads every cursor row into a list, closes the cursor, then shows the rows or
     * hides the list when none came back.
     */
    private DebouncedTask<String, QueryResult> requesterResultsCallback =
            new DebouncedTask<String, QueryResult>() {
                @Override
                public QueryResult process(String query) {
                    return AccountManager.getInstance().requireAccountData().query(query, false);
                }

                @Override
                public void deliver(QueryResult result, String query) {
                    ContactCursor cursor = result.getCursor();
                    List<Contact> list = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        list.add(cursor.readRow());
                    }
                    cursor.close();
                    if (list.isEmpty()) {
                        clearResults(0);
                    } else {
                        showResults(list, 0);
                    }
                }
            };
    /**
     * Owner search for index 1; it works like the requester task but fills and hides the owner
     * list.
     */
    private DebouncedTask<String, QueryResult> ownerResultsCallback =
            new DebouncedTask<String, QueryResult>() {
                @Override
                public QueryResult process(String query) {
                    return AccountManager.getInstance().requireAccountData().query(query, false);
                }

                @Override
                public void deliver(QueryResult result, String query) {
                    ContactCursor cursor = result.getCursor();
                    List<Contact> list = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        list.add(cursor.readRow());
                    }
                    cursor.close();
                    if (list.isEmpty()) {
                        clearResults(1);
                    } else {
                        showResults(list, 1);
                    }
                }
            };

    public SearchFilterActivity() {
        new DebouncedTask<String, QueryResult>() {
            @Override
            public QueryResult process(String query) {
                return AccountManager.getInstance().requireAccountData().query(query, false);
            }

            @Override
            public void deliver(QueryResult result, String query) {
                ContactCursor cursor = result.getCursor();
                List<Contact> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    list.add(cursor.readRow());
                }
                cursor.close();
                if (list.isEmpty()) {
                    clearResults(2);
                } else {
                    showResults(list, 2);
                }
            }
        };
    }

    /**
     * Lazily creates the composite, so search and onStop share one instance even if onStop runs
     * before any search.
     */
    private CompositeSubscription getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        return subscriptions;
    }

    /**
     * Empties all three fields without submitting them, clears the stored preferences and unchecks
     * every status. The plain title is set last, replacing any count title shown before.
     */
    private void clearFilters() {
        _requesterSearchView.setQuery("", false);
        _ownerSearchView.setQuery("", false);
        _hotlineSearchView.setQuery("", false);
        FilterPreferences.getInstance().clear();
        uncheckAllStatuses();
        setTitle(R.string.search_filter_title);
    }

    private void uncheckAllStatuses() {
        _statusButtonOpen.setChecked(false);
        _statusButtonClaimed.setChecked(false);
        _statusButtonActive.setChecked(false);
        _statusButtonClosed.setChecked(false);
    }

    /**
     * Restores the status from the value stored under getHotlineNumber, ignoring case. For
     * example, "Claimed" checks the claimed toggle, while null, empty or unknown text leaves all
     * four unchecked.
     */
    private void restoreStatusButtons() {
        String status = FilterPreferences.getInstance().getHotlineNumber();
        if (status != null && !status.isEmpty()) {
            if (status.compareToIgnoreCase("pending") == 0) {
                _statusButtonOpen.setChecked(true);
            } else if (status.compareToIgnoreCase("claimed") == 0) {
                _statusButtonClaimed.setChecked(true);
            } else if (status.compareToIgnoreCase("active") == 0) {
                _statusButtonActive.setChecked(true);
            } else if (status.compareToIgnoreCase("closed") == 0) {
                _statusButtonClosed.setChecked(true);
            }
        }
    }

    /**
     * Attaches the hotline adapter and listener, then fills the field from the stored hotline. On
     * any focus change, gained or lost, the field text is reset to the stored hotline name and the
     * result list is hidden.
     */
    private void setupHotlineSearch() {
        _hotlineListView.setAdapter(filters.getHotlineAdapter());
        hotlineQueryListener = new QueryTextListener(2);
        _hotlineSearchView.setIconified(false);
        _hotlineSearchView.setOnQueryTextListener(hotlineQueryListener);
        _hotlineSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                _hotlineSearchView
                        .setQuery(FilterPreferences.getInstance().getHotlineName(), false);

                _hotlineListView.setVisibility(View.GONE);
            }
        });
        // An id of 0 means no hotline is stored, so the field stays empty.
        if (FilterPreferences.getInstance().getHotlineId() != 0) {
            Contact contact = AccountManager.getInstance().requireAccountData()
                    .getContactByTalkerId(FilterPreferences.getInstance().getHotlineId());
            _hotlineSearchView.setQuery(contact.getDisplayName(), false);
        }
        _hotlineSearchView.clearFocus();
    }

    /**
     * Owner counterpart of setupHotlineSearch, with index 1 and the stored owner, but without the
     * final clearFocus.
     */
    private void setupOwnerSearch() {
        _ownerListView.setAdapter(filters.getOwnerAdapter());
        ownerQueryListener = new QueryTextListener(1);
        _ownerSearchView.setIconified(false);
        _ownerSearchView.setOnQueryTextListener(ownerQueryListener);
        _ownerSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                _ownerSearchView
                        .setQuery(FilterPreferences.getInstance().getOwnerName(), false);
                _ownerListView.setVisibility(View.GONE);
            }
        });
        if (FilterPreferences.getInstance().getOwnerId() != 0) {
            Contact contact = AccountManager.getInstance().requireAccountData()
                    .getContactByTalkerId(FilterPreferences.getInstance().getOwnerId());
            _ownerSearchView.setQuery(contact.getDisplayName(), false);
        }
    }

    /**
     * Requester counterpart of setupHotlineSearch, with index 0 and the stored requester, also
     * without the final clearFocus.
     */
    private void setupRequesterSearch() {
        _requesterListView.setAdapter(filters.getRequesterAdapter());
        requesterQueryListener = new QueryTextListener(0);
        _requesterSearchView.setIconified(false);
        _requesterSearchView.setOnQueryTextListener(requesterQueryListener);
        _requesterSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                _requesterSearchView.setQuery(FilterPreferences.getInstance()
                        .getRequesterName(), false);
                _requesterListView.setVisibility(View.GONE);
            }
        });
        if (FilterPreferences.getInstance().getRequesterId() != 0) {
            Contact contact = AccountManager.getInstance().requireAccountData()
                    .getContactByTalkerId(FilterPreferences.getInstance().getRequesterId());
            _requesterSearchView.setQuery(contact.getDisplayName(), false);
        }
    }

    /**
     * Fields are restored first, then the status toggles, and only then is the title built from
     * the active filter count.
     */
    private void setupSearchViews() {
        setupRequesterSearch();
        setupOwnerSearch();
        setupHotlineSearch();
        restoreStatusButtons();
        updateTitle();
    }

    private void updateTitle() {
        setTitle(getString(R.string.search_filter_selected_title, filters.getActiveFilterCount()));
    }

    /**
     * Clears the filter for the given index and refreshes the count title; only indices 0 to 2
     * also hide a list.
     */
    private void removeFilter(int tab) {
        filters.clearFilter(tab);
        updateTitle();
        switch (tab) {
            case 0:
                _requesterListView.setVisibility(View.GONE);
                break;
            case 1:
                _ownerListView.setVisibility(View.GONE);
                break;
            case 2:
                _hotlineListView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Replaces the adapter contents for the index with an empty list and hides its list; other
     * indices only log.
     */
    private void clearResults(int index) {
        Log.d(TAG, "Request results returned empty");
        if (index == 0) {
            filters.updateRequesters(new ArrayList<Contact>());
            _requesterListView.setVisibility(View.GONE);
        } else if (index == 1) {
            filters.updateOwners(new ArrayList<Contact>());
            _ownerListView.setVisibility(View.GONE);
        } else if (index == 2) {
            filters.updateHotlines(new ArrayList<Contact>());
            _hotlineListView.setVisibility(View.GONE);
        }
    }

    /**
     * setChecked(isChecked()) keeps whatever state the toggle has just switched to, and the other
     * three are unchecked. For example, tapping Active while Open is checked leaves only Active on
     * and stores "active"; tapping Active again turns it off and stores an empty string.
     */
    @OnClick(R.id.button_active)
    public void onClickActive() {
        _statusButtonActive.setChecked(_statusButtonActive.isChecked());
        _statusButtonClaimed.setChecked(false);
        _statusButtonOpen.setChecked(false);
        _statusButtonClosed.setChecked(false);
        filters.setHotlineNumber(_statusButtonActive.isChecked() ? "active" : "");
        updateTitle();
    }

    /**
     * Same exclusive toggle pattern as onClickActive, storing "claimed".
     */
    @OnClick(R.id.button_claimed)
    public void onClickClaimed() {
        _statusButtonClaimed.setChecked(_statusButtonClaimed.isChecked());
        _statusButtonOpen.setChecked(false);
        _statusButtonActive.setChecked(false);
        _statusButtonClosed.setChecked(false);
        filters.setHotlineNumber(_statusButtonClaimed.isChecked() ? "claimed" : "");
        updateTitle();
    }

    /**
     * Same exclusive toggle pattern as onClickActive, storing "closed".
     */
    @OnClick(R.id.button_closed)
    public void onClickClosed() {
        _statusButtonClosed.setChecked(_statusButtonClosed.isChecked());
        _statusButtonClaimed.setChecked(false);
        _statusButtonActive.setChecked(false);
        _statusButtonOpen.setChecked(false);
        filters.setHotlineNumber(_statusButtonClosed.isChecked() ? "closed" : "");
        updateTitle();
    }

    /**
     * Stores "pending" for the Open toggle, which is the value restoreStatusButtons maps back to
     * this button.
     */
    @OnClick(R.id.button_open)
    public void onClickOpen() {
        _statusButtonOpen.setChecked(_statusButtonOpen.isChecked());
        _statusButtonClaimed.setChecked(false);
        _statusButtonActive.setChecked(false);
        _statusButtonClosed.setChecked(false);
        filters.setHotlineNumber(_statusButtonOpen.isChecked() ? "pending" : "");
        updateTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_filter);
        setTitle(R.string.search_filter_title);
        // Views must be bound before the SearchFilterManager and setupSearchViews use them.
        ButterKnife.bind(this);
        filters = new SearchFilterManager(this, this);
        new TalkerSearchService();
        setupSearchViews();
        setToolbarTitle(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The clear item uses a Button as its action view, so the item title is copied onto the
        // button and the click is handled on that view itself.
        getMenuInflater().inflate(R.menu.filter_clear_menu, menu);
        ((Button) menu.findItem(R.id.action_clear).getActionView()).setText(menu.findItem(R.id.action_clear).getTitle());
        menu.findItem(R.id.action_clear).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @OnClick(R.id.done_button)
    public void onDoneButtonClicked() {
        onBackPressed();
    }

    /**
     * Unsubscribes any network search still running, so no results reach the list after the screen
     * stops; the composite can still be used afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (getSubscriptions().hasSubscriptions()) {
            getSubscriptions().clear();
        }
    }

    /**
     * Delivers network search results to the list for its index; a null or empty list hides that
     * list.
     */
    private class ResultsSubscriber extends ApiSubscriber<List<Contact>> {
        int tabIndex;

        ResultsSubscriber(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onNext(List<Contact> contacts) {
            if (contacts == null || contacts.isEmpty()) {
                clearResults(tabIndex);
            } else {
                showResults(contacts, tabIndex);
            }
        }

        @Override
        public void onError(Throwable e) {
            // String.valueOf turns a missing message into the text "null" rather than passing null
            // to the log.
            super.onError(e);
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Indices 0 and 1 hand the text to the dispatcher with their debounced task. Index 2 first
     * checks the network and shows a toast and stops when none is available; otherwise it runs the
     * search on the io scheduler and delivers on the main thread, where showResults updates views.
     * Any other index does nothing.
     */
    private void search(final String name, final int trayIndex) {
        switch (trayIndex) {
            case 0:
                AccountManager.getInstance().getDispatcher()
                        .execute(requesterResultsCallback, name);
                break;
            case 1:
                AccountManager.getInstance().getDispatcher()
                        .execute(ownerResultsCallback, name);
                break;
            case 2:
                if (!PermissionUtils.isNetworkAvailable(this)) {
                    Toaster.showShortToastRes(this, R.string.network_unavailable_toast);
                    return;
                }
                // In this branch trayIndex is always 2, so the boolean passed to search is true.
                getSubscriptions().add(new TalkerSearchService().search(name, trayIndex == 2)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResultsSubscriber(trayIndex)));
                break;
        }
    }

    /**
     * Links one search field to its index, so a text change or submit affects only that field's
     * filter and list.
     */
    private class QueryTextListener implements SearchView.OnQueryTextListener {
        int index;

        public QueryTextListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Clearing the field removes its filter and hides its list instead of searching.
            if (newText.isEmpty()) {
                removeFilter(index);
                return true;
            }
            // No search is issued when filters.matchesFilter accepts the text for this index.
            if (filters.matchesFilter(newText, index)) {
                return true;
            }
            search(newText, index);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty submission is consumed without searching; any other text is searched the
            // same way as a text change.
            if (query.isEmpty()) {
                return true;
            } else {
                search(query, index);
            }
            return true;
        }
    }

    /**
     * Each adapter gets a copy of the list. The list height is resized only after the update, so
     * it counts the new rows.
     */
    private void showResults(List<Contact> values, int tabIndex) {
        Log.d(TAG, "Request results returned " + values.size() + " results");
        if (tabIndex == 0) {
            _requesterListView.setVisibility(View.VISIBLE);
            filters.updateRequesters(new ArrayList<>(values));
            ListViewUtils.setListViewHeightBasedOnChildren(_requesterListView);
        } else if (tabIndex == 1) {
            _ownerListView.setVisibility(View.VISIBLE);
            filters.updateOwners(new ArrayList<>(values));
            ListViewUtils.setListViewHeightBasedOnChildren(_ownerListView);
        } else if (tabIndex == 2) {
            _hotlineListView.setVisibility(View.VISIBLE);
            filters.updateHotlines(new ArrayList<>(values));
            ListViewUtils.setListViewHeightBasedOnChildren(_hotlineListView);
        }
    }

    /**
     * The choice is stored first; then the field text, focus and list visibility are updated and
     * the count title is refreshed. Requester and owner store the name and creation time, while
     * hotline stores the whole contact.
     */
    @Override
    public void onItemSelected(Contact result, int trayIndex) {
        Log.d(TAG, "Filter selected " + result.getDisplayName());
        if (trayIndex == 0) {
            filters.selectRequester(result.getDisplayName(), result.getCreatedAt());
            _requesterSearchView.setQuery(result.getDisplayName(), false);
            _requesterSearchView.clearFocus();
            _requesterListView.setVisibility(View.GONE);
        } else if (trayIndex == 1) {
            filters.selectOwner(result.getDisplayName(), result.getCreatedAt());
            _ownerSearchView.setQuery(result.getDisplayName(), false);
            _ownerSearchView.clearFocus();
            _ownerListView.setVisibility(View.GONE);
        } else if (trayIndex == 2) {
            filters.selectHotline(result);
            _hotlineSearchView.setQuery(result.getDisplayName(), false);
            _hotlineSearchView.clearFocus();
            _hotlineListView.setVisibility(View.GONE);
        }
        updateTitle();
    }

    @Override
    public void onListTouched() {

    }
}
