/*
 * Base list fragment for contact and conversation search results, all held in one
 * SearchResultsAdapter created in onCreate. startSearch picks background tasks to run through the
 * app dispatcher based on the adapter's footer tab: message search, request search, or a local
 * query plus a server people-and-conversation search. Most result steps write to the adapter only
 * while isSearchingFor(query) holds, so a superseded query's rows are dropped. Clicks open a
 * contact, a conversation or a compose screen. Context menus, built by item type, route numeric
 * item ids 0 to 7 to favorite, read, mute and archive actions. Event-bus registration is paired
 * across onResume and onPause, and onPause also drops pending handler posts.
 */
package com.prividor.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prividor.android.R;
import com.prividor.android.api.SearchEnvelope;
import com.prividor.android.api.SearchMessageEnvelope;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.SearchQueryPrefs;
import com.prividor.android.conversation.actionpanel.ActionPanelActivity;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.group.GroupComposeActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.inbox.RecentFragment;
import com.prividor.android.inbox.SearchResultsAdapter;
import com.prividor.android.inbox.filter.FilterPreferences;
import com.prividor.android.people.ContactsAdapter;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.core.TaskScheduler;
import app.cache.query.QueryResult;
import app.database.tables.ConversationTable;
import app.status.AddFavoriteFailedEvent;
import app.status.RemoveFavoriteFailedEvent;
import app.errors.SearchTabSelectedEvent;
import app.membership.MembershipInfo;
import app.membership.MembershipRepository;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.Toaster;

import rx.functions.Action1;

/**
 * Shared list behaviour for contact and conversation results: search, item clicks and context menus.
 */
public abstract class StreamProvider extends SearchableListFragment {
  /**
   * Set through setSearchActive. When it is false, the message and request result steps clear
   * conversation and message rows instead of showing results.
   */
  boolean searchActive;
  /**
   * Null until onCreate. createDefaultAdapter returns this same instance, and every task result
   * and menu action writes into it.
   */
  private SearchResultsAdapter listAdapter;
  /**
   * Created in onCreate. It carries only the delayed archive check, and onPause removes all of its
   * pending callbacks.
   */
  private Handler uiHandler;
  /**
   * Local search: process queries the store with the allowsSearch() flag, and deliver puts the
   * result into the adapter as search data.
   */
  private TaskScheduler.DebouncedTask<String, QueryResult> conversationCache =
      new TaskScheduler.DebouncedTask<String, QueryResult>() {
        @Override
        public QueryResult process(String query) {
          return getStore().query(query, allowsSearch());
        }

        @Override
        public void deliver(QueryResult queryResult, String query) {
          // A query the user has already typed past is ignored, so a slow local query cannot
          // overwrite newer rows.
          if (isSearchingFor(query)) {
            listAdapter.setSearchData(queryResult);
            refreshList();
          }
        }
      };

  /**
   * Server search for people and conversations, capped at 100 results. A stale query only clears
   * the loading indicator; an error (null envelope) for the current query also drops the server
   * rows of the last query and refreshes the list, so the local rows, or the empty state, show.
   */
  private TaskScheduler.DebouncedTask<String, SearchEnvelope> talkerSearchCache =
      new TaskScheduler.ApiTask<String, SearchEnvelope>() {
        @Override
        protected SearchEnvelope compute(String query) throws ApiException {
          return getApp().getApiClient().searchTalkersAndConversations(query, 100);
        }

        @Override
        protected void deliverWithError(SearchEnvelope searchEnvelope, String query,
            ApiException e) {
          if (searchEnvelope != null && isSearchingFor(query)) {
            listAdapter.setPeopleResults(searchEnvelope.getTalkers());
            listAdapter.setOtherConversations(searchEnvelope.getConversations(), query);
            refreshList();
          } else {
            // The loading indicator is cleared only on this failure or stale path. The success
            // branch above leaves the loading flag as it is.
            listAdapter.setLoadingMore(false);
            if (isSearchingFor(query)) {
              listAdapter.setOtherConversations(null, query);
              refreshList();
            }
          }
        }
      };

  /**
   * Filled asynchronously by loadPermissions. While it is null, buildNoResultsMessage returns
   * false and the footer stays hidden.
   */
  private MembershipInfo permissions;

  private void markUnread(ConversationInfo conversation) {
    getApp().markConversationUnread(conversation);
  }

