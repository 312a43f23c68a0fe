/*
 * Returns address book contacts for a query string and may throw SecurityException.
 */
package com.prividor.android.contacts;

import java.util.List;

public interface ContactsProvider
{
    List<AddressBookContact> getContacts(String query) throws SecurityException;
}
