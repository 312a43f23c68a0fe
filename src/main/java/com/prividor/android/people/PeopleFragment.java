package com.prividor.android.people;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.inbox.InboxTabFragment;

import app.core.TaskScheduler;
import app.database.tables.ContactTable;
import app.status.DirectoryPageResult;

/**
 * The People tab: the company directory in the order the server lists it. Opening the tab fetches
 * the directory again; tapping a person opens their panel, or a new conversation with them.
 */
public class PeopleFragment extends InboxTabFragment {

    private ContactsAdapter contactsAdapter;

    private final TaskScheduler.DebouncedTask<Void, ContactTable.ContactCursor> contactsLoader =
            new TaskScheduler.DebouncedTask<Void, ContactTable.ContactCursor>() {
                @Override
                public ContactTable.ContactCursor process(Void input) {
                    return getStore().queryContactCursor(getStore().getNewContactsQuery());
                }

                @Override
                public void deliver(ContactTable.ContactCursor cursor, Void input) {
                    contactsAdapter.bindWithSortOrder(cursor, getStore().getContactsSource());
                    if (cursor.getCount() > 0) {
                        setContentShown(true, true);
                    }
                }
            };

    public PeopleFragment() {
        super(R.layout.fragment_people);
    }

    public static Fragment newInstance() {
        Fragment fragment = new PeopleFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactsAdapter = new ContactsAdapter();
        getApp().getSyncManager().startDirectoryFetch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(contactsAdapter);
    }

    @Override
    protected ListAdapter createSearchAdapter() {
        return contactsAdapter;
    }

    @Override
    public View loadPermissions() {
        return null;
    }

    @Override
    public void loadContent() {
        getApp().getDispatcher().execute(contactsLoader, null);
    }

    /** A page of the directory has been stored. */
    public void onEventMainThread(DirectoryPageResult directoryPage) {
        if (isContentReady()) {
            loadContent();
        }
    }

    @Override
    protected int hasFavoriteResults() {
        return 3;
    }

    @Override
    protected int getMenuGroupId() {
        return 3;
    }
}
