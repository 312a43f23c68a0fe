/*
 * Keeps location and phone number pairs in their own table and maps them to PhoneNumberInfo.
 * PhoneNumberQuery builds chainable queries whose PhoneNumberCursor reads rows into models, and
 * the static methods insert, update or delete rows one at a time or by id. The table is created
 * for new databases and for databases upgraded from versions below 32.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.model2.PhoneNumberInfo;

public class PhoneNumberTable extends SqlUtils {
    private static final String TABLE = "prividor_phone_numbers";

    /**
     * Default projection when a PhoneNumberQuery chooses no columns.
     */
    private static final String[] COLUMNS = qualifyAll(TABLE,
            "_id",
            "location",
            "phoneNumber"
    );

    /**
     * Both data columns are NOT NULL, so a model with a null location or number cannot be stored.
     */
    public static void createTable(SQLiteDatabase database) {
        final TableBuilder builder = new TableBuilder(TABLE);

        builder.addColumn("_id", "INTEGER", "PRIMARY KEY", "AUTOINCREMENT");
        builder.addColumn("location", "TEXT", "NOT NULL");
        builder.addColumn("phoneNumber", "TEXT", "NOT NULL");

        execSql(database, builder.createTableSql());
    }

    /**
     * The table appeared at version 32, so only older databases need it created. For example,
     * upgrading from 31 creates it, and upgrading from 32 does nothing.
     */
    public static void upgradeTable(SQLiteDatabase database, int versionFrom, int versionTo) {
        if (versionFrom < 32) {
            createTable(database);
        }
    }

    /**
     * Each refinement yields a new instance through newInstance, linked to its parent; INSTANCE is
     * the empty starting query.
     */
    public static final class PhoneNumberQuery extends QueryBuilder<PhoneNumberQuery> {
        private PhoneNumberQuery() {
            this(null, null, null, null, null, null, null);
        }

        public static final PhoneNumberQuery INSTANCE = new PhoneNumberQuery();

        static {
            new PhoneNumberQuery(null, null, null, null, null, null, 1);
        }

        private PhoneNumberQuery(PhoneNumberQuery parent, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
            super(parent, columns, selection, selectionArgs, groupBy, orderBy, limit);
        }

        @Override
        public PhoneNumberCursor query(SQLiteDatabase database) {
            return new PhoneNumberCursor(super.query(database));
        }

        public List<PhoneNumberInfo> queryAll(SQLiteDatabase database) {
            return query(database).readAll();
        }

        @Override
        protected PhoneNumberQuery newInstance(String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
            return new PhoneNumberQuery(this, columns, selection, selectionArgs, groupBy, orderBy, limit);
        }

        @Override
        public String getTable() {
            return TABLE;
        }

        @Override
        public String[] getColumns() {
            final String[] columns = super.getColumns();
            return columns == null ? COLUMNS : columns;
        }
    }

    public static final class PhoneNumberCursor extends EntityCursor<PhoneNumberInfo> {
        public PhoneNumberCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public PhoneNumberInfo readRow() {
            final PhoneNumberInfo.Builder builder = PhoneNumberInfo.newBuilder();

            builder.setLocalId(columnLong("_id"));
            builder.setLocation(columnString("location"));
            builder.setPhoneNumber(columnString("phoneNumber"));

            return builder.build();
        }
    }

    public static int deleteRows(SQLiteDatabase database, long[] rows) {
        return deleteByIds(database, TABLE, rows);
    }

    /**
     * Unboxes the list into an array for deleteRows and returns the deleted-row count that
     * deleteByIds reports. A null element throws a NullPointerException.
     */
    public static int deleteIdList(SQLiteDatabase database, List<Long> delete) {
        final long[] ids = new long[delete.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = delete.get(i);
        }

        return deleteRows(database, ids);
    }

    /**
     * _id is left out, so inserts get a fresh autoincrement id.
     */
    private static ContentValues toContentValues(PhoneNumberInfo phone) {
        final ContentValues values = new ContentValues();

        values.put("location", phone.getLocation());
        values.put("phoneNumber", phone.getPhoneNumber());

        return values;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, since database.insert does not
     * throw. insertAll discards the result.
     */
    private static long insertOne(SQLiteDatabase database, PhoneNumberInfo phone) {
        return database.insert(TABLE, null, toContentValues(phone));
    }

    /**
     * Phones without a positive local id are skipped. The id is written into the where clause as a
     * number rather than bound.
     */
    private static void updateOne(SQLiteDatabase database, PhoneNumberInfo phone) {
        final ContentValues values = toContentValues(phone);
        if (phone.getLocalId() > 0) {
            database.update(TABLE, values, qualify(TABLE, "_id") + " = " + phone.getLocalId(), null);
        }
    }

    /**
     * Each phone gets its own insert statement, so a rejected row does not stop the rest.
     */
    public static void insertAll(SQLiteDatabase database, List<PhoneNumberInfo> phones) {
        for (PhoneNumberInfo phone : phones) {
            insertOne(database, phone);
        }
    }

    /**
     * Updates each phone by its local id; phones without one are skipped by updateOne.
     */
    public static void updateAll(SQLiteDatabase database, List<PhoneNumberInfo> phones) {
        for (PhoneNumberInfo phone : phones) {
            updateOne(database, phone);
        }
    }
}
