/*
 * Lists hotlines in a RecyclerView and lets the user search them from a toolbar search item, then
 * opens the compose screen addressed to the tapped hotline. One RecyclerView is shared by two
 * adapters: hotlineAdapter holds the full list fetched once in onCreate, and searchAdapter holds
 * results for the typed query. The query callbacks swap between them. Both fetches run as ApiTasks
 * on the account dispatcher. Search results are applied only if their query is still current.
 * onDestroy empties both adapters and cancels both tasks before unbinding the views.
 */
package com.prividor.android.compose;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.SearchController;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.calling.ContactSelectionListener;
import com.prividor.android.exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.model2.Contact;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;
import app.core.util.StringUtils;
import app.util.ActivityTransitions;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.KeyboardUtils;

public class HotlineActivity extends ToolbarActivity implements SearchController.SearchListener, ContactSelectionListener {
    @BindView(R.id.hotline_recycler_view) RecyclerView _recyclerView;
    @BindView(R.id.search_no_results_found) View _noResultsView;
    @BindView(R.id.hotline_no_hotlines_view) View _noHotlinesView;

    private Unbinder unbinder;
    private MenuItem searchMenuItem;
    private SearchController searchHelper;
    private HotlineAdapter hotlineAdapter;
    private HotlineAdapter searchAdapter;

    /**
     * Fetches the full hotline list. The query argument is ignored, and onCreate passes null.
     */
    private DebouncedTask<String, TalkersEnvelope> hotlinesCache = new ApiTask<String, TalkersEnvelope>() {
        @Override
        protected TalkersEnvelope compute(String query) throws ApiException {
            return AccountManager.getInstance().getApiClient().fetchHotlines();
        }

        @Override
        protected void deliverWithError(TalkersEnvelope response, String query, ApiException e) {
            // A null response leaves the list unchanged. The ApiException argument is not read.
            if (response == null) {
                return;
            }
            final List<Contact> items = new ArrayList<>();

            for (Talker talker : response.getTalkers()) {
                items.add(Contact.fromTalker(talker));
            }

            hotlineAdapter.setHotlines(items);

            // The no-hotlines view appears only when the list came back empty and no search is
            // open, so it never covers search results.
            if (hotlineAdapter.getItemCount() == 0 && !isSearchExpanded()) {
                _recyclerView.setVisibility(View.GONE);
                _noHotlinesView.setVisibility(View.VISIBLE);
            } else {
                _recyclerView.setVisibility(View.VISIBLE);
                _noHotlinesView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Sends the typed text to the server search and fills searchAdapter with the matches.
     */
    private DebouncedTask<String, TalkersEnvelope> searchCache = new ApiTask<String, TalkersEnvelope>() {
        @Override
        protected TalkersEnvelope compute(String query) throws ApiException {
            return AccountManager.getInstance().getApiClient().searchHotlines(query);
        }

        @Override
        protected void deliverWithError(TalkersEnvelope response, String query, ApiException e) {
            // Responses for a query that is no longer in the search box, or that arrive after the
            // search item collapsed, are dropped. A slow reply therefore cannot overwrite newer
            // results.
            if (response != null && isCurrentSearch(query)) {
                final List<Contact> results = new ArrayList<>();
                for (Talker talker : response.getTalkers()) {
                    results.add(Contact.fromTalker(talker));
                }

                searchAdapter.setHotlines(results);
                searchAdapter.notifyDataSetChanged();

                showSearchResults();
            }
        }
    };

    /**
     * Puts the full list back only if another adapter is showing. The no-results view is hidden,
     * and an empty list is hidden as well.
     */
    private void updateRecyclerAdapter() {
        if (hotlineAdapter != _recyclerView.getAdapter()) {
            _recyclerView.setAdapter(hotlineAdapter);
            ensureToolbar();

            if (hotlineAdapter.getItemCount() == 0) {
                _recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only hides the no-results view. The null check covers calls after unbind has nulled the
     * field.
     */
    protected void ensureToolbar() {
        if (_noResultsView != null) {
            _noResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * Stays false until onCreateOptionsMenu has found the search menu item.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem != null && searchMenuItem.isActionViewExpanded();
    }

    protected void showNoResults() {
        if (_noResultsView != null) {
            _noResultsView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Attaches searchAdapter the first time results arrive. After that it only toggles the
     * no-results view by result count: shown when the count is 0, hidden otherwise.
     */
    protected void showSearchResults() {
        if (searchAdapter != _recyclerView.getAdapter()) {
            _recyclerView.setAdapter(searchAdapter);
            _recyclerView.setVisibility(View.VISIBLE);
        }

        if (searchAdapter.getItemCount() == 0) {
            showNoResults();
        } else {
            ensureToolbar();
        }
    }

    protected void searchHotlines(String query) {
        AccountManager.getInstance().getDispatcher().execute(searchCache, query);
    }

    /**
     * Needs all three: an expanded search item, a created SearchController, and a match with the
     * controller's current query.
     */
    public boolean isCurrentSearch(String query) {
        return isSearchExpanded() && searchHelper != null && searchHelper.isCurrentQuery(query);
    }

    @Override
    public void onCollapsed() {
        // A null query takes the empty branch of onQuerySubmitted, which restores the full hotline
        // list.
        onQuerySubmitted((String) null);
        KeyboardUtils.hideKeyboard(_recyclerView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hotline);

        unbinder = ButterKnife.bind(this);
        hotlineAdapter = new HotlineAdapter(this);
        searchAdapter = new HotlineAdapter(this);

        // 1 is DividerItemDecoration.VERTICAL, which matches the vertical LinearLayoutManager set
        // below.
        _recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _recyclerView.setAdapter(hotlineAdapter);
        // Any change in scroll state hides the soft keyboard.
        _recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                KeyboardUtils.hideKeyboard(_recyclerView);
            }
        });

        // The full list is requested once per activity creation. Search is triggered later through
        // the query callbacks.
        AccountManager.getInstance().getDispatcher().execute(hotlinesCache, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_universal_dialer, menu);

        searchMenuItem = menu.findItem(R.id.universal_dialer_search);
        // searchHelper exists only when the inflated menu has the search item. Without it,
        // isCurrentSearch returns false.
        if (searchMenuItem != null) {
            searchHelper = new SearchController(this, searchMenuItem, this);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        hotlineAdapter.setHotlines((List<Contact>) null);
        searchAdapter.setHotlines((List<Contact>) null);
        // The tasks are cancelled before unbind nulls the views that their delivery methods use.
        hotlinesCache.cancel();
        searchCache.cancel();

        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        setToolbarTitleRes(R.string.hotlines_title);
    }

    @Override
    public void onQueryChanged(String query) {
        // Empty text brings back the full list. Otherwise each text change starts a search, the
        // same as submitting.
        if (StringUtils.isEmpty(query)) {
            updateRecyclerAdapter();
        } else {
            searchHotlines(query);
        }
    }

    @Override
    public void onQuerySubmitted(String query) {
        if (StringUtils.isEmpty(query)) {
            updateRecyclerAdapter();
        } else {
            searchHotlines(query);
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        ComposeActivity.Builder composeBuilder = ComposeActivity.builder(this);
        // The hotline's address becomes the only recipient. This activity then finishes, so Back
        // does not return to the hotline list.
        composeBuilder.addRecipient(String.valueOf(contact.getAddress()));

        startActivity(composeBuilder.build());
        ActivityTransitions.enterFromRight(this);
        finish();
    }

    @Override
    public void onExpanded() {}
}
