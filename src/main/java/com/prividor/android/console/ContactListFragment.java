/*
 * Shows a searchable list of contacts, with the query and toolbar title supplied by subclasses
 * through buildNoResultsMessage and title. onActivityCreated builds the one ContactsAdapter and
 * binds it to the unfiltered query, and both adapter factories hand back that same instance. Each
 * resume, and each refreshResults while resumed, calls startSearch. startSearch narrows the
 * subclass query by any search text, rebinds the adapter, puts the row count in the toolbar title
 * and toggles the no-results view. Tapping a row opens that contact's details screen.
 */
package com.prividor.android.console;

import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prividor.android.R;
import com.prividor.android.activity.SearchableListFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.people.ContactsAdapter;

import app.database.tables.ContactTable;
import app.model2.Contact;
import app.util.ActivityTransitions;

public abstract class ContactListFragment extends SearchableListFragment
{

    /**
     * Created in onActivityCreated and returned by both adapter factories, so it is still null
     * before that callback runs.
     */
    private ContactsAdapter contactsAdapter;

    public ContactListFragment()
    {
        super(R.layout.fragment_group_selection, R.menu.group_selection_menu, R.id.group_selection_search);
    }

    @Override protected void performSearch(String query)
    {
    }

    @Override protected ListAdapter createSearchAdapter()
    {
        return contactsAdapter;
    }

    @Override protected ListAdapter createDefaultAdapter()
    {
        return contactsAdapter;
    }

    @Override protected void refreshResults()
    {
        // When isResumed() is true, the list reloads with no filter.
        if (isResumed())
        {
            startSearch(null);
        }
    }

    /**
     * The contact is read from the row view's tag, the ContactsAdapter view holder, not looked up
     * by position.
     */
    @Override public void onListItemClick(ListView l, View v, int position, long id)
    {
        Contact contact = ((ContactsAdapter.ContactViewHolder) v.getTag()).contact;
        startActivity(ContactDetailsActivity.newIntent(getActivity(), contact.getAddress()));
        ActivityTransitions.slideRightToLeft(getActivity());
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        contactsAdapter = new ContactsAdapter();
        contactsAdapter.bindWithSortOrder(getStore().queryContactCursor(buildNoResultsMessage()), getStore().getContactsSource());

        setListAdapter(contactsAdapter);
        setHasOptionsMenu(true);
    }

    /**
     * A null or empty query leaves the subclass query as it is. The result count sets the title:
     * three matches under the title "Relevant Talkers" give "Relevant Talkers (3)", and zero
     * matches show the no-results view.
     */
    @Override protected void startSearch(String query)
    {
        ContactNameField sortOrder = getStore().getContactsSource();
        ContactTable.ContactQuery baseQuery = buildNoResultsMessage();

        if (query != null && query.length() > 0)
        {
            baseQuery = baseQuery.search(query);
        }

        // This cursor serves only to read the count and is closed right after; the adapter gets
        // its own cursor from a second run of the same query.
        CursorWrapper cursor = getStore().queryContactCursor(baseQuery);
        contactsAdapter.bindWithSortOrder(getStore().queryContactCursor(baseQuery), sortOrder);
        int resultSize = cursor.getCount();
        cursor.close();

        // getActivity() returns null once the fragment is detached, and the title update is
        // skipped in that case.
        ToolbarActivity activity = (ToolbarActivity) getActivity();

        if (null != activity)
        {
            activity.setToolbarTitle(title() + " (" + resultSize + ")");
        }

        if (resultSize == 0)
        {
            showNoResults();
        }
        else
        {
            hideNoResults();
        }
    }

    public abstract String title();

    public abstract ContactTable.ContactQuery buildNoResultsMessage();

    /**
     * Reloads every time the screen returns to the foreground, with any search text dropped.
     */
    @Override public void onResume()
    {
        super.onResume();
        startSearch(null);
    }
}
