/*
 * Keeps the recipient chips of a compose screen and looks up more recipients as the user types.
 * Text and cursor changes in the recipients editor call refreshSearch, which hands the selected
 * text to two debounced tasks on the app dispatcher: a local contact query built by the subclass's
 * createLoader and a server search for talkers. Each task drops its result if the editor text has
 * moved on. Picking a row toggles or adds a recipient through RecipientSpanManager, then calls
 * updateActionState, refreshAdapter and onSearchUpdated. The selection is written into the
 * arguments bundle on pause and rebuilt from it on resume, so bindRecipientViews and
 * bindContactsList must run before onResume touches the manager and views.
 */
package com.prividor.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.compose.ComposeEditText;
import com.prividor.android.compose.RecipientInfo;
import com.prividor.android.compose.RecipientSpanManager;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.inbox.SearchResultsAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.cache.query.QueryOptions;
import app.cache.query.QueryResult;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;
import app.util.KeyboardUtils;
import app.util.UiUtils;
import app.core.util.Lists;
import app.core.util.StringUtils;

/**
 * Common behavior for fragment with multi select contact list.
 *
 */
public abstract class ComposeRecipientsFragment extends BaseFragment {

    /**
     * Holds the recipient list that is shown as spans in recipientsEditText; it is created in
     * bindRecipientViews and seeded with currentRecipients.
     */
    protected RecipientSpanManager recipientsManager;
    protected ComposeEditText recipientsEditText;
    protected ListView filteredContactsList;
    protected SearchResultsAdapter contactsAdapter;
    protected TextView noContactsView;

    /**
     * Source of ids for recipients built by createRecipient, decremented on each use; these ids
     * are never positive, which is how getSelectedComposables tells them from stored contacts.
     */
    protected long nextDraftId;

    /**
     * Last text sent to searchTalkers. Null makes the next non-empty text search again, even if
     * it is the same text.
     */
    private String lastQuery;

    /**
     * Starting list for the span manager; after restoreSelection it holds the manager's own list.
     */
    protected List<Contact> currentRecipients = Lists.newArrayList();

    /**
     * Local contact search: process builds the result through the subclass's createLoader, and
     * deliver shows it only if the query still matches the editor.
     */
    private DebouncedTask<String, QueryResult> contactsLoader =
            new DebouncedTask<String, QueryResult>() {

                @Override
                public QueryResult process(String query) {
                    return createLoader(query);
                }

                @Override
                public void deliver(QueryResult cursor, String query) {
                    if (cursor == null) {
                        return;
                    }

                    // Drop results for a query that is no longer the current one
                    final String currentQuery = StringUtils.nullToEmpty(recipientsManager.getSelectedText());

                    // The match ignores case, so a result for "ann" is still shown when the editor
                    // holds "Ann"; a result for an older query is closed with closeAll instead of
                    // reaching the adapter.
                    if (currentQuery.equalsIgnoreCase(query)) {
                        contactsAdapter.setSearchData(cursor);
                        showResults();
                    } else {
                        cursor.closeAll();
                    }
                }
            };

    /**
     * Server search for at most 100 talkers matching the query.
     */
    private DebouncedTask<String, TalkersEnvelope> talkersLoader =
            new ApiTask<String, TalkersEnvelope>() {

                @Override
                protected TalkersEnvelope compute(String query) throws ApiException {
                    return getApp().getApiClient()
                            .searchTalkers(query, 100
                            );
                }

                @Override
                protected void deliverWithError(TalkersEnvelope talkers,
                        String query,
                        ApiException exception) {
                    // The exception is not looked at; only a null envelope stops delivery.
                    if (talkers == null) {
                        return;
                    }

                    final String currentQuery = StringUtils.nullToEmpty(recipientsManager.getSelectedText());
                    if (!currentQuery.equalsIgnoreCase(query)) {
                        // the query has changed meanwhile
                        return;
                    }

                    // Filter out the talkers that are already recipients
                    Set<String> selected = new HashSet<>();
                    // Collects the addresses of current recipients; a talker is dropped if its
                    // address is among them or isTalkerAllowed rejects it, so three talkers with
                    // one already chosen leave two rows.
                    for (Contact contact : recipientsManager.getRecipients()) {
                        selected.add(contact.getAddress());
                    }
                    List<Talker> talkerList = new ArrayList<>(talkers.getTalkers().size());
                    for (Talker talker : talkers.getTalkers()) {
                        if (!selected.contains(talker.getAddress()) && isTalkerAllowed(talker)) {
                            talkerList.add(talker);
                        }
                    }

                    // Set the adapter with the talkers.
                    contactsAdapter.setPeopleResults(talkerList);

                    showResults();
                }
            };

