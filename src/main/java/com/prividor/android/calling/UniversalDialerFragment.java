/*
 * Base dialer screen that lists the contacts of up to 20 recent conversations and, while the
 * search action view is open, swaps the same RecyclerView over to search results. A non-blank
 * query starts two tasks: a local lookup through ConversationStore and a remote talkers search.
 * Each task delivers into the shared search adapter only if its query is still the current one.
 * Subclasses supply the selection listener used by both adapters and the toolbar title. The
 * SearchController exists only after onCreateOptionsMenu finds the search item; until then
 * isQueryMatching is false and search deliveries are dropped.
 */
package com.prividor.android.calling;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.activity.SearchController;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.cache.query.QueryResult;
import app.database.tables.ContactTable.ContactCursor;
import app.database.tables.ContactTable.ContactSortHolder;
import app.model2.Contact;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;
import app.core.util.StringUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.KeyboardUtils;

/**
 * Dialer listing recent contacts, with search across local contacts and talkers.
 */
public abstract class UniversalDialerFragment extends BaseCallActivity implements SearchController.SearchListener {

  @BindView(R.id.recycler_view_calling)
  RecyclerView _recyclerView;

  @BindView(R.id.search_scrim)
  View _scrimView;

  @BindView(R.id.search_no_results_found)
  View _noResultsView;

  @BindView(R.id.universal_dialer_nue)
  LinearLayout _nue;

  private CallingContactCursorAdapter contactsAdapter;
  private CallingSearchAdapter searchAdapter;

  /**
   * Assigned in onCreateView before any loader is started, since both local loaders read it in
   * their process step.
   */
  private ConversationStore dialerService;
  protected abstract ContactSelectionListener createSelectionListener();

  protected abstract int getTitleResId();

  private MenuItem searchMenuItem;
  private SearchController searchHelper;

  /**
   * Contact last chosen in either list; it is handed back through getContact.
   */
  private Contact selectedContact;

  @Override
  public void onExpanded() {
    updateScrimVisibility();
  }

  /**
   * Passing null takes the blank-query path, restoring the recent list before the keyboard and
   * scrim are hidden.
   */
  @Override
  public void onCollapsed() {
    onQuerySubmitted(null);
    KeyboardUtils.hideKeyboard(_recyclerView);
    hideScrim();
  }

  @Override
  public void onQueryChanged(String query) {
    if (StringUtils.isBlank(query)) {
      refreshContactList();
    } else {
      startSearch(query);
    }
  }

  @Override
  public void onQuerySubmitted(String query) {
    if (StringUtils.isBlank(query)) {
      refreshContactList();
    } else {
      startSearch(query);
    }
  }

  /**
   * Query the local contacts and talkers endpoint when the query changes.
   *
   * @param query the numbers to match contacts against.
   */
  protected void startSearch(String query) {
    // Both tasks deliver into the same adapter; the talkers task clears the loading flag itself
    // when it has nothing to show.
    searchAdapter.setLoading(true); // show the loading state

    AccountManager accountManager = AccountManager.getInstance();
    accountManager.getDispatcher().execute(numberLookupLoader, query);
    accountManager.getDispatcher().execute(talkersSearchLoader, query);
  }

  @OnClick(R.id.search_scrim)
  public void onClickSearchScrim() {
    searchHelper.clearQuery();
  }

  private void updateScrimVisibility() {
    if (_scrimView != null && searchHelper != null && searchHelper.isExpanded()) {
      _scrimView.setVisibility(View.VISIBLE);
    }
  }

  private void hideScrim() {
    if (_scrimView != null) {
      _scrimView.setVisibility(View.GONE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    View view = inflater.inflate(R.layout.fragment_universal_dialer, container, false);
    ButterKnife.bind(this, view);

    dialerService = AccountManager.getInstance().requireAccountData();

    // set up the contacts list
    _recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    _recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    _recyclerView.setLayoutManager(layoutManager);
    contactsAdapter = new CallingContactCursorAdapter(getActivity());
    // Each adapter gets the result of a separate createSelectionListener call.
    contactsAdapter.setListener(createSelectionListener());
    _recyclerView.setAdapter(contactsAdapter);
    _recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Any scroll state change, including the start of a drag, dismisses the soft keyboard.
        KeyboardUtils.hideKeyboard(_recyclerView);
      }
    });
    // setup search list
    searchAdapter = new CallingSearchAdapter(getActivity(), createSelectionListener());