  private void markRead(ConversationInfo conversation) {
    // Sets the user's participation to the conversation's last remote message id.
    // buildConversationMenu compares exactly these two values to decide whether a conversation is
    // unread.
    getApp().updateParticipation(conversation, conversation.getLastRemoteMessageId());
  }

  private void unarchive(ConversationInfo conversation) {
    getApp().unarchiveConversation(conversation);
  }

  private void unmute(ConversationInfo conversation) {
    getApp().unmuteConversation(conversation);
  }

  /**
   * Message search, used when the footer's messages tab is selected. It is capped at 100 results.
   */
  private TaskScheduler.DebouncedTask<String, SearchMessageEnvelope> messageSearchCache =
      new TaskScheduler.ApiTask<String, SearchMessageEnvelope>() {
        @Override
        protected SearchMessageEnvelope compute(String query) throws ApiException {
          return getApp().getApiClient().searchMessages(query, 100);
        }

        @Override
        protected void deliverWithError(SearchMessageEnvelope searchEnvelope, String query,
            ApiException e) {
          // if user canceled search
          if (!searchActive) {
            listAdapter.clearConversationsAndMessages();
          } else if (isSearchingFor(query)) {
            // On a failed call (null envelope), the adapter's existing conversation rows are left
            // as they are, but the list still refreshes.
            if (searchEnvelope != null) {
              listAdapter.setConversationResults(searchEnvelope.getConversations(), query);
            }

            refreshList();
          }
        }
      };
  /**
   * Request search, capped at 100 results. It also sends the requester, owner, hotline owner and
   * hotline number filters currently held in FilterPreferences.
   */
  private TaskScheduler.DebouncedTask<String, SearchMessageEnvelope> requestSearchCache =
      new TaskScheduler.ApiTask<String, SearchMessageEnvelope>() {
        @Override
        protected SearchMessageEnvelope compute(String query) throws ApiException {
          return getApp().getApiClient()
              .searchRequests(query, 100, FilterPreferences.getInstance().getRequesterId(),
                  FilterPreferences.getInstance().getOwnerId(),
                  FilterPreferences.getInstance().getHotlineOwnerId(),
                  FilterPreferences.getInstance().getHotlineNumber());
        }

        @Override
        protected void deliverWithError(SearchMessageEnvelope searchEnvelope, String query,
            ApiException e) {
          // if user canceled search
          if (!searchActive) {
            listAdapter.clearConversationsAndMessages();
          } else {
            // There is no isSearchingFor check here, so any delivery while search is active writes
            // its requests. A failed call passes null for the requests.
            listAdapter.setRequestResults(searchEnvelope == null ? null : searchEnvelope.getRequests(), query);
            refreshList();
          }
        }
      };

  public StreamProvider() {}

  public StreamProvider(int layoutResId, int listResId, int emptyResId) {
    super(layoutResId, listResId, emptyResId);
  }

  /**
   * Each emission of the active membership stores it and recomputes the footer. It is called from
   * onCreate and again whenever search is switched on.
   */
  private void loadPermissions() {
    new MembershipRepository(AccountManager.getInstance().requireAccountData().getDatabase())
        .getActiveMembership()
        .subscribe(new Action1<MembershipInfo>() {
          @Override
          public void call(MembershipInfo membership) {
            permissions = membership;
            updateRequestMenu();
          }
        });
  }

  /**
   * Chooses message search in startSearch. It needs compose mode (set by setLoading), at least one
   * row, and a footer section with the messages tab selected.
   */
  private boolean hasFavoriteResults() {
    return listAdapter.isComposeMode() &&
        listAdapter.getCount() >= 1 &&
        listAdapter.getFooterSection() != null &&
        listAdapter.getFooterSection().isMessagesSelected();
  }

  /**
   * Same conditions as hasFavoriteResults, but with the requests tab selected, which chooses
   * request search.
   */
  private boolean hasRequestResults() {
    return listAdapter.isComposeMode() &&
        listAdapter.getCount() >= 1 &&
        listAdapter.getFooterSection() != null &&
        listAdapter.getFooterSection().isRequestsSelected();
  }