    /**
     * Starts a search only when the selected text differs exactly (case-sensitive) from lastQuery,
     * so moving the cursor inside the same word does not search again; empty text clears lastQuery
     * and hides the list.
     */
    public void refreshSearch() {
        final String query = recipientsManager.getSelectedText();

        if (StringUtils.isEmpty(query)) {
            lastQuery = null;
            hideResults();
        } else if (!query.equals(lastQuery)) {
            lastQuery = query;
            searchTalkers(query);
        }
    }

    /**
     * Returns the selected recipients that have no stored contact id.
     */
    public ArrayList<RecipientInfo> getSelectedComposables() {
        // A recipient with id 0 or below counts as unstored, which covers every id handed out by
        // createRecipient.
        ArrayList<RecipientInfo> selectedComposables = Lists.newArrayList();
        for (Contact contact : recipientsManager.getRecipients()) {
            if (contact.getId() <= 0) {
                selectedComposables.add(
                        new RecipientInfo(contact.getAddress(), contact.getFirstName(),
                                contact.getLastName()));
            }
        }
        return selectedComposables;
    }

    public long[] getSelectedContactIds() {
        // The array is sized from recipientCount and filled in getRecipients order, so both must
        // agree; draft recipients add their non-positive ids too.
        final long[] selected = new long[recipientsManager.recipientCount()];

        int i = 0;
        for (Contact contact : recipientsManager.getRecipients()) {
            selected[i++] = contact.getId();
        }

        return selected;
    }

    public List<Contact> getRecipients() {
        return recipientsManager.getRecipients();
    }

    public boolean hasRecipients() {
        return recipientsManager.recipientCount() > 0;
    }

    /**
     * Besides hiding the list, reloads the adapter and hides the empty view.
     */
    protected void hideResults() {
        filteredContactsList.setVisibility(View.GONE);
        contactsAdapter.reload();
        hideNoContacts();
    }

    protected void hideNoContacts() {
        noContactsView.setVisibility(View.GONE);
    }

    protected void showResults() {
        filteredContactsList.setVisibility(View.VISIBLE);
        // The empty view appears over the visible list whenever the adapter has no rows.
        if (contactsAdapter.getCount() == 0) {
            showNoContacts();
        } else {
            hideNoContacts();
        }
    }

