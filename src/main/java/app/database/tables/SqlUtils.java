/*
 * Static helpers that build SQL fragments and statements as strings and run them through a
 * SQLiteDatabase. Every query overload, including queryFirstId and queryDistinct, passes its
 * arguments on to the nine-argument query, which is the only one that calls db.query. The LIKE
 * pattern builders return quoted literals that are escaped with a backslash, and appendLike adds
 * the matching ESCAPE clause, so the two are used together. TableBuilder collects column
 * definitions in insertion order before rendering CREATE TABLE. LongCursor and EntityCursor wrap a
 * cursor, read it, and close it in a finally block.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;

import app.core.util.Joiner;
import app.core.util.Lists;
import app.model2.Contact;
import app.core.util.StringUtils;

public class SqlUtils {
    /**
     * Projection holding only "_id", so queryFirstId can look the column up by that name.
     */
    private static final String[] ID_COLUMNS = arrayOf("_id");

    protected static void execSql(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    public static String notInClause(String idColumn, long[] ids) {
        // An empty or null id list yields the always-true condition "1", so callers get every row
        // rather than a malformed "NOT IN ()".
        if (ids == null || ids.length == 0) return "1";
        return idColumn + " NOT IN (" + StringUtils.joinIds(ids) + ")";
    }

    // Given a table name 'x', literally appends '.' and the column name.
    public static String qualify(String table, String column) {
        return table + '.' + column;
    }

    // Generates an array of qualified column names for the same table.
    public static String[] qualifyAll(String table, String... columns) {
        String[] result = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = qualify(table, columns[i]);
        }
        return result;
    }

    // Generates a comma separated string of '?' placeholders for arguments.
    public static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Returns the _id of the first row matching where/args, or 0 when no row matches; the cursor
     * is always closed.
     */
    protected static long queryFirstId(SQLiteDatabase db, String table, String where, String[] args) {
        Cursor cursor = query(db, table, ID_COLUMNS, where, args);
        try {
            cursor.moveToFirst();
            // On an empty cursor moveToFirst leaves it after the last row, so this check is what
            // turns "no match" into 0.
            if (cursor.isAfterLast()) return 0;
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Defaults to a unique index.
     */
    protected static String buildIndexSql(String table, String... columns) {
        return buildIndexSql(table, true, columns);
    }

    /**
     * Example: table "t" with columns "a" and "b DESC" gives the index name t_a_b_DESC_unique and
     * the statement ending in "ON t (a, b DESC)"; IF NOT EXISTS makes repeated calls harmless.
     */
    protected static String buildIndexSql(String table, boolean unique, String... columns) {
        String idxName = table + '_' +
            Joiner.on("_").join(columns).replaceAll("\\s+", "_");
        if (unique) idxName += "_unique";
        return "CREATE " + (unique ? " UNIQUE " : "") + "INDEX IF NOT EXISTS " + idxName
            + " ON " + table + " (" + Joiner.on(", ").join(columns) + ")";
    }

    protected static Cursor queryDistinct(SQLiteDatabase db, String table, String[] columns, String selection, String[] args) {
        return query(db, true, table, columns, selection, args, null, null);
    }

    /**
     * Maps each identifier to its array index and anything else to the array length; for column g
     * and {"a","b"} it yields CASE g WHEN 'a' THEN 0 WHEN 'b' THEN 1 ELSE 2 END. Returns null for
     * a null or empty array.
     */
    public static String caseWhen(String column, String[] groupIdentifiers) {
        if (groupIdentifiers == null || groupIdentifiers.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("CASE ").append(column);
        for (int i = 0; i < groupIdentifiers.length; i++) {
            // sqlEscapeString wraps the value in single quotes and doubles any embedded quotes.
            sb.append(" WHEN ").append(DatabaseUtils.sqlEscapeString(groupIdentifiers[i]));
            sb.append(" THEN ").append(i);
        }
        sb.append(" ELSE ").append(groupIdentifiers.length).append(" END");
        return sb.toString();
    }

    protected static Cursor query(SQLiteDatabase db, String table, String[] projection, String whereClause, String[] whereArgs) {
        return query(db, false, table, projection, whereClause, whereArgs, null, null);
    }

    protected static Cursor query(SQLiteDatabase db, String table, String[] projection, String whereClause, String[] whereArgs, String orderBy) {
        return query(db, false, table, projection, whereClause, whereArgs, orderBy, null);
    }

    protected static Cursor query(SQLiteDatabase db, String table, String[] projection, String whereClause, String[] whereArgs, String orderBy, Integer limit) {
        return query(db, false, table, projection, whereClause, whereArgs, orderBy, limit);
    }

    protected static Cursor query(SQLiteDatabase db,
                                  boolean distinct,
                                  String table,
                                  String[] projection,
                                  String selection,
                                  String[] selectionArgs,
                                  String sortOrder,
                                  Integer limit) {
        return query(db, distinct, table, projection, selection, selectionArgs, null, sortOrder, limit);
    }

    protected static Cursor query(SQLiteDatabase db,
                                  boolean distinct,
                                  String table,
                                  String[] projection,
                                  String selection,
                                  String[] selectionArgs,
                                  String groupBy,
                                  String sortOrder,
                                  Integer limit) {
        // A null limit becomes a null string, which leaves out the LIMIT clause; HAVING is never
        // set.
        String limitStr = (limit == null) ? null : limit.toString();
        return db.query(distinct, table, projection, selection, selectionArgs, groupBy, null, sortOrder, limitStr);
    }

    protected static int deleteRows(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    protected static ContentValues makeValues(String key, String value) {
        // Capacity 1 because exactly one key is stored.
        ContentValues result = new ContentValues(1);
        result.put(key, value);
        return result;
    }

    protected static ContentValues makeLongValues(String key, long value) {
        ContentValues result = new ContentValues(1);
        result.put(key, value);
        return result;
    }

    /**
     * Returns the varargs array itself, so an inline String[] can be written without new
     * String[]{...}.
     */
    public static String[] arrayOf(String... strings) {
        return strings;
    }

    /**
     * Strips diacritics, escapes LIKE wildcards, appends % and quotes the result; "a_b" becomes
     * 'a\_b%'. It needs ESCAPE '\' as added by appendLike.
     */
    protected static String startsWithPattern(String searchText) {
        String stripped = Contact.stripDiacritics(searchText);
        // Backslashes are escaped first; doing it after the other replacements would double the
        // escapes just added for % and _.
        stripped = stripped.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return DatabaseUtils.sqlEscapeString(stripped + "%");
    }

    protected static String containsPattern(String searchText) {
        String stripped = Contact.stripDiacritics(searchText);
        stripped = stripped.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // Same escaping as startsWithPattern, but wildcards on both sides match the text anywhere.
        return DatabaseUtils.sqlEscapeString("%" + stripped + "%");
    }

    /**
     * pattern must already be a quoted literal from startsWithPattern or containsPattern; this
     * appends "matchee LIKE pattern ESCAPE '\'".
     */
    protected static StringBuilder appendLike(StringBuilder result, String matchee, String pattern) {
        return result.append(matchee).append(" LIKE ").append(pattern).append(" ESCAPE '\\'");
    }

    /**
     * Deletes rows whose table-qualified _id is in ids and returns the count; null or empty ids
     * return 0 without touching the database.
     */
    protected static int deleteByIds(SQLiteDatabase db, String table, long... ids) {
        if (ids != null && ids.length > 0) {
            return deleteRows(db, table, inClause(qualify(table, "_id"), ids), null);
        }
        return 0;
    }

    public static String inClause(String column, long[] ids) {
        // An empty or null list yields the always-false condition "0", so the clause matches no
        // rows.
        if (ids == null || ids.length == 0) return "0";
        return column + " IN (" + StringUtils.joinIds(ids) + ")";
    }

    /**
     * Converts ids to strings, e.g. for selection args; null input returns null and an empty array
     * returns an empty array.
     */
    public static String[] toStringArray(long... ids) {
        if (ids == null) return null;
        String[] result = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = String.valueOf(ids[i]);
        }
        return result;
    }

    /**
     * Constraints are appended with single spaces: ("t","c","INTEGER","NOT NULL","DEFAULT 0") runs
     * ALTER TABLE t ADD COLUMN c INTEGER NOT NULL DEFAULT 0.
     */
    public static void addColumn(final SQLiteDatabase db, final String table,
                                 final String column, final String type, final String... constraints) {
        String sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type;
        for (String s : constraints) sql += " " + s;
        db.execSQL(sql);
    }

    /**
     * Utility class for building a table definition with a list of columns.
     */
    public static class TableBuilder {
        /**
         * One column rendered as "name type constraint...", with constraints left out when the
         * array is null.
         */
        static class ColumnDef {
            String name;
            String type;
            String[] constraints;

            public ColumnDef(String name,
                             String type,
                             String[] constraints) {
                this.name = name;
                this.type = type;
                this.constraints = constraints;
            }

            @Override
            public String toString() {
                StringBuilder result = new StringBuilder(name);
                result.append(" ").append(type);
                if (constraints != null) {
                    for (String s : constraints) {
                        result.append(" ").append(s);
                    }
                }
                return result.toString();
            }
        }

        private String tableName;
        /**
         * Kept in insertion order, which becomes the column order of the created table.
         */
        private List<ColumnDef> columns = Lists.newArrayList();

        public TableBuilder(String tableName) {
            this.tableName = tableName;
        }

        /**
         * Returns this so calls can be chained.
         */
        public TableBuilder addColumn(String name, String type, String... constraints) {
            columns.add(new ColumnDef(name, type, constraints));
            return this;
        }

        /**
         * Example: TableBuilder("t") with addColumn("_id","INTEGER","PRIMARY KEY") and
         * addColumn("n","TEXT") gives CREATE TABLE t (_id INTEGER PRIMARY KEY, n TEXT); no IF NOT
         * EXISTS is added.
         */
        public String createTableSql() {
            StringBuilder result = new StringBuilder("CREATE TABLE ");
            result.append(tableName).append(" (");
            for (Iterator<ColumnDef> it = columns.iterator(); it.hasNext(); ) {
                result.append(it.next().toString());
                if (it.hasNext()) result.append(", ");
            }
            result.append(")");
            return result.toString();
        }
    }


    /**
     * Helper class for gathering a set of IDs from a cursor.
     */
    public static class LongCursor extends CursorWrapper {
        public LongCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Read the first column from the cursor as a long.
         * This closes the cursor in a finally block. Guaranteed!
         *
         * @return long or 0
         */
        public long readFirstLong() {
            // With no wrapped cursor it returns 0 and there is nothing to close.
            if (getWrappedCursor() == null) return 0L;
            try {
                if (moveToFirst()) {
                    // Always reads column 0, whatever the projection calls it.
                    return getLong(0);
                } else {
                    return 0;
                }
            } finally {
                close();
            }
        }

        /**
         * Read the first column from the whole cursor as an array of longs.
         * This closes the cursor in a finally block. Guaranteed!
         *
         * @return never null
         */
        public long[] readAllLongs() {
            // A missing wrapped cursor gives an empty array rather than null.
            if (getWrappedCursor() == null) return new long[0];
            try {
                // The array is sized by getCount, and moveToNext starts from the current position,
                // so a fresh cursor at position -1 fills every slot.
                long[] result = new long[getCount()];
                int i = 0;
                while (moveToNext()) {
                    result[i++] = getLong(0);
                }
                return result;
            } finally {
                close();
            }
        }
    }

    /**
     * A CursorWrapper that reads rows as objects and columns by name.
     */
    public static abstract class EntityCursor<T> extends CursorWrapper {
        public EntityCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Creates a new object containing the values for the current row.
         */
        public abstract T readRow();

        /**
         * Reads all of the rows from the cursor and returns a List.
         * This closes the cursor in a finally block. Guaranteed!
         *
         * @return never null
         */
        public List<T> readAll() {
            // A missing wrapped cursor yields an empty list, keeping the never-null contract.
            if (getWrappedCursor() == null) return Lists.newArrayList();
            try {
                List<T> result = Lists.newArrayList();
                while (moveToNext()) {
                    result.add(readRow());
                }
                return result;
            } finally {
                close();
            }
        }

        /**
         * Reads the first row of the cursor and returns a single object.
         * This closes the cursor in a finally block.
         *
         * @return may be null
         */
        public T readFirst() {
            if (getWrappedCursor() == null) return null;
            try {
                if (moveToFirst()) {
                    return readRow();
                } else {
                    return null;
                }
            } finally {
                close();
            }
        }

        /**
         * Closes the cursor after counting, so no rows can be read afterwards.
         */
        public int rowCount() {
            int result = getCount();
            close();
            return result;
        }

        /**
         * Looks up the column index by name on every call.
         */
        public long columnLong(String colName) {
            return super.getLong(getColumnIndex(colName));
        }

        public int columnInt(String colName) {
            return super.getInt(getColumnIndex(colName));
        }

        public boolean columnBoolean(String colName) {
            // Any nonzero stored integer reads as true.
            return columnInt(colName) != 0;
        }

        public String columnString(String colName) {
            return super.getString(getColumnIndex(colName));
        }

        public double columnDouble(String colName) {
            return super.getDouble(getColumnIndex(colName));
        }
    }
}
