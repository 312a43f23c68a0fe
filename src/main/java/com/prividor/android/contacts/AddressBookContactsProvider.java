/*
 * Builds the address book from one query over every contact data row, sorted by contact id. The
 * first row seen for an id creates the contact from its id, display name and photo URI, and each
 * email, phone or structured-name row then adds to it. A LinkedHashMap keeps the contacts in the
 * order of their first row, so the result follows the cursor's order.
 */
package com.prividor.android.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's address book: each contact with its name, emails and phones (labelled by their type), read from
 * the contacts provider's data rows. Reading it needs READ_CONTACTS, else the provider throws SecurityException.
 */
public class AddressBookContactsProvider implements ContactsProvider
{
    /**
     * Column positions read below: 0 contact id, 1 display name, 2 photo URI, 3 MIME type, 4 to 6
     * the generic data columns DATA1 to DATA3.
     */
    private static final String[] PROJECTION = {
            Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3
    };

    private final Context context;

    public AddressBookContactsProvider (Context context)
    {
        this.context = context;
    }

    /** Every contact of the address book; the query is not used to narrow them. */
    @Override
    public List<AddressBookContact> getContacts (String query) throws SecurityException
    {
        Map<String, AddressBookContact> contacts = new LinkedHashMap<>();
        Resources resources = context.getResources();
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, PROJECTION, null, null, Data.CONTACT_ID);
        if (cursor == null)
        {
            // A null cursor yields an empty list rather than an error.
            return new ArrayList<>();
        }
        try
        {
            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                AddressBookContact contact = contacts.get(id);
                if (contact == null)
                {
                    // A contact is created by its first row of any MIME type, so a contact whose
                    // rows are all of other kinds still appears, with no emails or phones.
                    contact = new AddressBookContact(id, cursor.getString(1), cursor.getString(2));
                    contacts.put(id, contact);
                }
                String type = cursor.getString(3);
                if (Email.CONTENT_ITEM_TYPE.equals(type))
                {
                    // For emails and phones DATA2 holds the type code, turned into a localised
                    // label, and DATA1 holds the address or number.
                    contact.addEmail(Email.getTypeLabel(resources, cursor.getInt(5), null).toString(), cursor.getString(4));
                }
                else if (Phone.CONTENT_ITEM_TYPE.equals(type))
                {
                    contact.addPhone(Phone.getTypeLabel(resources, cursor.getInt(5), null).toString(), cursor.getString(4));
                }
                else if (StructuredName.CONTENT_ITEM_TYPE.equals(type))
                {
                    // For a structured name, DATA2 is the given name and DATA3 the family name.
                    contact.setName(cursor.getString(5), cursor.getString(6));
                }
            }
        }
        finally
        {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
