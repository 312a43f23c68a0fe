/*
 * Envelope carrying address book contacts. The list is fixed at construction, since the field is
 * final and the class has no setter and no no-argument constructor.
 */
package com.prividor.android.api;

import com.prividor.android.contacts.AddressBookContact;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class ContactsEnvelope extends Envelope {

    private final List<AddressBookContact> _contacts;

    public ContactsEnvelope(List<AddressBookContact> contacts) {
        // Keeps the caller's list reference, so later changes to that list show through
        // getContacts.
        this._contacts = contacts;
    }

    @JsonGetter
    public List<AddressBookContact> getContacts() {
        return _contacts;
    }

}
