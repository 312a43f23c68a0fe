/*
 * Checks the upload of the device address book and the resolution of contact nicknames. The first
 * test registers AddressBook under the contacts authority, so the queries the app makes through
 * its content resolver read rows the test inserted. It then signs in and reads back what the stub
 * server received. The second test saves three contacts in the account's store and checks the
 * nickname each one resolves to.
 */
package com.prividor.android.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.fasterxml.jackson.databind.JsonNode;
import com.prividor.android.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import app.cache.query.ConversationStore;
import app.model2.Contact;
import stubs.api.ApiServer;

/** Job 45: the device's address book is read from the contacts provider and uploaded once the account is verified. */
public class ContactSyncTest extends AppTestBase {

    /** The device's contacts provider: its data rows (one a name, email or phone of a contact). */
    public static class AddressBook extends ContentProvider {
        /**
         * Each provider instance gets its own in-memory database, because create(null) keeps
         * nothing on disk, so it starts empty.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Columns mirror the ContactsContract.Data names the test writes: contact_id groups
            // rows into one contact, and data1 and data2 hold the value and its type code.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, photo_uri TEXT,"
                    + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored: every query reads the single data table, with the caller's
            // projection, selection, arguments and order passed straight through.
            return db.query("data", projection, selection, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the caller's URI; SQLiteDatabase.insert returns -1
            // when the insert fails, and that value would be appended as it is.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows; the tests only insert and query.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes one data row per call, with the int type code in DATA2. The insert goes through the
     * app's content resolver, so it reaches whichever provider holds the contacts authority.
     */
    private void addRow(long contactId, String name, String mimeType, String value, int type) {
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, contactId);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, value);
        row.put(Data.DATA2, type);
        app.getContentResolver().insert(Data.CONTENT_URI, row);
    }

    @Test
    public void addressBookIsUploadedOnSignIn() {
        // The provider must be registered and filled before signIn, since the upload under test is
        // expected to follow sign-in.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        addRow(7, "Dana Fox", Email.CONTENT_ITEM_TYPE, "dana@fox.example", Email.TYPE_WORK);
        addRow(7, "Dana Fox", Phone.CONTENT_ITEM_TYPE, "+14155550177", Phone.TYPE_MOBILE);
        addRow(9, "Eli Park", Email.CONTENT_ITEM_TYPE, "eli@park.example", Email.TYPE_HOME);

        signIn(ME);

        waitUntil(() -> !ApiServer.contactsOf(ME).isEmpty());
        List<JsonNode> uploaded = ApiServer.contactsOf(ME);
        // Three rows under contact ids 7 and 9 must upload as two contacts, with Dana's email and
        // phone grouped together. Their type codes are expected back as the labels Work, Mobile
        // and Home.
        assertEquals(uploaded.toString(), 2, uploaded.size());
        assertEquals("Dana Fox", uploaded.get(0).path("display_name").asText());
        assertEquals("dana@fox.example", uploaded.get(0).path("emails").get(0).path("Work").asText());
        assertEquals("+14155550177", uploaded.get(0).path("phones").get(0).path("Mobile").asText());
        assertEquals("eli@park.example", uploaded.get(1).path("emails").get(0).path("Home").asText());
    }

    @Test
    public void aContactIsNamedByTheShortestNameThatTellsItApart() {
        signIn(ME);
        ConversationStore store = account().requireAccountData();
        Contact bob = store.saveContact(Contact.newBuilder("bob@acme.example").setFirstName("Bob").setLastName("Stone").build());
        store.saveContact(Contact.newBuilder("bo@acme.example").setFirstName("Bob").setLastName("Reed").build());
        // Two contacts share the first name Bob, so Bob Stone is expected as Bob S, his first name
        // plus last initial; Cy's first name is unique and is kept bare.
        Contact cy = store.saveContact(Contact.newBuilder("cy@acme.example").setFirstName("Cy").setLastName("Lee").build());
        assertEquals("Cy", store.resolveContact(cy.getId()).getNickname());
        assertEquals("Bob S", store.resolveContact(bob.getId()).getNickname());
    }
}
