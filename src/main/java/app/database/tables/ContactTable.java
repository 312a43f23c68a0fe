/*
 * Stores contacts in the SQLite table contacts. createTable and upgradeSchema keep the schema in
 * step, toContentValues turns a Contact into a row for insertContact, updateContact, saveContact
 * and mergeContact, and ContactCursor.readRow turns the projected columns back into a Contact.
 * ContactQuery composes conditions, ordering and limits on top of QueryBuilder from shared
 * starting points such as DEFAULT and ACTIVE_ONLY, and the conversation queries join contacts with
 * participations. Writes take a domain string that decides the inPrimaryDomain flag;
 * mergeDuplicateContacts gets it from AuthorizationTable.getNormalizedEmail before rewriting rows.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.List;

import app.model2.Contact;
import app.core.util.StringUtils;
import app.core.util.Preconditions;
import com.prividor.android.contacts.ContactNameField;

public abstract class ContactTable extends SqlUtils {

    /**
     * The same name is also written literally in contactProjection and in the SQL of
     * queryConversation and upgradeSchema, so those must change with it.
     */
    protected static final String TABLE_NAME = "contacts";

    /*
     * Columns
     */

    public interface ContactColumns {
        String EMAIL_ADDRESS = "emailAddress";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String NORMALIZED_LAST_NAME = "normalizedLastName";
        String SORT_NAME = "sortString";
        String SECTION_NAME = "sectionName";
        String IN_PRIMARY_DOMAIN = "inPrimaryDomain";
        String SORT_NAME_LAST = "sortString_lastName";
        String SECTION_NAME_LAST = "sectionName_lastName";

        String NAME = EMAIL_ADDRESS;
    }

    /**
     * Several names differ from what they hold: toContentValues writes getCreatedAt into talkerId,
     * getRank into talkerTimestamp and isBot into muted, and readRow reads them back the same way.
     */
    public interface TalkerColumns {
        String ID = "talkerId";
        String TIMESTAMP = "talkerTimestamp";
        String VERIFIED = "talkerVerified";
        String RELEVANCE = "talkerRelevance";
        String NOTIFICATION_METHOD = "notificationMethod";
        String AVATAR_URL = "avatarUrl";
        String PERSONAL = "personalAddress";
        String PHONE_NUMBER = "phoneNumber";
        String MUTED = "muted";
        String DISPLAY_EMAIL_ADDRESS = "displayEmailAddress";
        String PROPERTY_SUMMARY = "propertySummary";
        String STATUS = "talkerStatus";
        String VISIBILITY = "visibility";
    }

    public interface UserColumns {
        String DIRECTORY_VERSION = "directoryVersion";
        String DIRECTORY_INDEX = "directoryIndex";
        String DEACTIVATED = "deactivated";
    }

    public interface InvitationColumns {
        String STATE = "invitationState";
    }

    /**
     * Order matters: toRowArray returns its 19 values in exactly this order, so any change here
     * needs the same change there. Sort, section, normalized last name, primary-domain and
     * directory columns are left out, so readRow never sees them.
     */
    private static final String[] contactColumns = new String[]{
            BaseColumns._ID,
            ContactColumns.NAME,
            ContactColumns.FIRST_NAME,
            ContactColumns.LAST_NAME,
            TalkerColumns.ID,
            TalkerColumns.TIMESTAMP,
            TalkerColumns.VERIFIED,
            UserColumns.DEACTIVATED,
            TalkerColumns.RELEVANCE,
            InvitationColumns.STATE,
            TalkerColumns.NOTIFICATION_METHOD,
            TalkerColumns.AVATAR_URL,
            TalkerColumns.PERSONAL,
            TalkerColumns.PHONE_NUMBER,
            TalkerColumns.MUTED,
            TalkerColumns.PROPERTY_SUMMARY,
            TalkerColumns.STATUS,
            TalkerColumns.DISPLAY_EMAIL_ADDRESS,
            TalkerColumns.VISIBILITY,
    };

    /**
     * Uses the literal "contacts" instead of TABLE_NAME; the two have the same value.
     */
    public static final String[] contactProjection = qualifyAll("contacts", contactColumns);

    /**
     * Each block runs when the database is older than the version that introduced its change, so
     * an old database takes every later step in order. Example: oldVersion 50 adds
     * displayEmailAddress at 53 and visibility at 56 and skips everything earlier. A new column
     * also needs an entry in createTable, and usually in contactColumns, toContentValues,
     * toRowArray and readRow.
     */
    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            // SQLite only allows ADD COLUMN with NOT NULL when a non-NULL default is given, so
            // this column and notificationMethod at version 10 carry defaults that also fill the
            // existing rows.
            db.execSQL("ALTER TABLE contacts ADD COLUMN invitationState INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 10) {
            addColumn(db, TABLE_NAME, TalkerColumns.NOTIFICATION_METHOD, "TEXT", "NOT NULL", "DEFAULT ('email')");
        }
        if (oldVersion < 11) {
            addColumn(db, TABLE_NAME, TalkerColumns.AVATAR_URL, "TEXT");
        }
        if (oldVersion < 15) {
            addColumn(db, TABLE_NAME, ContactColumns.SORT_NAME_LAST, "TEXT");
            addColumn(db, TABLE_NAME, ContactColumns.SECTION_NAME_LAST, "TEXT");
        }
        if (oldVersion < 16) {
            // The old index is dropped first, then rebuilt over both inPrimaryDomain and
            // talkerVerified, matching the composite index that createTable builds.
            execSql(db, "DROP INDEX IF EXISTS contacts_inPrimaryDomain");
            execSql(db, buildIndexSql(TABLE_NAME, false, "inPrimaryDomain", "talkerVerified"));
        }
        if (oldVersion < 17) {
            execSql(db, "DROP INDEX IF EXISTS contacts_emailAddress_unique");
        }
        if (oldVersion < 23) {
            addColumn(db, TABLE_NAME, TalkerColumns.PERSONAL, "INTEGER");
        }
        if (oldVersion < 33) {
            addColumn(db, TABLE_NAME, TalkerColumns.PHONE_NUMBER, "TEXT");
        }
        if (oldVersion < 34) {
            addColumn(db, TABLE_NAME, UserColumns.DEACTIVATED, "INTEGER", "DEFAULT 0");
        }
        if (oldVersion < 35) {
            addColumn(db, TABLE_NAME, UserColumns.DIRECTORY_VERSION, "INTEGER");
            addColumn(db, TABLE_NAME, UserColumns.DIRECTORY_INDEX, "INTEGER");
        }
        if (oldVersion < 41) {
            addColumn(db, TABLE_NAME, TalkerColumns.MUTED, "INTEGER");
        }
        if (oldVersion < 45) {
            addColumn(db, TABLE_NAME, TalkerColumns.PROPERTY_SUMMARY, "TEXT");
        }
        if (oldVersion < 50) {
            addColumn(db, TABLE_NAME, TalkerColumns.STATUS, "TEXT");
        }
        if (oldVersion < 53) {
            addColumn(db, TABLE_NAME, TalkerColumns.DISPLAY_EMAIL_ADDRESS, "TEXT");
        }
        if (oldVersion < 56) {
            addColumn(db, TABLE_NAME, TalkerColumns.VISIBILITY, "TEXT");
        }
    }

    /**
     * mergeDuplicateContacts selects every column in contactProjection, so the columns
     * upgradeSchema adds up to version 56 must already exist when this runs.
     */
    public static void upgradeSchemaLegacy(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 15) {
            mergeDuplicateContacts(db);
        }
    }

    /**
     * Returns without change when no authorization is stored, since getNormalizedEmail then yields
     * null. Otherwise it loads all contacts in batches of 200 ids, looks up the first active
     * contact with the lowercased address, and rewrites the contact with the domain only when
     * there is no match (0) or the match is the contact itself. Example: 450 ids give batches
     * 0-199, 200-399 and 400-449, because Math.min caps the last end at 450.
     */
    public static void mergeDuplicateContacts(SQLiteDatabase db) {
        String domain = AuthorizationTable.getNormalizedEmail(db);
        if (domain == null) return;
        long[] allIds = ContactQuery.DEFAULT.queryIds(db);
        // ids are processed in batches to keep the IN clause small
        final int maxInClause = 200;
        for (int i = 0; i < allIds.length; i += maxInClause) {
            long[] batch = Arrays.copyOfRange(allIds, i, Math.min(i + maxInClause, allIds.length));
            final List<Contact> contacts = ContactQuery.DEFAULT.whereIdIn(batch).list(db);
            for (Contact contact : contacts) {
                long idBy = getActiveIdByEmail(db, contact.getAddress());
                if (idBy == 0 || idBy == contact.getId()) {
                    updateContact(db, contact, domain);
                }
            }
        }
    }

    /**
     * Creates the table at its newest shape plus three indexes: on talkerId, on talkerRelevance,
     * and on inPrimaryDomain with talkerVerified. It must list every column that upgradeSchema
     * adds.
     */
    public static void createTable(SQLiteDatabase db) {
        TableBuilder tb = new TableBuilder(TABLE_NAME);
        tb.addColumn(BaseColumns._ID, "INTEGER", "PRIMARY KEY", "AUTOINCREMENT");
        // The address is NOT NULL and UNIQUE, so insertContact throws on a duplicate; saveContact
        // and mergeContact look the address up first and update instead of inserting when it
        // exists.
        tb.addColumn(ContactColumns.NAME, "TEXT", "NOT NULL", "UNIQUE"); // emailAddress
        tb.addColumn(ContactColumns.FIRST_NAME, "TEXT");
        tb.addColumn(ContactColumns.LAST_NAME, "TEXT");
        // SORT_NAME and SECTION_NAME are NOT NULL, so getFirstLastEmail and getFirstLastInitials
        // must return non-null values or inserts throw.
        tb.addColumn(ContactColumns.SORT_NAME, "TEXT", "NOT NULL");
        tb.addColumn(ContactColumns.SECTION_NAME, "TEXT", "NOT NULL");
        tb.addColumn(ContactColumns.NORMALIZED_LAST_NAME, "TEXT");
        tb.addColumn(ContactColumns.IN_PRIMARY_DOMAIN, "INTEGER", "NOT NULL");
        tb.addColumn(TalkerColumns.ID, "INTEGER");
        tb.addColumn(TalkerColumns.TIMESTAMP, "INTEGER", "NOT NULL");
        tb.addColumn(TalkerColumns.VERIFIED, "INTEGER");
        tb.addColumn(UserColumns.DEACTIVATED, "INTEGER", "DEFAULT 0");
        tb.addColumn(TalkerColumns.RELEVANCE, "REAL", "NOT NULL", "DEFAULT 0.0");
        tb.addColumn(InvitationColumns.STATE, "INTEGER", "NOT NULL", "DEFAULT 0");
        tb.addColumn(TalkerColumns.NOTIFICATION_METHOD, "TEXT", "NOT NULL", "DEFAULT ('email')");
        tb.addColumn(TalkerColumns.AVATAR_URL, "TEXT");
        tb.addColumn(ContactColumns.SORT_NAME_LAST, "TEXT");
        tb.addColumn(ContactColumns.SECTION_NAME_LAST, "TEXT");
        tb.addColumn(TalkerColumns.PERSONAL, "INTEGER");
        tb.addColumn(TalkerColumns.PHONE_NUMBER, "TEXT");
        tb.addColumn(UserColumns.DIRECTORY_VERSION, "INTEGER");
        tb.addColumn(UserColumns.DIRECTORY_INDEX, "INTEGER");
        tb.addColumn(TalkerColumns.MUTED, "INTEGER");
        tb.addColumn(TalkerColumns.PROPERTY_SUMMARY, "TEXT");
        tb.addColumn(TalkerColumns.STATUS, "TEXT");
        tb.addColumn(TalkerColumns.DISPLAY_EMAIL_ADDRESS, "TEXT");
        tb.addColumn(TalkerColumns.VISIBILITY, "TEXT");
        execSql(db, tb.createTableSql());
        execSql(db, buildIndexSql(TABLE_NAME, false, TalkerColumns.ID));
        execSql(db, buildIndexSql(TABLE_NAME, false, TalkerColumns.RELEVANCE));
        execSql(db, buildIndexSql(TABLE_NAME, false, ContactColumns.IN_PRIMARY_DOMAIN, TalkerColumns.VERIFIED));
    }

    /*
     * Database operations
     */

    public static Contact findById(final SQLiteDatabase db, final Long talkerId) {
        // Looks up by the talkerId column, not by _id; a null id returns null without querying.
        return talkerId == null ? null : ContactQuery.SINGLE.byTalkerId(talkerId).first(db);
    }

    public static Contact findByEmail(final SQLiteDatabase db, String email) {
        return ContactQuery.SINGLE.byEmailLowercase(email).first(db);
    }

    public static ContactCursor queryByConversation(SQLiteDatabase db, long conversationId, boolean participating) {
        return queryConversation(db, conversationId, ParticipationTable.orderColumns, participating);
    }

    /**
     * The first ORDER BY term is a comparison that SQLite evaluates to 1 for the primary contact
     * and 0 for the rest, so DESC lists that contact first. Example: primaryContactId 42 with
     * LAST_NAME yields the _id = 42 comparison DESC, then sortString_lastName.
     */
    public static ContactCursor queryByConversationSorted(SQLiteDatabase db, long conversationId,
                                                          ContactNameField order,
                                                          long primaryContactId) {
        // the primary contact is listed first
        String sortColumns = "(" + qualify(TABLE_NAME, BaseColumns._ID) +
                " = " + primaryContactId + ") DESC, ";
        if (order == ContactNameField.FIRST_NAME) {
            sortColumns += ContactTable.ContactColumns.SORT_NAME;
        } else if (order == ContactNameField.LAST_NAME) {
            sortColumns += ContactTable.ContactColumns.SORT_NAME_LAST;
        }
        return queryConversation(db, conversationId, sortColumns, true);
    }

    /**
     * The inner join drops contacts that have no participations row for the conversation;
     * participating adds a filter on participating = 1. The conversation id is bound as a string
     * argument, not concatenated.
     */
    private static ContactCursor queryConversation(SQLiteDatabase db, long conversationId, String sortString, boolean participating) {
        String selection;
        if (participating) {
            selection = "participations.conversationId = ? AND " + qualify("participations", "participating") + " = 1";
        } else {
            selection = "participations.conversationId = ?";
        }
        return new ContactCursor(query(db,
                "contacts INNER JOIN participations ON (contacts._id = participations.contactId)",
                ContactTable.contactProjection,
                selection,
                new String[]{String.valueOf(conversationId)},
                sortString
        ));
    }

    /**
     * Matches by _id when the contact has a positive id, otherwise by the address exactly as
     * given. Every column that toContentValues sets is overwritten, and zero matching rows are not
     * reported.
     */
    public static void updateContact(SQLiteDatabase db, Contact contact, String domain) {
        Preconditions.checkArgument(contact.getAddress(), "Cannot update contact that does not have an email address");
        if (contact.getId() > 0) {
            db.update(TABLE_NAME, toContentValues(contact, domain), BaseColumns._ID + " = ?", toStringArray(contact.getId()));
        } else {
            db.update(TABLE_NAME, toContentValues(contact, domain), ContactColumns.NAME + " = ?", arrayOf(contact.getAddress()));
        }
    }

    /**
     * Acts as an upsert on the lowercased address: when getIdByEmail finds a row (non-zero id) it
     * updates that row and returns its id, otherwise it inserts and returns the new _id. The
     * update goes through updateContact, which matches by the contact's own id when that is
     * positive, not by the id found here.
     */
    public static long saveContact(SQLiteDatabase db, Contact contact, String domain) {
        Preconditions.checkArgument(contact.getAddress(), "Cannot update contact that does not have an email address");
        long id = getIdByEmail(db, contact.getAddress());
        if (id != 0) {
            updateContact(db, contact, domain);
            return id;
        }
        return insertContact(db, contact, domain);
    }

    public static long getIdByEmail(SQLiteDatabase db, String email) {
        return ContactQuery.SINGLE.byEmailLowercase(email).queryFirstId(db);
    }

    /**
     * Same lookup as getIdByEmail, but through ACTIVE_ONLY, so deactivated rows are skipped.
     */
    public static long getActiveIdByEmail(SQLiteDatabase db, String email) {
        return ContactQuery.ACTIVE_ONLY.byEmailLowercase(email).queryFirstId(db);
    }

    /**
     * Inserts when the address is new. Otherwise it updates only when the stored row has 0 in
     * talkerId (read as createdAt) and the incoming contact has no more empty name parts than the
     * stored one, and it returns the stored id in both cases. Example: an incoming contact with
     * only a first name (one empty part) replaces a stored row with both names empty (two); the
     * reverse keeps the stored row.
     */
    public static long mergeContact(SQLiteDatabase db, Contact contact, String domain) {
        Preconditions.checkArgument(contact.getAddress(), "Cannot update contact that does not have an email address");
        Contact existing = findByEmail(db, contact.getAddress());
        if (existing != null) {
            if (existing.getCreatedAt() == 0 && isNotAfter(contact, existing)) {
                updateContact(db, contact, domain);
            }
            return existing.getId();
        }
        return insertContact(db, contact, domain);
    }

    /**
     * Compares countEmpty over first and last name; a tie counts as not after, so an equally
     * complete contact still replaces the stored one.
     */
    private static boolean isNotAfter(Contact contact, Contact existing) {
        int contactEmptyName = StringUtils.countEmpty(contact.getFirstName(), contact.getLastName());
        int existingEmptyName = StringUtils.countEmpty(existing.getFirstName(), existing.getLastName());
        return contactEmptyName <= existingEmptyName;
    }

    public static long insertContact(SQLiteDatabase db, Contact contact, String domain) {
        return db.insertOrThrow(TABLE_NAME, null, toContentValues(contact, domain));
    }

    public static ContentValues toContentValues(final Contact contact, final String domain) {
        final ContentValues values = new ContentValues();
        values.put(ContactColumns.NAME, contact.getAddress());
        values.put(ContactColumns.FIRST_NAME, contact.getFirstName());
        values.put(ContactColumns.LAST_NAME, contact.getLastName());
        values.put(ContactColumns.NORMALIZED_LAST_NAME, contact.getNormalizedLastName());
        // invitationState holds getIndex, and toRowArray places getIndex at the same position.
        values.put(InvitationColumns.STATE, contact.getIndex());
        values.put(ContactColumns.SORT_NAME, contact.getFirstLastEmail());
        values.put(ContactColumns.SECTION_NAME, contact.getFirstLastInitials());
        values.put(ContactColumns.SORT_NAME_LAST, contact.getLastFirstEmail());
        values.put(ContactColumns.SECTION_NAME_LAST, contact.getLastFirstInitials());
        // talkerId holds getCreatedAt and talkerTimestamp holds getRank, matching how readRow
        // reads them.
        values.put(TalkerColumns.ID, contact.getCreatedAt());
        values.put(TalkerColumns.TIMESTAMP, contact.getRank());
        values.put(TalkerColumns.VERIFIED, contact.isVerified());
        values.put(UserColumns.DEACTIVATED, contact.isDeactivated());
        // inPrimaryDomain is recomputed from the caller's domain on every write, so an update with
        // another domain can change it.
        values.put(ContactColumns.IN_PRIMARY_DOMAIN, contact.matchesDomain(domain));
        // Relevance, notification method and the two directory columns are only put when set
        // (relevance above 0, the others non-null). An insert then gets the column default (0.0,
        // 'email', or NULL for the directory columns), and an update leaves the stored value
        // untouched.
        if (contact.getRelevanceScore() > 0) {
            values.put(TalkerColumns.RELEVANCE, contact.getRelevanceScore());
        }
        if (contact.getNotificationMethod() != null) {
            values.put(TalkerColumns.NOTIFICATION_METHOD, contact.getNotificationMethod());
        }
        values.put(TalkerColumns.AVATAR_URL, contact.getAvatarUrl());
        values.put(TalkerColumns.PERSONAL, contact.isPersonal());
        values.put(TalkerColumns.PHONE_NUMBER, contact.getPhoneNumber());
        if (contact.getTimestamp() != null) {
            values.put(UserColumns.DIRECTORY_VERSION, contact.getTimestamp());
        }
        if (contact.getPosition() != null) {
            values.put(UserColumns.DIRECTORY_INDEX, contact.getPosition());
        }
        values.put(TalkerColumns.MUTED, contact.isBot());
        values.put(TalkerColumns.PROPERTY_SUMMARY, contact.getPropertiesSummary());
        values.put(TalkerColumns.STATUS, contact.getStatusJson());
        values.put(TalkerColumns.DISPLAY_EMAIL_ADDRESS, contact.getDisplayAddress());
        // A null visibility is written as an empty string, not SQL NULL.
        values.put(TalkerColumns.VISIBILITY, contact.getVisibility() != null ? contact.getVisibility() : "");
        return values;
    }

    /**
     * The max() aggregate over SINGLE covers every row, deactivated or not, and SQLite answers it
     * with one row even on an empty table. The cursor is closed in finally on every path,
     * including the early return.
     */
    public static long getMaxDirectoryVersion(SQLiteDatabase db) {
        CursorWrapper c = ContactQuery.SINGLE.selectColumns("max(" + UserColumns.DIRECTORY_VERSION + ")").query(db);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return 0;
    }

    /*
     * Model operations
     */

    public static Object[] toRowArray(Contact contact) {
        // Booleans become 1 or 0 explicitly here; the status slot takes getActiveStatus, whereas
        // toContentValues writes getStatusJson into that column.
        return new Object[] {
                contact.getId(),
                contact.getAddress(),
                contact.getFirstName(),
                contact.getLastName(),
                contact.getCreatedAt(),
                contact.getRank(),
                contact.isVerified() ? 1 : 0,
                contact.isDeactivated() ? 1 : 0,
                contact.getRelevanceScore(),
                contact.getIndex(),
                contact.getNotificationMethod(),
                contact.getAvatarUrl(),
                contact.isPersonal() ? 1 : 0,
                contact.getPhoneNumber(),
                contact.isBot() ? 1 : 0,
                contact.getPropertiesSummary(),
                contact.getActiveStatus(),
                contact.getDisplayAddress(),
                contact.getVisibility(),
        };
    }

    /*
     * Database entities
     */

    public final static class ContactQuery extends QueryBuilder<ContactQuery> {
        /**
         * Static fields initialise in textual order, so ACTIVE and ACTIVE_ONLY must stay below
         * DEFAULT and SINGLE, from which they are built; ACTIVE_ONLY adds deactivated = 0 to the
         * one-row limit.
         */
        public static final ContactQuery DEFAULT = new ContactQuery();
        public static final ContactQuery ACTIVE = DEFAULT.excludeDeactivated();
        public static final ContactQuery SINGLE = new ContactQuery(null, null, null, null, null, null, 1);
        public static final ContactQuery ACTIVE_ONLY = SINGLE.excludeDeactivated();

        private ContactQuery() {
            this(null, null, null, null, null, null, null);
        }

        private ContactQuery(ContactQuery query, String[] columns, String andWhere,
                             String[] whereArgs, String orderBy, String groupBy, Integer limit) {
            super(query, columns, andWhere, whereArgs, orderBy, groupBy, limit);
        }

        @Override
        public String[] getColumns() {
            String[] projection = super.getColumns();
            return projection == null ? contactProjection : projection;
        }

        /**
         * Only the email column is selected, so it sits at index 0; the array is sized from
         * getCount before the loop fills it row by row.
         */
        public String[] getEmailAddresses(SQLiteDatabase db) {
            Cursor cursor = selectColumns(ContactColumns.NAME).query(db);
            String[] emails;
            try {
                emails = new String[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    emails[i] = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
            return emails;
        }

        /**
         * A null or empty id array leaves the query unchanged; otherwise it orders by the inClause
         * expression over _id, descending.
         */
        public ContactQuery orderByIds(long[] ids) {
            if (ids == null || ids.length == 0) return this;
            return orderBy(inClause(qualify(TABLE_NAME, BaseColumns._ID), ids) + " DESC");
        }

        /**
         * Passes the filter to whereAnyEquals over the first-last sort string, the address, the
         * display address and the normalized last name.
         */
        public ContactQuery search(String filter) {
            return whereAnyEquals(filter,
                    ContactColumns.SORT_NAME,
                    ContactColumns.NAME,
                    TalkerColumns.DISPLAY_EMAIL_ADDRESS,
                    ContactColumns.NORMALIZED_LAST_NAME);
        }

        public ContactQuery byTalkerId(Long id) {
            return whereEquals(TalkerColumns.ID, id);
        }

        public ContactQuery byTalkerVerified(boolean verified) {
            return verified ? whereTrue(TalkerColumns.VERIFIED) : whereFalse(TalkerColumns.VERIFIED);
        }

        public ContactQuery excludeDeactivated() {
            return whereEquals(UserColumns.DEACTIVATED, 0L);
        }

        public ContactQuery excludeHidden() {
            return whereNotEquals(TalkerColumns.VISIBILITY, "hidden");
        }

        public ContactQuery sortByDirectoryIndex() {
            return orderBy(UserColumns.DIRECTORY_INDEX + " ASC");
        }

        public List<Contact> list(SQLiteDatabase db) {
            return query(db).readAll();
        }

        /**
         * Keeps only rows whose notificationMethod is not 'app'.
         */
        public ContactQuery byNotificationApp() {
            return whereNotEquals(TalkerColumns.NOTIFICATION_METHOD, "app");
        }

        /**
         * Orders descending by inPrimaryDomain and adds no condition.
         */
        public ContactQuery requireInPrimaryDomain() {
            return orderByDesc(ContactColumns.IN_PRIMARY_DOMAIN);
        }

        public ContactQuery requireTalkerRelevance() {
            return orderByDesc(TalkerColumns.RELEVANCE);
        }

        public ContactQuery sortByVerified() {
            return orderBy(TalkerColumns.VERIFIED + " DESC");
        }

        /**
         * SQLite's = compares text case-sensitively by default, so this only matches rows whose
         * stored address is lowercase; a null email stays null.
         */
        public ContactQuery byEmailLowercase(String email) {
            return whereEquals(ContactColumns.NAME, email == null ? null : email.toLowerCase());
        }

        public ContactQuery byLastNameInitial(String firstLetter) {
            // Uses only the first character as a LIKE prefix, e.g. "Smith" gives "S%"; a blank
            // argument returns DEFAULT.
            if (StringUtils.isBlank(firstLetter)) return DEFAULT;
            return whereLike(ContactColumns.LAST_NAME, firstLetter.charAt(0) + "%");
        }

        public ContactQuery byFirstName(String firstName) {
            return whereEquals(ContactColumns.FIRST_NAME, firstName);
        }

        public ContactQuery byEmail(String email) {
            return whereEquals(ContactColumns.NAME, email);
        }

        /**
         * Combines whereAtLeast on directoryVersion with ascending directoryIndex order.
         */
        public ContactQuery byDirectoryVersion(long directoryVersion) {
            return whereAtLeast(UserColumns.DIRECTORY_VERSION, directoryVersion).sortByDirectoryIndex();
        }

        public ContactQuery byId(Long id) {
            return whereEquals(BaseColumns._ID, id);
        }

        public ContactQuery byPrimaryDomain(boolean primary) {
            return primary ? whereTrue(ContactColumns.IN_PRIMARY_DOMAIN) :
                    whereFalse(ContactColumns.IN_PRIMARY_DOMAIN);
        }

        /**
         * The relevance order is applied before the name order.
         */
        public ContactQuery sortByName(ContactNameField order) {
            return requireTalkerRelevance().orderByName(order);
        }

        public Contact first(SQLiteDatabase db) {
            return query(db).readFirst();
        }

        public ContactQuery orderByName(ContactNameField order) {
            String sortString = order == ContactNameField.LAST_NAME ?
                    ContactColumns.SORT_NAME_LAST :
                    ContactColumns.SORT_NAME;
            return orderBy(sortString);
        }

        /**
         * A contact counts as named when either its first or last name is non-empty; IFNULL turns
         * NULL into '' so that LENGTH gives 0 instead of NULL.
         */
        public ContactQuery hasName() {
            return withSelection("LENGTH(IFNULL(" + qualify(TABLE_NAME, ContactColumns.FIRST_NAME) +
                    ", '')) > 0 OR LENGTH(IFNULL(" +
                    qualify(TABLE_NAME, ContactColumns.LAST_NAME) + ", '')) > 0");
        }

        @Override
        public String getTable() {
            return TABLE_NAME;
        }

        @Override
        protected ContactQuery newInstance(String[] columns, String andWhere, String[] whereArgs,
                                           String orderBy, String groupBy, Integer limit) {
            // Passes this as the parent, so the new instance is chained to the current query.
            return new ContactQuery(this, columns, andWhere, whereArgs, orderBy, groupBy, limit);
        }

        @Override
        public ContactCursor query(SQLiteDatabase db) {
            // Wraps the base cursor so that readFirst and readAll yield Contact objects.
            return new ContactCursor(super.query(db));
        }
    }

    public static class ContactCursor extends EntityCursor<Contact> {

        public ContactCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public Contact readRow() {
            // Returns null when the cursor is not on a row.
            if (isBeforeFirst() || isAfterLast()) return null;
            // The address goes straight to newBuilder; talkerId becomes createdAt, talkerTimestamp
            // becomes rank, and muted feeds setMutedBoxed.
            Contact.ContactBuilder builder = Contact.newBuilder(columnString(ContactColumns.NAME));
            builder.setId(columnLong(BaseColumns._ID));
            builder.setFirstName(columnString(ContactColumns.FIRST_NAME));
            builder.setLastName(columnString(ContactColumns.LAST_NAME));
            builder.setCreatedAt(columnLong(TalkerColumns.ID));
            builder.setVerified(columnBoolean(TalkerColumns.VERIFIED));
            builder.setDeactivated(columnBoolean(UserColumns.DEACTIVATED));
            builder.setRank(columnLong(TalkerColumns.TIMESTAMP));
            builder.setRelevanceScore(columnDouble(TalkerColumns.RELEVANCE));
            builder.setNotificationMethod(columnString(TalkerColumns.NOTIFICATION_METHOD));
            builder.setAvatarUrl(columnString(TalkerColumns.AVATAR_URL));
            builder.setPersonal(columnBoolean(TalkerColumns.PERSONAL));
            builder.setPhoneNumber(columnString(TalkerColumns.PHONE_NUMBER));
            builder.setMutedBoxed(columnBoolean(TalkerColumns.MUTED));
            builder.setPropertiesSummary(columnString(TalkerColumns.PROPERTY_SUMMARY));
            builder.setStatusJson(columnString(TalkerColumns.STATUS));
            builder.setDisplayAddress(columnString(TalkerColumns.DISPLAY_EMAIL_ADDRESS));
            builder.setVisibility(columnString(TalkerColumns.VISIBILITY));
            return builder.build();
        }
    }

    public static class ContactSortHolder {
        public final EntityCursor<Contact> cursor;

        public ContactSortHolder(EntityCursor<Contact> cursor,
                                 ContactNameField nameField) {
            this.cursor = cursor;
        }
    }
}