    // kick off loading the recent contacts
    AccountManager.getInstance().getDispatcher().execute(recentCallsLoader, null);
    return view;
  }

  private void refreshContactList() {
    // The adapter swap and the empty-state check happen only when leaving search results; if
    // recents are already shown, only the scrim is updated. Example: zero recents after clearing a
    // query hides the list and shows the new-user view.
    if (contactsAdapter != _recyclerView.getAdapter()) {
      _recyclerView.setAdapter(contactsAdapter);
      hideNoResults();
      // with no contacts loaded, show the empty state instead of the list.
      if (contactsAdapter.getItemCount() == 0) {
        _recyclerView.setVisibility(View.GONE);
        _nue.setVisibility(View.VISIBLE);
      }
    }
    updateScrimVisibility();
  }

  protected void showSearchResults() {
    hideScrim();
    // swap recycler view to show search results
    if (searchAdapter != _recyclerView.getAdapter()) {
      _recyclerView.setAdapter(searchAdapter);
      _recyclerView.setVisibility(View.VISIBLE);
      _nue.setVisibility(View.GONE);
    }

    // Reflects only what has been delivered so far, so the no-results view may appear after the
    // first task and hide after the second.
    if (searchAdapter.getItemCount() == 0) {
      showNoResults();
    } else {
      hideNoResults();
    }
  }

  @Override
  public void onDestroy() {
    // Detaches the adapters from their data and cancels the recent and talkers loaders before the
    // superclass teardown.
    contactsAdapter.changeCursor(null);
    searchAdapter.clearResults();
    recentCallsLoader.cancel();
    talkersSearchLoader.cancel();
    super.onDestroy();
  }

  protected void showNoResults() {
    if (_noResultsView != null) {
      _noResultsView.setVisibility(View.VISIBLE);
    }
  }

  protected void hideNoResults() {
    if (_noResultsView != null) {
      _noResultsView.setVisibility(View.GONE);
    }
  }

  /**
   * Guards late deliveries: if the user typed 55 and then 555, results for 55 arriving afterwards
   * fail isCurrentQuery and are dropped. It is also false whenever search is collapsed.
   */
  public boolean isQueryMatching(String query) {
    return isSearchExpanded() && searchHelper != null && searchHelper.isCurrentQuery(query);
  }

  public boolean isSearchExpanded() {
    return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
  }

  protected void setSelectedContact(Contact selectedContact) {
    this.selectedContact = selectedContact;
  }

  @Override
  public Contact getContact() {
    return selectedContact;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_universal_dialer, menu);

    searchMenuItem = menu.findItem(R.id.universal_dialer_search);
    if (searchMenuItem != null) {
      searchHelper = new SearchController(getActivity(), searchMenuItem, this);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.universal_dialer_search) {
      // Returns true so that the search item click is not passed to the superclass.
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // if call manager is unable to handle the result - call super
    if (!AccountManager.getInstance().getCallRouter()
        .onActivityResult(getActivity(), null, requestCode, resultCode)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    AccountManager.getInstance().getCallRouter().resumePendingCall(getActivity(), null);
    // set the title for the action bar
    ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
    if (toolbarActivity != null) {
      toolbarActivity.setToolbarTitleRes(getTitleResId());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }


  /**
   * Remote search, capped at 100 talkers per query.
   */
  private DebouncedTask<String, TalkersEnvelope> talkersSearchLoader = new ApiTask<String, TalkersEnvelope>() {
    @Override
    protected TalkersEnvelope compute(String query) throws ApiException {
      return AccountManager.getInstance().getApiClient().searchTalkers(query, 100);
    }

    @Override
    protected void deliverWithError(TalkersEnvelope first, String query, ApiException e) {
      // When no result arrived or the query is stale, only the loading state is cleared.
      if (first != null && isQueryMatching(query)) {
        searchAdapter.setTalkerResults(first.getTalkers());
        showSearchResults();
      } else {
        // clear the loading state because there are no results.
        searchAdapter.setLoading(false);
      }
    }
  };

  private DebouncedTask<String, QueryResult> numberLookupLoader = new DebouncedTask<String, QueryResult>() {

    @Override
    public QueryResult process(String query) {
      return dialerService.query(query, false);
    }

    @Override
    public void deliver(QueryResult result, String query) {
      // Stale local results are dropped without changing the loading state.
      if (isQueryMatching(query)) {
        searchAdapter.setResults(result);
        showSearchResults();
      }
    }
  };

  private DebouncedTask<Void, ContactSortHolder> recentCallsLoader = new DebouncedTask<Void, ContactSortHolder>() {
    @Override
    public ContactSortHolder process(Void input) {
      ContactNameField nameField = dialerService.getContactsSource();
      ContactCursor contactsCursor = dialerService.findConversationsByIds(20 /* top 20 results */, null);
      return new ContactSortHolder(contactsCursor, nameField);
    }

    @Override
    public void deliver(ContactSortHolder contactSortHolder, Void param) {
      // After the cursor swap, the empty state is shown only when search is closed, so an open
      // search is not covered by the new-user view.
      contactsAdapter.changeCursor(contactSortHolder.cursor);

      if (contactsAdapter.getItemCount() == 0 && !isSearchExpanded()) {
        _recyclerView.setVisibility(View.GONE);
        _nue.setVisibility(View.VISIBLE);
      } else {
        _recyclerView.setVisibility(View.VISIBLE);
        _nue.setVisibility(View.GONE);
      }
    }
  };
}
