/*
 * Persists the user's organization memberships in SQLite, with a selected flag marking the current
 * one. replaceAll swaps in a whole new list inside one transaction, selectOrganization moves the
 * selected mark, and getSelected reads the marked row back through MembershipCursor. The column
 * names differ from the model's terms, so toContentValues and readRow must be kept in step as a
 * matching pair of mappings.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.membership.MembershipInfo;

import java.util.List;

public class MembershipTable extends SqlUtils {
    private static final String TABLE_NAME = "memberships";
    /**
     * Projection for getSelected; it must contain every column that MembershipCursor.readRow
     * reads.
     */
    private static final String[] COLUMNS = qualifyAll(TABLE_NAME, "_id",
        "organizationId", "organizationName", "adminAbilities",
        "userAbilities", "selected", "adminType", "adminScopeOrganization");

    public static void create(SQLiteDatabase db) {
        TableBuilder table = new TableBuilder(TABLE_NAME);
        table.addColumn("_id", "INTEGER", "PRIMARY KEY",
            "AUTOINCREMENT");
        table.addColumn("organizationId", "INTEGER");
        table.addColumn("organizationName", "TEXT");
        table.addColumn("adminAbilities", "TEXT");
        table.addColumn("userAbilities", "TEXT");
        table.addColumn("selected", "INTEGER", "NOT NULL",
            "DEFAULT '0'");
        table.addColumn("adminType", "TEXT");
        table.addColumn("adminScopeOrganization", "INTEGER",
            "NOT NULL", "DEFAULT '0'");
        execSql(db, table.createTableSql());
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion,
        int newVersion) {
        // The version checks are not exclusive and run in order, so a database older than version
        // 39 passes through every later step as well.
        if (oldVersion < 39) {
            create(db);
        }
        if (oldVersion < 44) {
            addColumn(db, TABLE_NAME, "adminType", "TEXT");
            addColumn(db, TABLE_NAME, "adminScopeOrganization", "INTEGER",
                "NOT NULL", "DEFAULT '0'");
        }
        if (oldVersion < 46) {
            addColumn(db, TABLE_NAME, "userAbilities", "TEXT");
        }
    }

    public static MembershipInfo getSelected(SQLiteDatabase db) {
        // Asks for at most one distinct row with selected = 1, passing the 1 as a bound string
        // argument.
        Cursor cursor = query(db, true, TABLE_NAME, COLUMNS, "selected = ?",
            toStringArray(new long[]{1}), null, null, 1);
        return new MembershipCursor(cursor).readFirst();
    }

    public static void replaceAll(SQLiteDatabase db,
        List<MembershipInfo> models) {
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so a failure part-way leaves the
            // old rows in place because the delete is rolled back too.
            db.delete(TABLE_NAME, null, null);
            for (MembershipInfo membership : models) {
                db.insert(TABLE_NAME, null, toContentValues(membership));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues toContentValues(MembershipInfo membership) {
        // The selected column is not written, so inserted rows take its default of 0 and no
        // membership is selected after replaceAll until selectOrganization runs.
        ContentValues cv = new ContentValues();
        cv.put("organizationId", membership.getOrganizationId());
        cv.put("organizationName", membership.getName());
        // Model permissions are stored in adminAbilities, restrictions in userAbilities, role in
        // adminType and the admin flag in adminScopeOrganization; readRow reads them back the same
        // way.
        cv.put("adminAbilities", membership.permissionsJson());
        cv.put("userAbilities", membership.restrictionsJson());
        cv.put("adminType", membership.getRole());
        cv.put("adminScopeOrganization", membership.isAdmin());
        return cv;
    }

    public static void selectOrganization(SQLiteDatabase db,
        long organizationId) {
        ContentValues selected = new ContentValues();
        selected.put("selected", 1);
        ContentValues deselected = new ContentValues();
        deselected.put("selected", 0);
        db.beginTransaction();
        try {
            // Clearing every other organization before marking the match leaves only rows of this
            // organization selected, and if no row has this id none is selected afterwards.
            // Example: rows for organizations 5 and 7, select 7, and row 5 gets 0 while row 7 gets
            // 1.
            db.update(TABLE_NAME, deselected, "organizationId != ?",
                toStringArray(new long[]{organizationId}));
            db.update(TABLE_NAME, selected, "organizationId = ?",
                toStringArray(new long[]{organizationId}));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static class MembershipCursor
        extends SqlUtils.EntityCursor<MembershipInfo> {
        MembershipCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public MembershipInfo readRow() {
            MembershipInfo.Builder builder = MembershipInfo.builder();
            builder.setId(columnLong("_id"));
            builder.setOrganizationId(columnLong("organizationId"));
            builder.setName(columnString("organizationName"));
            builder.setPermissionsJson(columnString("adminAbilities"));
            builder.setRestrictionsJson(columnString("userAbilities"));
            builder.setRole(columnString("adminType"));
            builder.setAdmin(columnBoolean("adminScopeOrganization"));
            return builder.build();
        }
    }
}
