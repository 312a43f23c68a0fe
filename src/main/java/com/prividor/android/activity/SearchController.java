/*
 * Wraps a search menu item's SearchView and forwards its events to a SearchListener. Text changes
 * are debounced by 200 ms on a Handler, submits are forwarded at once, and expand and collapse
 * update the expanded flag; query events reach the listener only while expanded. On creation the
 * view's plate is restyled and a query saved in SearchQueryPrefs reopens the search with that
 * text.
 */
package com.prividor.android.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.prividor.android.R;
import com.prividor.android.conversation.SearchQueryPrefs;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.core.util.StringUtils;

public class SearchController {

    /**
     * Created with the constructing thread's Looper; debounced runnables run there.
     */
    private Handler handler = new Handler();

    /**
     * Most recently posted debounced runnable, replaced on every text change.
     */
    private Runnable pendingSearch;

    public interface SearchListener {

        void onQueryChanged(String query);

        void onQuerySubmitted(String query);

        void onCollapsed();

        void onExpanded();
    }

    private final MenuItem menuItem;
    private final SearchView searchView;

    private final SearchListener listener;

    /**
     * True from onExpand until onCollapse; query events are passed on only while it is set.
     */
    private boolean expanded;


    public SearchController(final Activity activity, MenuItem menuItem, SearchListener listener) {
        this.listener = listener;
        this.menuItem = menuItem;
        // Both callbacks return true so the menu item actually expands or collapses.
        androidx.core.view.MenuItemCompat.setOnActionExpandListener(menuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onCollapse();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                onExpand();
                AnalyticsEvents.trackViewedSearch();
                return true;
            }
        });

        final SearchManager searchManager = (SearchManager) activity.getSystemService(
                Context.SEARCH_SERVICE);

        searchView = (SearchView) this.menuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String newText) {
                // While the app is in the background, text changes are forwarded at once without
                // the delay.
                if (AccountManager.getInstance().isAppBackground()) {
                    notifyQueryChanged(newText);
                    return false;
                }

                // Debounce text changes by 200 ms
                if (pendingSearch != null) {
                    // Cancelling the earlier runnable means only text left unchanged for 200 ms is
                    // delivered: typing "abc" quickly delivers "abc" alone.
                    handler.removeCallbacks(pendingSearch);
                }

                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        notifyQueryChanged(newText);
                    }
                };

                handler.postDelayed(pendingSearch, 200);

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                notifySubmit(query);
                return false;
            }
        });

        setupSearchView();
    }

    private void setupSearchView() {
        // In the background no styling or query restore happens.
        if (AccountManager.isAppBackground()) {
            return;
        }

        // set a pretty background
        final View plateView = searchView.findViewById(R.id.search_plate);

        if (plateView != null) {
            plateView.setBackgroundResource(R.drawable.search_oval_background);

            final ViewGroup.LayoutParams lp = plateView.getLayoutParams();
            final float scale = AccountManager.getInstance()
                    .getContext()
                    .getResources()
                    .getDisplayMetrics().density;
            // The plate height is 36 dp in pixels: with density 2.0 it becomes 72 px.
            lp.height = (int) (36 * scale);

            plateView.setLayoutParams(lp);
        }

        final String clearedQuery = SearchQueryPrefs.getSearchQuery();
        if (clearedQuery != null && !clearedQuery.isEmpty()) {
            // A non-empty saved query expands the item, puts the text back without submitting and
            // drops focus; otherwise the item is collapsed.
            androidx.core.view.MenuItemCompat.expandActionView(menuItem);

            setQuery(clearedQuery);
            searchView.clearFocus();
        } else {
            androidx.core.view.MenuItemCompat.collapseActionView(menuItem);
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public boolean hasQuery() {
        CharSequence query = searchView.getQuery();
        return !StringUtils.isEmpty(query.toString());
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected void onCollapse() {
        // The query is cleared on every collapse, but the listener hears onCollapsed only if the
        // search was expanded, so repeated collapses notify once.
        setQuery(null);
        if (listener != null && expanded) {
            listener.onCollapsed();
        }
        expanded = false;
    }

    protected void onExpand() {
        expanded = true;
        if (listener != null) {
            listener.onExpanded();
        }
    }

    public void collapse() {
        androidx.core.view.MenuItemCompat.collapseActionView(menuItem);
    }

    protected void notifySubmit(String query) {
        if (listener != null && expanded) {
            listener.onQuerySubmitted(query);
        }
    }

    public boolean isCurrentQuery(String query) {
        CharSequence current = searchView.getQuery();
        // Null counts as empty and case is ignored, so "Cat" matches a view showing "cat".
        return StringUtils.nullToEmpty(query)
                .equalsIgnoreCase(
                        current.toString()
                );
    }

    protected void notifyQueryChanged(String query) {
        if (listener != null && expanded) {
            // Debounced text changes are delivered through the listener's onQuerySubmitted.
            listener.onQuerySubmitted(query);
        }
    }

    public void setQuery(String query) {
        // false sets the text without submitting it.
        searchView.setQuery(query, false);
    }

    public void clearQuery() {
        // Does nothing while a saved query exists; otherwise empties the text and collapses the
        // item if it is expanded.
        if (!SearchQueryPrefs.getSearchQuery().isEmpty()) {
            return;
        }

        setQuery(null);
        if (androidx.core.view.MenuItemCompat.isActionViewExpanded(menuItem)) {
            collapse();
        }
    }
}
