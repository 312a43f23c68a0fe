/*
 * Builds a SQLite query as a chain of immutable nodes. Each where, order or limit call creates a
 * child node through the subclass's newInstance. The child holds only the new clause and a link to
 * its parent. The getters walk up that chain to merge the clauses, and query passes the merged
 * parts to SqlUtils.query. A shared root such as a subclass's ALL can therefore be extended
 * without changing other queries built from it, and subclasses supply only the table name and the
 * child constructor.
 */
package app.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.core.util.Joiner;

/**
 * Immutable builder for a query on one SQLite table. Every call returns a new
 * builder whose clauses are combined with those of its parent.
 */
@SuppressWarnings("unchecked")
public abstract class QueryBuilder<T extends QueryBuilder> {
    protected final String[] columns;
    protected final String selection;
    protected final String[] selectionArgs;
    protected final String groupBy;
    protected final String orderBy;
    protected final Integer limit;
    /**
     * Null on a root node; every getter stops climbing the chain when it reaches one.
     */
    protected final T parent;

    QueryBuilder(T parent, String[] columns, String selection,
        String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
        this.parent = parent;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public T selectColumns(String... columns) {
        // Sets only the columns; a later selectColumns call replaces them, because getColumns
        // takes the nearest non-null value.
        return newInstance(columns, null, null, null, null, null);
    }

    /**
     * @param sql The SQL fragment to add to the WHERE clause of this query
     * @param args The arguments to use for the supplied clause
     * @return A new query that adds the clause, or this query if the clause is empty
     */
    protected T withSelection(String sql, String... args) {
        // An empty clause adds no node, so the chain and its arguments stay as they are.
        if (sql == null || sql.length() == 0) {
            return (T) this;
        }
        return newInstance(null, sql, args, null, null, null);
    }

    public T orderBy(String... orderings) {
        if (orderings == null || orderings.length == 0) {
            return (T) this;
        }
        // Several orderings are joined with commas into one clause. Example: ("a", "b DESC")
        // becomes a,b DESC.
        String orderBy = orderings.length == 1 ? orderings[0] : Joiner
            .on(',').join(orderings);
        return newInstance(null, null, null, null, orderBy, null);
    }

    public T orderByDesc(String column) {
        return orderBy(column + " DESC");
    }

    /**
     * A null limit creates a node that inherits its parent's limit rather than clearing it.
     */
    public T limit(Integer limit) {
        return newInstance(null, null, null, null, null, limit);
    }

    public T limit(int limit) {
        return newInstance(null, null, null, null, null, limit);
    }

    public T whereIn(String column, long[] ids) {
        if (ids == null || ids.length == 0) {
            // "0" is false in SQLite, so an empty id list matches no rows instead of all rows.
            return withSelection("0");
        }
        if (ids.length == 1) {
            return whereEquals(column, ids[0]);
        }
        return withSelection(SqlUtils.inClause(column, ids));
    }

    public T whereTrue(String column) {
        return whereEquals(column, "1");
    }

    public T whereFalse(String column) {
        return whereEquals(column, "0");
    }

    public T whereIn(String column, String... values) {
        if (values == null || values.length == 0) {
            return withSelection("0");
        }
        if (values.length == 1) {
            return whereEquals(column, values[0]);
        }
        String args = SqlUtils.placeholders(values.length);
        return withSelection(column + " IN (" + args + ")", values);
    }

    public T whereNotInIds(String column, long[] ids) {
        if (ids == null || ids.length == 0) {
            // The reverse case: excluding nothing yields "1", which keeps every row.
            return withSelection("1");
        }
        if (ids.length == 1) {
            return whereNotEquals(column, ids[0]);
        }
        return withSelection(SqlUtils.notInClause(column, ids));
    }

    public T whereLike(String column, String likeValue) {
        // The value is written into the SQL text instead of bound, with single quotes doubled so
        // it stays inside the literal; a null value becomes the text null.
        return withSelection(column + " LIKE '"
            + String.valueOf(likeValue).replace("'", "''") + "'");
    }

    public T whereIdNotIn(long... ids) {
        if (ids == null || ids.length == 0) {
            // No ids leaves the query unchanged, which keeps the same rows whereNotInIds would
            // keep.
            return (T) this;
        }
        return whereNotInIds("_id", ids);
    }

    public T whereIdIn(long... ids) {
        return whereIn("_id", ids);
    }

    public T whereIdInSorted(long... ids) {
        return whereInSorted("_id", ids);
    }

    public T whereInArray(String column, String[] arr) {
        // Unlike whereIn, this passes the clause straight to newInstance, so an empty array gets
        // no special case, and the CASE expression goes into ORDER BY so rows follow the array's
        // order.
        return newInstance(null,
            column + " IN (" + SqlUtils.placeholders(arr.length) + ")", arr,
            null, SqlUtils.caseWhen(column, arr), null);
    }

    /**
     * Restricts the column to the given ids and orders the rows by them.
     */
    public T whereInSorted(String column, long[] ids) {
        // Works like whereInArray but for long ids: rows come back in the order given in ids, not
        // in their stored order.
        return newInstance(null, SqlUtils.inClause(column, ids), null, null,
            SqlUtils.caseWhen(column, SqlUtils.toStringArray(ids)), null);
    }

    public T whereNotIn(String column, String[] arr) {
        return withSelection(column + " NOT IN ("
            + SqlUtils.placeholders(arr.length) + ")", arr);
    }

    public T whereAnyEquals(String column, String... values) {
        if (values == null || values.length == 0) {
            return withSelection("0");
        }
        // Each value adds one test built by SqlUtils.appendLike, and the tests are joined with OR,
        // so a row matching any one of them is kept.
        String prefix = SqlUtils.startsWithPattern(column);
        StringBuilder clause = new StringBuilder();
        for (String value : values) {
            if (clause.length() > 0) {
                clause.append(" OR ");
            }
            SqlUtils.appendLike(clause, value, prefix);
        }
        return withSelection(clause.toString());
    }

    public T whereEquals(String column, String value) {
        // SQL = never matches NULL, so a null value is turned into an IS NULL test instead.
        return value == null ? whereNull(column)
            : withSelection(column + " = ?", value);
    }

    public T whereEquals(String column, Long value) {
        return whereEquals(column, value == null ? null : String.valueOf(value));
    }

    public T whereEquals(String column, long value) {
        return whereEquals(column, String.valueOf(value));
    }

    public T whereNotEquals(String column, String value) {
        // Likewise != never matches NULL, so a null value becomes IS NOT NULL.
        return value == null ? whereNotNull(column)
            : withSelection(column + " != ?", value);
    }

    public T whereNotEquals(String column, long value) {
        return whereNotEquals(column, String.valueOf(value));
    }

    public T whereGreater(String column, String value) {
        return withSelection(column + " > ?", value);
    }

    public T whereGreater(String column, long value) {
        return whereGreater(column, String.valueOf(value));
    }

    public T whereBelow(String column, String value) {
        return withSelection(column + " < ?", value);
    }

    public T whereAtLeast(String column, long value) {
        return whereAtLeast(column, String.valueOf(value));
    }

    public T whereAtLeast(String column, String value) {
        return withSelection(column + " >= ?", value);
    }

    public T whereBelow(String column, long value) {
        return whereBelow(column, String.valueOf(value));
    }

    public T whereAtMost(String column, long value) {
        return whereAtMost(column, String.valueOf(value));
    }

    public T whereAtMost(String column, String value) {
        return withSelection(column + " <= ?", value);
    }

    public String[] getColumns() {
        if (columns != null) {
            return columns;
        }
        // The nearest node that chose columns wins; the result is null if no node in the chain
        // chose any.
        return parent != null ? parent.getColumns() : null;
    }

    public String getSelection() {
        if (parent == null) {
            return selection;
        }
        String parentSelection = parent.getSelection();
        if (selection == null) {
            return parentSelection;
        } else if (parentSelection == null) {
            return selection;
        }
        // Each level wraps both sides in parentheses, so OR clauses inside one node stay grouped.
        // Example: a parent "a = ?" and a child "b > ?" give (a = ?) AND (b > ?).
        return "(" + parent.getSelection() + ") AND (" + selection + ")";
    }

    public String[] getSelectionArgs() {
        if (parent == null) {
            return selectionArgs;
        }
        if (selectionArgs == null) {
            return parent.getSelectionArgs();
        }
        String[] parentArgs = parent.getSelectionArgs();
        if (parentArgs == null) {
            return selectionArgs;
        }
        // Parent arguments come first to match the order of the ? marks in getSelection's
        // "(parent) AND (child)" text; reversing them would bind values to the wrong placeholders.
        String[] args = new String[parentArgs.length + selectionArgs.length];
        System.arraycopy(parentArgs, 0, args, 0, parentArgs.length);
        System.arraycopy(selectionArgs, 0, args, parentArgs.length,
            selectionArgs.length);
        return args;
    }

    public String getGroupBy() {
        if (parent == null) {
            return groupBy;
        }
        if (groupBy == null) {
            return parent.getGroupBy();
        }
        String parentGroupBy = parent.getGroupBy();
        if (parentGroupBy == null) {
            return groupBy;
        }
        // Group-by columns accumulate from the root to the leaf.
        return parentGroupBy + ", " + groupBy;
    }

    public String getOrderBy() {
        if (parent == null) {
            return orderBy;
        }
        String parentOrderBy = parent.getOrderBy();
        if (orderBy == null) {
            return parentOrderBy;
        } else if (parentOrderBy == null) {
            return orderBy;
        }
        // Orderings accumulate with the parent's first, so an earlier orderBy call outranks a
        // later one. Example: orderBy("a") then orderByDesc("b") yields a, b DESC.
        return parentOrderBy + ", " + orderBy;
    }

    public T whereNull(String column) {
        return withSelection(column + " IS NULL");
    }

    public T whereNotNull(String column) {
        return withSelection(column + " IS NOT NULL");
    }

    public Integer getLimit() {
        if (limit != null) {
            return limit;
        }
        // As with columns, the nearest non-null limit wins, so a later limit call overrides an
        // earlier one.
        return parent != null ? parent.getLimit() : null;
    }

    public long queryFirstId(SQLiteDatabase db) {
        Cursor cursor = selectColumns(BaseColumns._ID).limit(1).query(db);
        try {
            // Returns 0 when no row matches.
            return !cursor.moveToFirst() ? 0 : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    public long[] queryIds(SQLiteDatabase db) {
        Cursor cursor = selectColumns(BaseColumns._ID).query(db);
        try {
            // The array is sized from the row count up front, and each row fills one slot in
            // cursor order.
            long[] ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i++] = cursor.getLong(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }

    public Cursor query(SQLiteDatabase db) {
        // Every part is resolved by walking the parent chain at call time, so building the chain
        // itself never touches the database.
        return SqlUtils.query(db, false, getTable(), getColumns(),
            getSelection(), getSelectionArgs(), getGroupBy(), getOrderBy(),
            getLimit());
    }

    /**
     * Must return a node whose parent is this one, or the clauses built so far are lost.
     */
    protected abstract T newInstance(String[] columns, String selection,
        String[] selectionArgs, String groupBy, String orderBy, Integer limit);

    public abstract String getTable();
}
