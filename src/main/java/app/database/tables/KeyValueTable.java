/*
 * Stores string pairs in one SQLite table whose key column is NOT NULL and UNIQUE, so each key has
 * at most one row. Writes go through insertPair or insertAll, and both replace an existing row
 * when a key clashes. Reads start from KeyValueQuery.ALL, may be narrowed with whereKeyIn, and end
 * in readMap, which copies the rows into a PropertyStore.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.PropertyStore;

import java.util.Map;

/**
 * Simple table for storing string key-value pairs
 */
public abstract class KeyValueTable extends SqlUtils {
    private static final String COL_KEY = "key";
    private static final String COL_VALUE = "value";
    private static final String TABLE_NAME = "keyValues";

    private static final String[] COLUMNS = qualifyAll(TABLE_NAME, COL_KEY,
        COL_VALUE);

    public static void create(SQLiteDatabase db) {
        TableBuilder keyValuesTable = new TableBuilder(TABLE_NAME);
        // The UNIQUE constraint on the key is what lets the CONFLICT_REPLACE inserts below act as
        // upserts; without it duplicate keys would pile up as separate rows.
        keyValuesTable.addColumn(COL_KEY, "TEXT", "NOT NULL",
            "UNIQUE");
        keyValuesTable.addColumn(COL_VALUE, "TEXT");
        execSql(db, keyValuesTable.createTableSql());
    }

    public static void insertPair(SQLiteDatabase db, String key, String value) {
        ContentValues contentValues = new ContentValues(2);
        contentValues.put(COL_KEY, key);
        contentValues.put(COL_VALUE, value);
        // On a clash the old row for the key is replaced by this one, so the last value written
        // for a key wins.
        db.insertWithOnConflict(TABLE_NAME, null, contentValues,
            SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void insertAll(SQLiteDatabase db, PropertyStore keyValues) {
        db.beginTransaction();
        try {
            // One ContentValues is reused for every entry; both columns are overwritten on each
            // pass, so no value carries over from one entry to the next.
            ContentValues contentValues = new ContentValues(2);
            for (Map.Entry<String, String> entry : keyValues.entries()) {
                contentValues.put(COL_KEY, entry.getKey());
                contentValues.put(COL_VALUE, entry.getValue());
                db.insertWithOnConflict(TABLE_NAME, null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only if no insert threw; otherwise endTransaction rolls back and none of the
            // pairs are stored.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static final class KeyValueQuery
        extends QueryBuilder<KeyValueQuery> {
        /**
         * Root query with no clauses; each derived KeyValueQuery links back to the query it came
         * from through newInstance.
         */
        public static final KeyValueQuery ALL = new KeyValueQuery();

        static {
            new KeyValueQuery(null, null, null, null, null, null, 1);
        }

        private KeyValueQuery() {
            super(null, null, null, null, null, null, null);
        }

        private KeyValueQuery(KeyValueQuery parent, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String orderBy, Integer limit) {
            super(parent, columns, selection, selectionArgs, groupBy, orderBy,
                limit);
        }

        public KeyValueQuery whereKeyIn(String... keys) {
            // No keys gives a clause that matches no rows, one key gives an equality test, and
            // more keys give an IN list with bound arguments.
            return whereIn(COL_KEY, keys);
        }

        @Override
        public String[] getColumns() {
            String[] columns = super.getColumns();
            // When neither this query nor any parent chose columns, both table columns are read,
            // which readMap depends on.
            return columns == null ? COLUMNS : columns;
        }

        @Override
        protected KeyValueQuery newInstance(String[] columns, String selection,
            String[] selectionArgs, String groupBy, String orderBy,
            Integer limit) {
            return new KeyValueQuery(this, columns, selection, selectionArgs,
                groupBy, orderBy, limit);
        }

        public PropertyStore readMap(SQLiteDatabase db) {
            Cursor cursor = query(db);
            try {
                PropertyStore result = new PropertyStore();
                // Rows are copied in cursor order, and the finally block closes the cursor even if
                // a read throws.
                while (cursor.moveToNext()) {
                    String key = cursor
                        .getString(cursor.getColumnIndex(COL_KEY));
                    String value = cursor
                        .getString(cursor.getColumnIndex(COL_VALUE));
                    result.put(key, value);
                }
                return result;
            } finally {
                cursor.close();
            }
        }

        @Override
        public String getTable() {
            return TABLE_NAME;
        }
    }
}