  protected void openContact(Contact contact) {
    // Pull the contact from the db if we have already synced it.
    if (contact.getId() == 0) {
      Contact existing = getStore().findContactByAddress(contact.getAddress());
      if (existing != null) contact = existing;

      // It's not in the db, so save it.
      if (contact.getId() == 0) {
        contact = getStore().saveContact(contact);
      }
    }

    // Check for an existing conversation so we can continue it.
    ConversationInfo existing = getStore().getConversationForTalker(contact.getId());
    // Three cases: an existing conversation with this contact opens the action panel for that
    // conversation; a verified contact opens the contact-only panel; anyone else goes to compose.
    if (existing != null) {
      startActivity(
          ActionPanelActivity.createContactIntent(getActivity(),
              existing.getLocalId(), contact.getId()));
      ActivityTransitions.enterFromRight(getActivity());
    } else if (contact.isVerified()) {
      startActivity(ActionPanelActivity.createContactOnlyIntent(getActivity(), contact.getId()));
      ActivityTransitions.enterFromRight(getActivity());
    } else {
      composeContact(contact);
    }
  }

  /**
   * listAdapter must exist before loadPermissions runs, because the membership callback writes to
   * it through updateRequestMenu and may be called right away.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listAdapter = new SearchResultsAdapter(getContext());
    uiHandler = new Handler();
    loadPermissions();
  }

  /**
   * Updates the local store and the row checkmark first, then the app-level call. If a
   * RemoveFavoriteFailedEvent arrives later, showError shows a toast and redraws the list.
   */
  protected void unfavorite(long contactId) {
    getStore().removeFavoriteContact(contactId);
    createDefaultAdapter().setContactSelected(contactId, false);
    getApp().removeFavoriteTalker(contactId);
  }

  /**
   * True only when membership has loaded and carries the ("request", "update") restriction.
   * updateRequestMenu uses it to show or hide the footer.
   */
  public boolean buildNoResultsMessage() {
    return permissions != null && permissions.hasRestriction("request", "update");
  }

  @Override protected void performSearch(String query) {
  }

  @Override protected void startSearch(String query) {
    listAdapter.setLoadingMore(true);
    // Checked in order: messages tab, then requests tab, otherwise the default. For example,
    // compose mode with three rows and the requests tab selected runs only requestSearchCache. The
    // default clears conversation and message rows and runs both the local and the server search
    // for the same query.
    if (hasFavoriteResults()) {
      listAdapter.refresh(true);
      getApp().getDispatcher().execute(messageSearchCache, query);
    } else if (hasRequestResults()) {
      listAdapter.refresh(true);
      getApp().getDispatcher().execute(requestSearchCache, query);
    } else {
      listAdapter.clearConversationsAndMessages();
      getApp().getDispatcher().execute(conversationCache, query);
      getApp().getDispatcher().execute(talkerSearchCache, query);
    }
  }

  /**
   * Passed as the second argument to the local store query. Subclasses can override it to change
   * that query.
   */
  protected boolean allowsSearch() {
    return true;
  }

  protected abstract int getMenuGroupId();

  /**
   * ContactsAdapter.reset() runs before the notify, so every row rebinds from current data, for
   * example after a favorite change has failed.
   */
  protected void redrawList() {
    ContactsAdapter.reset();
    createDefaultAdapter().notifyDataSetChanged();
  }

  /**
   * The footer is shown exactly when buildNoResultsMessage returns true.
   */
  public void updateRequestMenu() {
    if (buildNoResultsMessage() == true) {
      listAdapter.setFooterShowing(true);
    } else {
      listAdapter.setFooterShowing(false);
    }
  }

  @Override public void onPause() {
    // Paired with the register call in onResume. Removing all handler callbacks also drops any pending 3
    // second archive check, so it cannot touch the list after this point.
    getApp().getEventBus().unregister(this);
    super.onPause();
    uiHandler.removeCallbacksAndMessages(null);
    if (getApp().isVerified()) {
      getApp().restoreConversationStates();
    }
  }

  /**
   * Does nothing while isResumedFlag() returns true. Otherwise it opens group compose with request
   * code 0 and slides it in from the bottom.
   */
  public void createGroup() {
    if (isResumedFlag()) return;
    androidx.fragment.app.FragmentActivity activity = getActivity();
    startActivityForResult(GroupComposeActivity.createIntent(activity), 0);
    ActivityTransitions.enterFromBottom(activity);
  }

  @Override public void onResume() {
    super.onResume();
    getApp().getEventBus().register(this);
  }

