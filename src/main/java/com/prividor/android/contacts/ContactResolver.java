/*
 * Loads a contact by row id and replaces its nickname with a name chosen by comparing it with
 * other stored contacts. loadContact first fetches the active row, then resolveDisplayName runs up
 * to two lookups through the lazily created ContactQueries. Each lookup ignores rows whose NAME
 * column equals the contact's address.
 */
package com.prividor.android.contacts;

import android.database.sqlite.SQLiteDatabase;

import app.database.tables.ContactTable.ContactColumns;
import app.database.tables.ContactTable.ContactQuery;
import app.model2.Contact;

public class ContactResolver {
    private ContactQueries queries;

    /**
     * Returns null when no active row has this id; otherwise it returns a rebuilt copy whose
     * nickname is the resolved name.
     */
    public Contact loadContact(SQLiteDatabase db, long rowId) {
        Contact contact = getQueries().queryByRowId(db, rowId);
        if (contact == null) {
            return null;
        }
        String displayName = resolveDisplayName(db, contact);
        Contact.ContactBuilder b = contact.toBuilder();
        b.setNickname(displayName);
        return b.build();
    }

    // Picks the shortest name that still tells this contact apart from others
    public String resolveDisplayName(final SQLiteDatabase db,
                                     final Contact contact) {
        if (contact == null) {
            return null;
        }
        // If no other contact shares the first name, the first name is returned. If some share it
        // but none also share the last-name initial, the short name is returned. Otherwise the
        // full display name is returned. For example, Ann Lee listed beside Ann Moss gets the
        // short name.
        final Contact first = getQueries().queryByName(db, contact);
        if (first == null) {
            return contact.getFirstName();
        }
        final Contact second = getQueries().queryByNameAndDetail(db, contact);
        if (second == null) {
            return contact.getShortName();
        }
        return contact.getDisplayName();
    }


    private ContactQueries getQueries() {
        if (queries == null) {
            queries = new ContactQueries();
        }
        return queries;
    }

    static class ContactQueries {

        Contact queryByName(SQLiteDatabase db, Contact contact) {
            return ContactQuery.SINGLE
                    .whereNotEquals(ContactColumns.NAME, contact.getAddress())
                    .byFirstName(contact.getFirstName())
                    .first(db);
        }

        Contact queryByNameAndDetail(SQLiteDatabase db,
                                     Contact contact) {
            return ContactQuery.SINGLE
                    .whereNotEquals(ContactColumns.NAME, contact.getAddress())
                    .byFirstName(contact.getFirstName())
                    .byLastNameInitial(contact.getLastName())
                    .first(db);
        }

        Contact queryByRowId(SQLiteDatabase db, long rowId) {
            return ContactQuery.ACTIVE_ONLY
                    .byId(Long.valueOf(rowId))
                    .first(db);
        }
    }
}
