/*
 * Base list fragment with a search menu item driven by SearchController, with itself as listener.
 * Each onPrepareOptionsMenu creates a new controller for the found item. Submitted queries go to
 * startSearch and changed ones to performSearch, while empty ones swap in the search adapter
 * through refreshResults; collapsing runs an empty submit and clears saved query and filters.
 * refreshList shows the default adapter and a no-results panel when countResults finds no real
 * rows, and keyboard visibility drives the scrim and collapsing an empty search.
 */
package com.prividor.android.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;

import com.prividor.android.R;
import com.prividor.android.conversation.SearchQueryPrefs;
import com.prividor.android.inbox.SearchResultsAdapter;
import com.prividor.android.inbox.filter.FilterPreferences;

import app.core.AccountManager;
import app.util.KeyboardUtils;
import app.core.util.StringUtils;

public abstract class SearchableListFragment extends ProgressListFragment
        implements SearchController.SearchListener {

    private SearchController searchController;
    private final int menuResId;
    private final int searchMenuItemId;
    private final int layoutResId;
    private View scrimView;
    private View noResultsView;
    private MenuItem searchMenuItem;

    private TextView noResultsDescription;
    /**
     * Last submitted query, used in the no-results message; a collapse sets it to null.
     */
    protected String searchQuery = "";

    private boolean hasFocus;

    public SearchableListFragment() {
        this(R.layout.fragment_searchable_list, R.menu.search_menu, R.id.search_menu_item);
    }

    /**
     * layoutResId is inflated in onCreateView, menuResId is inflated in the options menu, and
     * searchMenuItemId locates the search item in it.
     */
    public SearchableListFragment(int layoutResId, int menuResId, int searchMenuItemId) {
        this.layoutResId = layoutResId;
        this.menuResId = menuResId;
        this.searchMenuItemId = searchMenuItemId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View view = inflater.inflate(layoutResId, container, false);

        bindViews(view);

        return view;
    }

    protected void bindViews(View view) {
        bindScrim(view);
        bindNoResults(view);

        KeyboardUtils.addKeyboardVisibilityListener(view, new KeyboardUtils.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(View rootView, boolean isVisible, int rootViewVisibleHeight) {
                // Keyboard shown calls the onScrimShown hook; keyboard hidden may collapse an
                // empty search.
                hasFocus = isVisible;

                if (isVisible) {
                    onScrimShown();
                } else {
                    handleUnfocus();
                }
            }
        });

        KeyboardUtils.hideKeyboardOnScroll(view.findViewById(android.R.id.list));
    }

    protected void onScrimShown() {
    }

    protected void handleUnfocus() {
        // Only an expanded search with no text is collapsed, so a typed query survives the
        // keyboard closing.
        if (searchController != null && searchController.isExpanded()
                && !searchController.hasQuery()) {
            searchController.collapse();
        }
    }

    protected void showScrim() {
        // The scrim appears only while the search is expanded.
        if (scrimView == null || searchController == null || !searchController.isExpanded()) {
            return;
        }

        scrimView.setVisibility(View.VISIBLE);
    }

    protected void hideScrim() {
        if (scrimView == null) {
            return;
        }

        scrimView.setVisibility(View.GONE);
    }

    protected void showNoResults() {
        if (noResultsView == null) {
            return;
        }

        if (noResultsDescription != null) {
            // With a query the message names it in bold; otherwise the generic description is
            // used.
            if(!StringUtils.isEmpty(searchQuery)) {
                noResultsDescription.setText(buildNoResultsMessage());
            } else {
                noResultsDescription.setText(getString(R.string.search_message_no_results_description));
            }
        }

        noResultsView.setVisibility(View.VISIBLE);
    }

    protected void hideNoResults() {
        if (noResultsView == null) {
            return;
        }
        noResultsView.setVisibility(View.GONE);
        // Also marks the list content as shown.
        setContentShown(true, false);
    }

    @Override
    public final void onQuerySubmitted(final String query) {
        // Stored before the validity check, so an empty submit also clears the query used in the
        // no-results message.
        searchQuery = query;
        if (!isValidQuery(query)) {
            refreshResults();
            return;
        }

        startSearch(query);
    }

    @Override
    public final void onQueryChanged(final String query) {

        if (!isValidQuery(query)) {
            refreshResults();
            return;
        }

        performSearch(query);
    }

    @Override
    public void onExpanded() {
        showScrim();
    }

    @Override
    public void onCollapsed() {
        // Collapse is handled as an empty submit, which swaps in the search adapter, then hides
        // the keyboard and scrim and clears the saved query and filters.
        onQuerySubmitted(null);
        if(createDefaultAdapter() instanceof SearchResultsAdapter) {
            ((SearchResultsAdapter)createDefaultAdapter()).refreshFooterIfComposing();
        }
        KeyboardUtils.hideKeyboard(getView());
        hideScrim();
        SearchQueryPrefs.clearSearchQuery();
        FilterPreferences.getInstance().clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // clearQuery does nothing while a saved query exists, so a restored search stays open.
        isListContainerVisible();
    }

    public void isListContainerVisible() {
        if (searchController != null) {
            searchController.clearQuery();
        }
    }

    protected void bindScrim(View view) {
        scrimView = view.findViewById(R.id.search_scrim);
    }

    public int getMenuResId() {
        return menuResId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the menu already holds the search item, it is not inflated again.
        if (menu.findItem(searchMenuItemId) != null) {
            return;
        }

        // A menu id of 0 leaves the menu unchanged.
        final int menuId = getMenuResId();
        if (menuId != 0) {
            inflater.inflate(menuId, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem searchMenu = menu.findItem(searchMenuItemId);
        // Stops when the menu lacks the search item or getActivity() returns null.
        if (searchMenu == null || getActivity() == null) {
            return;
        }

        searchMenuItem = searchMenu;


        // Before replacement, the old controller is collapsed unless the app is in the background
        // or a saved query exists; the new controller restores that saved query itself.
        if (!AccountManager.isAppBackground() && searchController != null && SearchQueryPrefs.getSearchQuery().isEmpty()) {
            searchController.onCollapse();
        }

        searchController = new SearchController(getActivity(), searchMenu, this);
    }


    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }


    public boolean isSearchActive() {
        return getSearchMenuItem() != null && androidx.core.view.MenuItemCompat.isActionViewExpanded(getSearchMenuItem());
    }

    /**
     * A query is valid if it is not empty
     */
    protected boolean isValidQuery(String query) {
        return !StringUtils.isEmpty(query);
    }

    public SearchView getSearchView() {
        if (searchController != null) {
            return searchController.getSearchView();
        }

        return null;
    }

    public SearchController getSearchController() {
        return searchController;
    }

    /**
     * Above two rows the raw count is returned. With one or two rows, null items and header text
     * views whose text matches one of the three header strings are subtracted: a header plus a
     * null row gives 0.
     */
    protected int countResults(final ListAdapter adapter) {
        int count = adapter.getCount();

        if (count <= 0) {
            return 0;
        }

        if (count > 2) {
            return count;
        }

        // get count of actual items by not counting empty items and headers

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == null) {
                count--;
                continue;
            }

            // headers are AppCompatTextViews
            if (adapter.getItem(i) != null && adapter.getItem(i) instanceof AppCompatTextView) {
                final AppCompatTextView textView = (AppCompatTextView) adapter.getItem(i);
                CharSequence header = textView.getText();
                if (header.toString().compareToIgnoreCase(getString(R.string.search_people_groups_header)) == 0
                        || header.toString()
                        .compareToIgnoreCase(getString(R.string.search_messages_header)) == 0
                        || header.toString()
                        .compareToIgnoreCase(getString(R.string.search_requests_header)) == 0) {
                    count--;
                    continue;
                }
            }
        }

        return count;
    }

    public boolean isSearchingFor(String query) {
        return isSearchActive() && getSearchController() != null && getSearchController()
                .isCurrentQuery(query);
    }

    protected void refreshList() {
        setContentShown(true, false);
        hideScrim();

        final ListAdapter adapter = createDefaultAdapter();

        // The adapter is set only when a different instance is returned.
        if (adapter != getListView().getAdapter()) {
            setListAdapter(adapter);
        }

        int itemCount = countResults(adapter);

        if (itemCount == 0) {
            showNoResults();
        } else {
            hideNoResults();
        }
    }

    /**
     * Shows the search adapter with the scrim over it and hides the no-results panel.
     */
    protected void refreshResults() {
        updateAdapter();
        hideNoResults();
        showScrim();
    }

    protected void updateAdapter() {
        ListAdapter adaptor = createSearchAdapter();

        if (getListAdapter() != adaptor) {
            setListAdapter(adaptor);

        }

    }

    private SpannableStringBuilder buildNoResultsMessage() {
        StringBuilder bldr = new StringBuilder();

        bldr.append(getString(R.string.search_message_no_results_query_description));
        bldr.append(' ');

        // queryStart is the index just after the prefix and space, so the bold span covers exactly
        // the query: for "cat" it spans queryStart to queryStart + 3, leaving the period plain.
        int queryStart = bldr.toString().length();
        bldr.append(searchQuery).append('.');
        SpannableStringBuilder ssb = new SpannableStringBuilder(bldr.toString());
        ssb.setSpan(new StyleSpan(Typeface.BOLD), queryStart,
                queryStart + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return ssb;
    }

    /**
     * Both views are optional; the description is looked up only inside the panel.
     */
    protected void bindNoResults(View view) {
        noResultsView = view.findViewById(R.id.search_no_results_found);
        if (noResultsView != null) {
            noResultsDescription = noResultsView.findViewById(R.id.search_no_result_description);
        }
    }

    /**
     * Receives queries passed to onQueryChanged; startSearch receives those passed to
     * onQuerySubmitted.
     */
    protected abstract void performSearch(String query);

    protected abstract void startSearch(String query);

    /**
     * createDefaultAdapter feeds refreshList and createSearchAdapter feeds refreshResults.
     */
    protected abstract ListAdapter createDefaultAdapter();

    protected abstract ListAdapter createSearchAdapter();
}