  /**
   * The casts require this menu to be registered on a ListView whose menu info is an
   * AdapterContextMenuInfo. Rows that are neither contacts nor conversations get no entries.
   */
  @Override public void onCreateContextMenu(ContextMenu menu, final View view,
      ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    ListView listView = (ListView) view;
    Object selectedObj = listView.getItemAtPosition(info.position);

    if (selectedObj instanceof Contact) {
      buildContactMenu(menu, view, (Contact) selectedObj);
    } else if (selectedObj instanceof ConversationInfo) {
      buildConversationMenu(menu, (ConversationInfo) selectedObj);
    }
  }

  // eventbus
  public void onEventMainThread(AddFavoriteFailedEvent event) {
    showError(event.getError(), R.string.people_contact_favoriteErrorMessage);
  }

  /**
   * Compose mode is a precondition of both hasFavoriteResults and hasRequestResults, so this also
   * decides whether the footer tabs affect startSearch.
   */
  public void setLoading(boolean loading) {
    listAdapter.setComposeMode(loading);
  }

  /**
   * Membership is reloaded on activation, so the footer reflects current permissions at the start
   * of each search.
   */
  public void setSearchActive(boolean active) {
    if (active) {
      loadPermissions();
    }
    searchActive = active;
  }

  @Override public SearchResultsAdapter createDefaultAdapter() {
    return listAdapter;
  }

  public void onEventMainThread(RemoveFavoriteFailedEvent event) {
    showError(event.getError(), R.string.people_contact_unfavoriteErrorMessage);
  }

  /**
   * Reruns the current searchQuery so that the newly selected tab picks its own task in
   * startSearch.
   */
  public void onEventMainThread(SearchTabSelectedEvent event) {
    startSearch(searchQuery);
  }

  @Override public void onListItemClick(ListView l, View v, int position, long id) {
    if (getListAdapter() == null) return;

    // Clicks are ignored while isResumedFlag() returns true, the same guard createGroup uses.
    if (isResumedFlag()) {
      return;
    }
    SearchQueryPrefs.clearSearchQuery();

    Object selectedObj = getListAdapter().getItem(position);
    // Cursor-backed conversation rows are turned into a ConversationInfo with readRow, so the type
    // checks below can match them.
    if (selectedObj instanceof ConversationTable.ConversationCursor) {
      selectedObj = ((ConversationTable.ConversationCursor) selectedObj).readRow();
    }

    if (selectedObj instanceof Contact) {
      onContactClick(l, v, position, (Contact) selectedObj);
    } else if (selectedObj instanceof ConversationInfo) {
      openConversation((ConversationInfo) selectedObj);
    } else if (id == -12345L) {
      // a typed address row carries this sentinel id
      if (selectedObj instanceof String) {
        // Only a typed string that passes email validation opens compose. Any other string is
        // ignored.
        if (Contact.isValidEmail((String) selectedObj)) {
          composeTo(selectedObj);
        }
      }
    }
  }

  /**
   * The cast assumes a String, which onListItemClick guarantees. Unlike composeContact, this
   * starts compose without a request code or a transition.
   */
  protected void composeTo(Object selectedObj) {
    ComposeActivity.Builder builder = ComposeActivity.builder(getActivity());
    builder.addRecipient((String) selectedObj);
    startActivity(builder.build());
  }

  protected void composeContact(Contact contact) {
    ComposeActivity.Builder builder = ComposeActivity.builder(getActivity());
    builder.addContactId(contact.getId());
    startActivityForResult(builder.build(), 0);
    ActivityTransitions.enterFromRight(getActivity());
  }