    public void showNoContacts() {
        noContactsView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the chips from stored ids, then appends each saved address: the account's contact
     * for that address when one exists, otherwise a new draft recipient with a fresh id from
     * createRecipient.
     */
    protected void restoreSelection(long[] recipients, ArrayList<RecipientInfo> composeContacts) {
        final List<Contact> selectedList = getStore().findContactsByIdsList(recipients);

        if (composeContacts != null) {


            for (RecipientInfo recipientInfo : composeContacts) {
                Contact contact = AccountManager.getInstance()
                        .requireAccountData()
                        .findContactByAddress(
                                recipientInfo.getAddress()
                        );
                if (contact != null) {
                    selectedList.add(contact);
                } else {
                    selectedList.add(
                            createRecipient(recipientInfo.getAddress(), recipientInfo.getLabel(),
                                    recipientInfo.getKind()
                            )
                    );
                }
            }
        }
        recipientsManager.setRecipients(selectedList);
        // Reads the list back from the manager so currentRecipients and the manager share one
        // list.
        currentRecipients = recipientsManager.getRecipients();
    }

    /**
     * A null contact is ignored; a selected id is removed, an unselected contact is added and the
     * results list hidden, and afterwards lastQuery is cleared so the next refresh searches even
     * if the text is unchanged.
     */
    public void toggleRecipient(Contact contact) {
        if (contact == null) {
            return;
        }

        final long id = contact.getId();

        if (isSelected(id)) {
            recipientsManager.removeRecipient(id);
        } else {
            recipientsManager.addRecipient(contact);
            hideResults();
        }

        refreshAdapter();
        updateActionState();
        onSearchUpdated();

        // Forget the last query so the next refresh searches again
        lastQuery = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate so the adapter already exists when bindContactsList attaches it to the
        // list.
        contactsAdapter = new SearchResultsAdapter(getContextOrApp());
    }

    /**
     * Wires the recipients editor; this must run before any method that uses recipientsManager.
     * Tapping anywhere in the recipients container focuses the editor.
     */
    protected void bindRecipientViews(View view) {
        view.findViewById(R.id.compose_recipients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientsManager.focusEditor();
            }
        });

        recipientsEditText =
                view.findViewById(R.id.compose_recipients_edit_text);

        recipientsManager = new RecipientSpanManager(currentRecipients, recipientsEditText);
        recipientsManager.setListener(new RecipientSpanManager.RecipientsRemovedListener() {
            @Override
            public void onRecipientsRemoved(List<Contact> removed) {
                // Removing chips in the editor goes through the same update path as other
                // recipient changes.
                onRecipientsChanged(removed);
            }
        });


