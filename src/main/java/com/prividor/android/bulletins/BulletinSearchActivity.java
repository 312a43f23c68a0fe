/*
 * Searches bulletins as the user types and shows the matches in a list, switching between an
 * empty-state panel, a no-results panel and the results. Each text change stores the query and
 * calls loadBulletins, which drops any pending search, queries the repository on an IO thread and
 * delivers the list on the main thread to SearchResultsSubscriber. That subscriber picks the panel
 * and hands the list to displayBulletins. For admins launched with a positive group id, a header
 * switches filterMode between received and all bulletins; all mode searches the whole group and
 * uses an editable adapter whose item clicks open bulletin details.
 */
package com.prividor.android.bulletins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

import app.model2.BulletinInfo;
import app.rx.ApiSubscriber;
import app.util.PermissionUtils;
import app.util.SnackbarUtils;
import app.util.Toaster;
import com.jakewharton.rxbinding.view.RxView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BulletinSearchActivity extends androidx.appcompat.app.AppCompatActivity {

    private static String TAG = BulletinSearchActivity.class.getSimpleName();
    @BindView(R.id.searchToolBar)
    Toolbar _toolBar;
    @BindView(R.id.search_view)
    SearchView _searchView;
    @BindView(R.id.empty_search_broadcasts_view)
    RelativeLayout _emptySearchBroadcastView;
    @BindView(R.id.search_no_result_description)
    TextView _noResultsDescription;
    @BindView(R.id.search_no_results_found)
    RelativeLayout _noResultsView;
    @BindView(R.id.bulletinsListView)
    ListView bulletinListView;
    /**
     * Current search text; empty means the empty-state panel is shown and no request is made. It
     * is saved in onSaveInstanceState and restored in onCreate.
     */
    String query = "";
    ArrayAdapter<BulletinInfo> listAdapter;
    protected enum FilterMode {
        RECEIVED,
        ALL
    }
    /**
     * Decides both the repository call in loadBulletins and the adapter type in displayBulletins;
     * it starts as RECEIVED to match the received header being selected in setupHeaderViews.
     */
    private FilterMode filterMode = FilterMode.RECEIVED;
    private boolean adminMode;
    private long groupId;
    private String sourceName;
    /**
     * Click streams of the two header tabs, created lazily in setupHeaderViews.
     */
    CompositeSubscription headerSubscriptions;
    /**
     * Click stream of the current EditableBulletinAdapter, only set while in ALL mode.
     */
    Subscription allBulletinsSubscription;
    com.prividor.android.bulletins.BulletinRepository repository;
    /**
     * Holds the search in flight; it is cleared before each new search so results for an older
     * query cannot overwrite newer ones.
     */
    private CompositeSubscription searchSubscriptions;
    View receivedHeaderView;
    View sentHeaderView;

    private void addAdminHeader() {
        // The header, and with it the only way to leave RECEIVED mode, exists only for admins who
        // have a group id above zero.
        if (adminMode && groupId > 0) { // admin
            View headerView = getLayoutInflater().inflate(R.layout.list_item_bulletins_search_header_admin, bulletinListView, false);
            setupHeaderViews(headerView);
            bulletinListView.addHeaderView(headerView);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(_toolBar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private SpannableStringBuilder buildNoResultsMessage() {
        StringBuilder descriptionText = new StringBuilder(getString(R.string.search_message_no_results_query_description) + " ");

        // The bold span starts right after the resource text and its space; e.g. with a
        // 15-character prefix and query "flu", the span covers 15 to 18 and the final period stays
        // plain.
        int boldedStartIndex = descriptionText.toString().length();
        descriptionText.append(query).append('.');

        SpannableStringBuilder message = new SpannableStringBuilder(descriptionText.toString());
        message.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldedStartIndex, boldedStartIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return message;
    }

    private void hideEmptySearchView() {
        if (_emptySearchBroadcastView == null) return;
        _emptySearchBroadcastView.setVisibility(View.GONE);
    }

    private void hideNoResultsView() {
        if (_noResultsView == null) return;
        _noResultsView.setVisibility(View.GONE);
    }

    private void showEmptySearchView() {
        if (_emptySearchBroadcastView == null) return;
        _emptySearchBroadcastView.setVisibility(View.VISIBLE);
    }

    private void showNoResultsView() {
        if (_noResultsView != null && _noResultsDescription != null) {
            _noResultsDescription.setText(buildNoResultsMessage());
            _noResultsView.setVisibility(View.VISIBLE);
        }
    }

    private void showExpireFailure() {
        SnackbarUtils.createShortSnackbar(this, getString(R.string.bulletin_expire_failure)).show();
    }

    private void cancelAllBulletinsSubscription() {
        if (allBulletinsSubscription != null && !allBulletinsSubscription.isUnsubscribed()) {
            allBulletinsSubscription.unsubscribe();
        }
        // Nulling after unsubscribing makes the call harmless to repeat.
        allBulletinsSubscription = null;
    }


    void loadBulletins() {

        // Drop any earlier search first, so only the latest query's results reach
        // SearchResultsSubscriber.
        searchSubscriptions.clear();
        // Offline, the screen falls back to the empty state with an empty list and a toast instead
        // of making a request.
        if(!PermissionUtils.isNetworkAvailable(this)) {
            showEmptySearchView();
            hideNoResultsView();
            displayBulletins(new ArrayList<>());
            Toaster.showShortToastRes(this, R.string.network_unavailable_toast);
            return;
        }
        // ALL mode searches the whole group by groupId; RECEIVED mode searches by the query alone.
        if (filterMode == FilterMode.ALL) {
            searchSubscriptions.add(repository.searchOrganizationBulletins(groupId, query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SearchResultsSubscriber()));
        } else {
            searchSubscriptions.add(repository.searchBulletins(query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SearchResultsSubscriber()));
        }
    }

    public void setupSearchView() {
        View plate = _searchView.findViewById(R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundResource(R.drawable.search_oval_background);
        }

        if (_searchView != null) {
            _searchView.setIconified(false);
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing the text restores the empty state without a request. query is
                    // reset to empty as well.
                    if (newText == null || newText.isEmpty()) {
                        query = "";
                        searchSubscriptions.clear();
                        showEmptySearchView();
                        hideNoResultsView();
                        displayBulletins(new ArrayList<>());
                    } else {
                        query = newText;
                        loadBulletins();
                    }
                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting adds nothing, since every text change has already started a
                    // search.
                    return false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Receive params, get members from extras, or from instance...
        Intent intent = getIntent();
        if (intent != null) {
            adminMode = intent.getBooleanExtra(BulletinFeedFragment.USER_CAN_SEND_BULLETINS_EXTRA, false);
            groupId = intent.getLongExtra(BulletinFeedFragment.ORGANIZATION_ID_EXTRA, 0L);
            sourceName = intent.getStringExtra(BulletinFeedFragment.ORGANIZATION_NAME_EXTRA);
        }
        // Restores the query saved by onSaveInstanceState; no search is run for it here, and the
        // empty-state panel is shown below.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("QUERY_STRING");
        }

        setContentView(R.layout.activity_search_broadcasts);
        // Fills the @BindView fields through BulletinSearchActivity_ViewBinding; every setup step
        // after this relies on those views.
        ButterKnife.bind(this);

        setupToolbar();
        setupSearchView();
        addAdminHeader();

        _emptySearchBroadcastView.setVisibility(View.VISIBLE);

        repository = new BulletinRepository();
        searchSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("QUERY_STRING", query);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing on stop unsubscribes the pending search, so no result is delivered while the
        // screen is not visible.
        if (searchSubscriptions != null && searchSubscriptions.hasSubscriptions()) {
            searchSubscriptions.clear();
        }
    }

    public static Intent createIntent(Context context, boolean adminMode, Long groupId, String organizationName) {
        Intent intent = new Intent(context, BulletinSearchActivity.class);
        intent.putExtra(BulletinFeedFragment.USER_CAN_SEND_BULLETINS_EXTRA, adminMode);
        // With a null groupId no extra is written, onCreate reads 0 and the admin header is not
        // added.
        if (groupId != null) {
            intent.putExtra(BulletinFeedFragment.ORGANIZATION_ID_EXTRA, groupId);
        }
        intent.putExtra(BulletinFeedFragment.ORGANIZATION_NAME_EXTRA, organizationName);
        return intent;
    }

    /**
     * Any reply hides the empty-state panel; a null or empty list shows the no-results message
     * built from the current query. The list goes to displayBulletins either way so stale rows are
     * replaced.
     */
    private class SearchResultsSubscriber extends ApiSubscriber<List<BulletinInfo>> {
        @Override
        public void onNext(List<BulletinInfo> searchResults) {
            hideEmptySearchView();
            if (searchResults == null || searchResults.size() == 0) {
                Log.d(TAG, "no results found ");
                showNoResultsView();
                displayBulletins(searchResults);
            } else {
                hideNoResultsView();
                displayBulletins(searchResults);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Log.d(TAG, String.valueOf(e.getMessage()));
            // Failures are logged and reported with a short snackbar; the panels stay as they
            // were.
            showExpireFailure();
        }
    }

    /**
     * A fresh adapter is built for each result list rather than updating the old one; its type
     * follows filterMode.
     */
    public void displayBulletins(List<BulletinInfo> bulletins) {

        if (filterMode == FilterMode.RECEIVED) {
            listAdapter = new com.prividor.android.bulletins.BulletinListAdapter(this, bulletins);
            bulletinListView.setAdapter(listAdapter);
            // Received items are not opened from here, so any click stream left from an earlier
            // ALL list is cancelled.
            cancelAllBulletinsSubscription();
        } else {
            listAdapter = new com.prividor.android.bulletins.EditableBulletinAdapter(this, bulletins);
            bulletinListView.setAdapter(listAdapter);
            subscribeToAllClicks((com.prividor.android.bulletins.EditableBulletinAdapter)listAdapter);
        }

    }

    private void setupHeaderViews(View headerView) {
        receivedHeaderView = headerView.findViewById(R.id.bulletin_feed_header_received);
        sentHeaderView = headerView.findViewById(R.id.bulletin_feed_header_sent);

        receivedHeaderView.setSelected(true);
        if (headerSubscriptions == null) {
            headerSubscriptions = new CompositeSubscription();
        }
        headerSubscriptions.add(RxView.clicks(receivedHeaderView).subscribe(new ReceivedHeaderClickSubscriber()));
        headerSubscriptions.add(RxView.clicks(sentHeaderView).subscribe(new AllHeaderClickSubscriber()));
    }

    /**
     * Handles clicks in the "Received" mode portion of the header.
     */
    final class ReceivedHeaderClickSubscriber extends ApiSubscriber<Void> {
        @Override
        public void onNext(Void aVoid) {
            // Ignoring a click on the active tab matters because both selection flags are flipped
            // below; flipping keeps them opposite only when the mode really changes.
            if (filterMode == FilterMode.RECEIVED) return;

            receivedHeaderView.setSelected(!receivedHeaderView.isSelected());
            sentHeaderView.setSelected(!sentHeaderView.isSelected());
            filterMode = FilterMode.RECEIVED;

            // Re-runs the current query under the new mode, even when the query is empty.
            loadBulletins();
        }
    }

    /**
     * Handles clicks in the "All" mode portion of the header.
     */
    final class AllHeaderClickSubscriber extends ApiSubscriber<Void> {
        @Override
        public void onNext(Void aVoid) {
            // Same guard as the received handler, for the same reason.
            if (filterMode == FilterMode.ALL) return;

            receivedHeaderView.setSelected(!receivedHeaderView.isSelected());
            sentHeaderView.setSelected(!sentHeaderView.isSelected());
            filterMode = FilterMode.ALL;

            loadBulletins();
        }
    }

    private void subscribeToAllClicks(com.prividor.android.bulletins.EditableBulletinAdapter listAdapter) {

        if (filterMode != FilterMode.ALL) return;
        // Cancelling the previous adapter's stream keeps clicks on a replaced list from opening
        // details.
        cancelAllBulletinsSubscription();
        allBulletinsSubscription = listAdapter.bulletinClicks()
                .subscribe(new BulletinSelectSubscriber());
    }

    final class BulletinSelectSubscriber extends ApiSubscriber<BulletinInfo> {
        @Override
        public void onNext(BulletinInfo bulletin) {
            openBulletinDetails(bulletin);
        }
    }


    private void openBulletinDetails(BulletinInfo bulletinInfo) {
        // Started for a result with request code 111, passing the group id and source name read
        // from the launching intent.
        startActivityForResult(BulletinDetailsActivity.createIntent(this, bulletinInfo, groupId, sourceName), 111);
    }
}