  /**
   * The position of the tapped option is passed unchanged to applyMuteOption as the index of a
   * MuteDuration.
   */
  private void showMuteMenu(final ConversationInfo conversation) {
    AlertDialog dialog =
        new AlertDialog.Builder(getActivity()).setTitle(R.string.conversation_mute_menu_title)
            .setItems(R.array.conversation_mute_menu_options,
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    applyMuteOption(conversation, which);
                  }
                }).create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  protected void favorite(long contactId) {
    getStore().addFavoriteContactIfMissing(contactId);
    createDefaultAdapter().setContactSelected(contactId, true);
    getApp().appendFavoriteTalker(contactId);
  }

  /**
   * openContact does the navigation. The two analytics calls record the click as a person result
   * and pass the contact's creation time.
   */
  protected void onContactClick(ListView l, View v, int position, Contact selectedObj) {
    openContact(selectedObj);
    AnalyticsEvents.trackSearchResultClick("person");
    if (selectedObj != null) {
      AnalyticsEvents.trackPeopleDirectoryItemClick(selectedObj.getCreatedAt());
    }
  }

  /**
   * The conversation is archived. Outside search, 3000 ms
   * later the visible rows are checked. If the row is still on screen, it is marked ready to
   * confirm; if not, its archive state is committed. One unarchived meanwhile stays unarchived.
   */
  private void archive(final ConversationInfo conversation) {
    // During search, the conversation is archived at once with no delayed visibility check.
    if (isSearchActive()) {
      getApp().archiveConversation(conversation);
    } else {
      getApp().archiveConversation(conversation);
      uiHandler.postDelayed(new Runnable() {
        @Override public void run() {
          ListView list = getListView();
          int firstPos = list.getFirstVisiblePosition();
          int lastPos = list.getLastVisiblePosition();
          boolean isVisible = false;
          Object item;
          item_lookup:
          for (int index = firstPos; index < lastPos + 1; index++) {
            item = list.getItemAtPosition(index);

            if (item != null && item instanceof ConversationInfo
                && ((ConversationInfo) item).getLocalId() == conversation.getLocalId()) {
              isVisible = true;
              break item_lookup;
            }
          }

          if (isVisible) {
            // The record is read again from the store, so an unarchive made during the 3000 ms
            // wait skips setConversationRead.
            if (getStore().getConversationRecordById(conversation.getLocalId()).getArchivedState()
                != ConversationInfo.ArchiveState.UNARCHIVED) {
              getStore().setConversationRead(conversation.getLocalId());
            }
          } else {
            getApp().updateArchivedConversation(conversation);
          }
          // A RecentFragment reloads its content after the check, whichever branch was taken.
          if (StreamProvider.this instanceof RecentFragment) {
            ((RecentFragment) StreamProvider.this).loadContent();
          }
        }
      }, 3000);
    }
  }

  /**
   * Returns early for a conversation that is RECENTLY_ARCHIVED. Otherwise it records the click as
   * a group result with the remote id, then opens the conversation.
   */
  protected void openConversation(ConversationInfo selectedConversation) {
    // ignore pending conversation archive
    if (selectedConversation
        .getArchivedState() == ConversationInfo.ArchiveState.RECENTLY_ARCHIVED) {
      return;
    }
    AnalyticsEvents.trackSearchResultClick("group");
    if (selectedConversation != null) {
      AnalyticsEvents.trackGroupsDirectoryItemClick(selectedConversation.getRemoteId());
    }
    startConversation(selectedConversation);
  }

  /**
   * Both local and remote ids are passed, and the activity is started with request code 0 so its
   * result returns to this fragment.
   */
  protected void startConversation(ConversationInfo conversation) {
    startActivityForResult(
        ConversationActivity.createIntent(getActivity(), conversation.getLocalId(),
            conversation.getRemoteId()), 0);
    ActivityTransitions.enterFromRight(getActivity());
  }

  /**
   * An unknown-host error replaces the given message with the network-unavailable text. The list
   * is redrawn in either case.
   */
  private void showError(PrividorException error, int stringRes) {
    Context context = getContext();
    if (error != null && error.isUnknownHost()) {
      stringRes = R.string.network_unavailable_toast;
    }
    Toaster.showShortToastRes(context, stringRes);
    redrawList();
  }

  private void applyMuteOption(ConversationInfo conversation, int selectedDuration) {
    // The index comes straight from the dialog, so the order of conversation_mute_menu_options
    // must match the declaration order of MuteDuration.
    getApp().muteConversation(conversation, AccountManager.MuteDuration.values()[selectedDuration]);
  }

  /**
   * An unsaved contact (id 0) is looked up by address for the title and the favorite check. If it
   * is not found, the passed contact is used. Item ids 0 (favorite) and 1 (unfavorite) match
   * handleContactItem.
   */
  private void buildContactMenu(ContextMenu menu, View view, Contact selectedContact) {
    Contact contactToShow =
        selectedContact.getId() == 0 ? getStore().findContactByAddress(selectedContact.getAddress())
            : selectedContact;
    if (contactToShow == null) contactToShow = selectedContact;
    menu.setHeaderTitle(contactToShow.getDisplayName());
    int scope = getMenuGroupId();
    if (getStore().isFavorite(contactToShow.getId())) {
      menu.add(scope, 1, 0, R.string.people_contact_menu_unfavorite);
    } else {
      menu.add(scope, 0, 0, R.string.people_contact_menu_favorite);
    }
  }

  /**
   * Reads the stored record. No entries are added when it is missing or its archive is pending
   * (RECENTLY_ARCHIVED or READY_TO_CONFIRM_ARCHIVED). Opening the menu also syncs conversations
   * and reloads a RecentFragment.
   */
  private void buildConversationMenu(ContextMenu menu, ConversationInfo selectedConversation) {
    ConversationInfo info = getStore().getConversationRecordById(selectedConversation.getLocalId());
    if (info != null
        && info.getArchivedState() != ConversationInfo.ArchiveState.RECENTLY_ARCHIVED
        && info.getArchivedState() != ConversationInfo.ArchiveState.READY_TO_CONFIRM_ARCHIVED) {
      getApp().syncConversations();
      if (this instanceof RecentFragment) {
        ((RecentFragment) this).loadContent();
      }
      menu.setHeaderTitle(info.getDisplayName());
      long conversationReadTime = getStore().getOwnParticipation(info.getLocalId()).getLastViewedRemoteMessageId();
      // For example, last viewed 40 and last remote 42 count as unread and offer item 2 (mark
      // read). Viewed 42 offers item 3.
      boolean isUnread = conversationReadTime < info.getLastRemoteMessageId();
      menu.add(getMenuGroupId(), isUnread ? 2 : 3, 0, isUnread ? R.string.inbox_conversation_action_mark_read
          : R.string.inbox_conversation_action_mark_unread);
      boolean isMuted = info.isMuted();
      menu.add(getMenuGroupId(), isMuted ? 5 : 4, 0,
          isMuted ? R.string.inbox_conversation_action_unmute : R.string.inbox_conversation_action_mute);
      // Only UNARCHIVED gets item 6 (archive). Every other state gets item 7 (unarchive). Ids 2 to
      // 7 match the cases in handleConversationItem.
      boolean isArchived = info.getArchivedState() == ConversationInfo.ArchiveState.UNARCHIVED;
      menu.add(getMenuGroupId(), isArchived ? 6 : 7, 0,
          isArchived ? R.string.inbox_conversation_action_archive : R.string.inbox_conversation_action_unarchive);
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {

    // Context item selections can be delivered to every fragment in the activity, so the group id
    // from getMenuGroupId keeps this fragment to its own menus.
    if (item.getGroupId() != getMenuGroupId()) return super.onContextItemSelected(item);
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    Object selectedObj = getListAdapter().getItem(info.position);

    if (selectedObj instanceof Contact) {
      Contact contact = (Contact) selectedObj;
      return handleContactItem(item, contact);
    } else if (selectedObj instanceof ConversationInfo) {
      // The conversation is reloaded using the adapter's row id, which assumes that id is the
      // conversation's local id.
      ConversationInfo conversation =
          getStore().getConversationRecordById(info.id);
      return handleConversationItem(item, conversation);
    }
    return super.onContextItemSelected(item);
  }

  /**
   * An unsaved contact is saved before the switch so that favorite and unfavorite get a real
   * database id. This also happens for unmatched item ids.
   */
  private boolean handleContactItem(MenuItem item, Contact contact) {
    Contact contactToUpdate = contact;
    if (contact.getId() == 0) {
      contactToUpdate = getStore().saveContact(contact);
    }
    long contactId = contactToUpdate.getId();
    switch (item.getItemId()) {
      case 0:
        favorite(contactId);
        return true;
      case 1:
        unfavorite(contactId);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  private boolean handleConversationItem(MenuItem item, ConversationInfo conversation) {
    // A conversation no longer in the store consumes the selection without any action.
    if (conversation == null) return true;
    switch (item.getItemId()) {
      case 2:
        markRead(conversation);
        break;
      case 3:
        markUnread(conversation);
        break;
      case 4:
        showMuteMenu(conversation);
        break;
      case 5:
        unmute(conversation);
        break;
      case 6:
        archive(conversation);
        break;
      case 7:
        unarchive(conversation);
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // After any action, a RecentFragment reloads its content. Other fragments refresh inbox unread
    // counts only for mark read or mark unread, and only when hosted by InboxActivity.
    if (this instanceof RecentFragment) {
      ((RecentFragment) this).loadContent();
    } else if (item.getItemId() == 2 || item.getItemId() == 3) {
      androidx.fragment.app.FragmentActivity activity = getActivity();
      if (activity instanceof InboxActivity) ((InboxActivity) activity).updateUnreadCounts();
    }
    return true;
  }
}