        recipientsEditText.addTextChangedListener(new UiUtils.EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while the manager edits the text itself, so span updates do not start
                // searches.
                if (recipientsManager.isUpdating()) {
                    return;
                }
                refreshSearch();
            }
        });

        recipientsEditText.setSelectionListener(new ComposeEditText.SelectionListener() {
            @Override
            public void onCursorMoved(int selectionStart, int selectionEnd) {
                if (recipientsManager.isUpdating()) {
                    return;
                }
                refreshSearch();
            }

            @Override
            public void onDone() {
                // The done key clicks the row at position 1, so it does nothing unless the adapter
                // holds at least two rows.
                if (contactsAdapter.getCount() >= 2) {
                    filteredContactsList.performItemClick(null, 1,
                            filteredContactsList.getItemIdAtPosition(1)
                    );
                }
            }
        });

        // Add the typed address when the editor loses focus
        recipientsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus turns leftover typed text into a recipient when it is a valid
                // email; in both cases the spans are refreshed and the search rerun.
                if (!hasFocus) {
                    addAddress(recipientsManager.getSelectedText());
                }

                recipientsManager.refresh();
                refreshSearch();
            }
        });
    }

    /**
     * Text that is not a valid email is ignored; a valid one becomes a draft recipient with no
     * names and the next non-positive id.
     */
    protected void addAddress(String address) {
        if (!Contact.isValidEmail(address)) {
            return;
        }

        Contact contact = createRecipient(address, null, null);

        recipientsManager.addRecipient(contact);
        updateActionState();
        onSearchUpdated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contactsAdapter.reload();
    }

    /**
     * Both loaders get the same query and each drops its own result if the editor text has changed
     * by delivery time.
     */
    protected void searchTalkers(String query) {
        getApp().getDispatcher().execute(contactsLoader, query);
        getApp().getDispatcher().execute(talkersLoader, query);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the focus listener so a focus change during view teardown no longer calls
        // addAddress.
        recipientsEditText.setOnFocusChangeListener(null);
    }

    /**
     * Adds the given address as a recipient and hides the results.
     */
    public void selectInviteAddress(String query) {
        addAddress(query);
        hideResults();
        onSearchUpdated();
    }

    @Override
    public void onPause() {
        super.onPause();

        final Bundle state = getArguments();
        // Writes into getArguments, so the fragment needs an arguments bundle; restoreState reads
        // the same two keys back.
        state.putLongArray("selectedContactIds", getSelectedContactIds());
        state.putParcelableArrayList("selectedComposableContacts", getSelectedComposables());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the chips from what onPause saved, then refreshes the adapter, search and
        // action state.
        restoreState(getArguments());
        refreshAdapter();
        refreshSearch();
        updateActionState();
    }

    protected void restoreState(Bundle bundle) {
        long[] recipients = bundle.getLongArray("selectedContactIds");
        ArrayList<RecipientInfo> composeContacts = bundle.getParcelableArrayList(
                "selectedComposableContacts");
        restoreSelection(recipients, composeContacts);
    }

    public boolean isSelected(long contactId) {
        // indexOfRecipient returns -1 when no recipient has this id.
        return recipientsManager.indexOfRecipient(contactId) != -1;
    }

    protected void bindContactsList(View view) {
        filteredContactsList =
                view.findViewById(R.id.compose_filteredContacts_list);
        filteredContactsList.setAdapter(contactsAdapter);
        filteredContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A ConversationInfo row goes to onGroupClicked, a Contact row is toggled, and any
                // other row is treated as an address String to invite.
                final Object item = adapterView.getItemAtPosition(position);

                if (item instanceof ConversationInfo) {
                    onGroupClicked((ConversationInfo) item);
                } else if (item instanceof Contact) {
                    Contact contact = (Contact) item;
                    // A contact with id 0 is not stored yet: with createdAt also 0 the click is
                    // ignored; otherwise it is saved and loaded again by address so
                    // toggleRecipient gets the stored copy.
                    if (contact.getId() == 0) {
                        if (contact.getCreatedAt() == 0) {
                            return;
                        }

                        // Store the contact, then load it again by address
                        getApp().requireAccountData().saveContacts(Lists.newArrayList(contact));
                        contact = getApp().requireAccountData()
                                .findContactByAddress(contact.getAddress());
                    }
                    toggleRecipient(contact);
                } else {
                    // Rows for which findAdapterIndex returns false are ignored.
                    if (!contactsAdapter.findAdapterIndex(position)) {
                        return;
                    }

                    final String address = (String) item;
                    selectInviteAddress(address);
                }
            }
        });
        KeyboardUtils.hideKeyboardOnScroll(filteredContactsList);

        noContactsView =
                view.findViewById(R.id.compose_no_contacts_view);
    }

    protected Contact createRecipient(String address, String firstName, String lastName) {
        final Contact.ContactBuilder builder = Contact.newBuilder(address);
        builder.setFirstName(firstName);
        builder.setLastName(lastName);
        // Post-decrement: starting from 0, the first draft gets id 0, the next -1, then -2.
        builder.setId(nextDraftId--);
        return builder.build();
    }

    protected void onRecipientsChanged(List<Contact> recipients) {
        updateActionState();
        refreshAdapter();
        onSearchUpdated();
    }

    protected void onSearchUpdated() {
    }

    /**
     * Queries the store with a name filter, isAlpha as the enabled flag, the given ids and the
     * store's contacts source as sort order.
     */
    protected QueryResult createRequest(String name, boolean isAlpha,
            long[] excludeIds) {
        final ConversationStore cs = getStore();

        final QueryOptions.Builder builder = QueryOptions.builder();

        builder.setName(name);
        builder.setEnabled(isAlpha);
        builder.setIds(excludeIds);
        builder.setSortOrder(cs.getContactsSource());

        return cs.query(builder.build());
    }

    /**
     * Called by contactsLoader for each query; returning null means no local results are shown.
     */
    protected abstract QueryResult createLoader(String query);

    protected abstract void updateActionState();

    protected abstract void refreshAdapter();

    protected void onGroupClicked(ConversationInfo group) {
        // no-op
    }

    /**
     * Every talker is allowed unless a subclass overrides this.
     */
    protected boolean isTalkerAllowed(Talker talker) {
        return true;
    }

}
