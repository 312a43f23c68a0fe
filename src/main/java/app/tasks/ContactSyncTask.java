package app.tasks;

import com.prividor.android.contacts.ContactsProvider;

import app.core.AccountManager;

/**
 * Uploads the device address book of a verified account, so the server can match its people.
 */
public class ContactSyncTask extends BaseTask {

    @Override
    protected void execute() throws Exception {
        AccountManager manager = AccountManager.getInstance();
        ContactsProvider provider = manager.getContacts();
        if (provider != null && manager.isVerified()) {
            manager.getApiClient().uploadAddressBookContacts(provider.getContacts(null));
        }
    }
}
