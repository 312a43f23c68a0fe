/*
 * Keeps the current authorization record in the SQLite table "authorizations". createTable builds
 * the full schema in one statement, while upgradeSchema adds, version by version, the columns that
 * older databases lack. toContentValues maps an AuthorizationInfo to a row for insertAuthorization
 * and updateAuthorization, and AuthorizationCursor.readRow maps a row back, so the two must stay
 * symmetric column for column. Reads go through AuthorizationQuery, whose DEFAULT instance
 * getCurrentAuthorization uses to take the first row, and the address and domain getters build on
 * that.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.model2.AuthorizationInfo;
import app.model2.Contact;
import app.core.util.Preconditions;

public abstract class AuthorizationTable extends SqlUtils {
    /**
     * Shared by the schema, upgrade, update and query code below; existing databases only hold the
     * table under this exact name.
     */
    private static final String TABLE_NAME = "authorizations";

    /**
     * Holds the email column name on its own; AuthorizationColumns.NAME points at the same string,
     * so NAME and AuthColumns.EMAIL_ADDRESS address one column.
     */
    interface AuthColumns {
        String EMAIL_ADDRESS = "emailAddress";
    }

    /**
     * These strings are the column names on disk, so rows in existing databases are only reachable
     * under the same strings.
     */
    public interface AuthorizationColumns {
        String ID = "remoteId";
        String NAME = AuthColumns.EMAIL_ADDRESS;
        String STATE = "state";
        String SCHEME_TYPE = "schemeType";
        String CONFIRM_ADDRESS = "confirmAddress";
        String REQUIRE_PROFILE = "requireProfile";
        String AUTH_URL = "authUrl";
        String SUCCESS_URL = "successUrl";
        String FAILURE_URL = "failureUrl";
        String SUPPORTS_CODE_MODE = "supports_code_mode";
        String SUPPORTS_SSO = "supports_sso";
        String SUPPORTS_GOOGLE_AUTH = "supports_google_auth";
        /**
         * The access token lives in the column named authenticationToken.
         */
        String ACCESS_TOKEN = "authenticationToken";
        String OAUTH_URL = "oauth_url";
        String OAUTH_PARAMS = "oauth_params";
        String PRODUCTION_URL = "production_url";
        String SANDBOX_URL = "sandbox_url";
        String ENFORCE_OAUTH = "enforce_oauth";
        String ENFORCE_SSO = "enforce_sso";
    }

    /**
     * Default projection for AuthorizationQuery, built through qualifyAll with the table name; it
     * holds the same 20 columns that createTable creates, so readRow can find every column it
     * reads.
     */
    public static final String[] authorizationColumns = qualifyAll(TABLE_NAME,
            BaseColumns._ID,
            AuthorizationColumns.ID,
            AuthColumns.EMAIL_ADDRESS,
            AuthorizationColumns.ACCESS_TOKEN,
            AuthorizationColumns.STATE,
            AuthorizationColumns.SCHEME_TYPE,
            AuthorizationColumns.CONFIRM_ADDRESS,
            AuthorizationColumns.REQUIRE_PROFILE,
            AuthorizationColumns.AUTH_URL,
            AuthorizationColumns.SUCCESS_URL,
            AuthorizationColumns.FAILURE_URL,
            AuthorizationColumns.SUPPORTS_CODE_MODE,
            AuthorizationColumns.SUPPORTS_SSO,
            AuthorizationColumns.SUPPORTS_GOOGLE_AUTH,
            AuthorizationColumns.OAUTH_URL,
            AuthorizationColumns.OAUTH_PARAMS,
            AuthorizationColumns.PRODUCTION_URL,
            AuthorizationColumns.SANDBOX_URL,
            AuthorizationColumns.ENFORCE_OAUTH,
            AuthorizationColumns.ENFORCE_SSO);

    /**
     * Blocks are cumulative and ordered by the version that introduced their columns, so a
     * database from any older version gains every later column. Example: oldVersion 19 skips the
     * first two blocks, then adds the five OAuth-related columns at 53 and ENFORCE_SSO at 54. A
     * new column needs a block here with a higher version, plus matching entries in createTable,
     * authorizationColumns, toContentValues and readRow.
     */
    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 18) {
            addColumn(db, TABLE_NAME, AuthorizationColumns.SCHEME_TYPE, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.CONFIRM_ADDRESS, "INTEGER");
            addColumn(db, TABLE_NAME, AuthorizationColumns.REQUIRE_PROFILE, "INTEGER");
            addColumn(db, TABLE_NAME, AuthorizationColumns.AUTH_URL, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.SUCCESS_URL, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.FAILURE_URL, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.SUPPORTS_CODE_MODE, "INTEGER");
            addColumn(db, TABLE_NAME, AuthorizationColumns.SUPPORTS_SSO, "INTEGER");
        }
        if (oldVersion < 19) {
            addColumn(db, TABLE_NAME, AuthorizationColumns.SUPPORTS_GOOGLE_AUTH, "INTEGER");
        }
        if (oldVersion < 53) {
            addColumn(db, TABLE_NAME, AuthorizationColumns.OAUTH_URL, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.OAUTH_PARAMS, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.PRODUCTION_URL, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.SANDBOX_URL, "TEXT");
            addColumn(db, TABLE_NAME, AuthorizationColumns.ENFORCE_OAUTH, "INTEGER");
        }
        if (oldVersion < 54) {
            addColumn(db, TABLE_NAME, AuthorizationColumns.ENFORCE_SSO, "INTEGER");
        }
    }

    /**
     * Creates the table at its latest shape, so it must list every column that upgradeSchema adds,
     * or new and upgraded databases would differ.
     */
    public static void createTable(SQLiteDatabase db) {
        TableBuilder tb = new TableBuilder(TABLE_NAME);
        tb.addColumn(BaseColumns._ID, "INTEGER", "PRIMARY KEY", "AUTOINCREMENT");
        // Both the remote id and the email address are NOT NULL and UNIQUE, so insertAuthorization
        // throws for a second row that repeats either value.
        tb.addColumn(AuthorizationColumns.ID, "INTEGER", "NOT NULL", "UNIQUE"); // remote ID
        tb.addColumn(AuthorizationColumns.NAME, "TEXT", "NOT NULL", "UNIQUE"); // emailAddress
        tb.addColumn(AuthorizationColumns.ACCESS_TOKEN, "TEXT");
        tb.addColumn(AuthorizationColumns.STATE, "TEXT");
        tb.addColumn(AuthorizationColumns.SCHEME_TYPE, "TEXT");
        tb.addColumn(AuthorizationColumns.CONFIRM_ADDRESS, "INTEGER");
        tb.addColumn(AuthorizationColumns.REQUIRE_PROFILE, "INTEGER");
        tb.addColumn(AuthorizationColumns.AUTH_URL, "TEXT");
        tb.addColumn(AuthorizationColumns.SUCCESS_URL, "TEXT");
        tb.addColumn(AuthorizationColumns.FAILURE_URL, "TEXT");
        tb.addColumn(AuthorizationColumns.SUPPORTS_CODE_MODE, "INTEGER");
        tb.addColumn(AuthorizationColumns.SUPPORTS_SSO, "INTEGER");
        tb.addColumn(AuthorizationColumns.SUPPORTS_GOOGLE_AUTH, "INTEGER");
        tb.addColumn(AuthorizationColumns.OAUTH_URL, "TEXT");
        tb.addColumn(AuthorizationColumns.OAUTH_PARAMS, "TEXT");
        tb.addColumn(AuthorizationColumns.PRODUCTION_URL, "TEXT");
        tb.addColumn(AuthorizationColumns.SANDBOX_URL, "TEXT");
        tb.addColumn(AuthorizationColumns.ENFORCE_OAUTH, "INTEGER");
        tb.addColumn(AuthorizationColumns.ENFORCE_SSO, "INTEGER");
        execSql(db, tb.createTableSql());
    }

    /**
     * Matches the row by email address, not by _id, so the address in auth must equal the stored
     * one exactly; when no row matches, db.update changes nothing and the method returns normally.
     */
    public static void updateAuthorization(SQLiteDatabase db, AuthorizationInfo auth) {
        Preconditions.checkArgument(auth.getAddress(), "Cannot update authorization that isn't in the db yet.");
        db.update(TABLE_NAME, toContentValues(auth),
                AuthColumns.EMAIL_ADDRESS + " = ?",
                new String[]{auth.getAddress()});
    }

    /**
     * Returns Contact.domainOf applied to the current authorization's address, or null when there
     * is none; ContactTable.mergeDuplicateContacts uses this value as its domain.
     */
    public static String getNormalizedEmail(SQLiteDatabase db) {
        String address = getCurrentEmailAddress(db);
        return address == null ? null : Contact.domainOf(address);
    }

    public static String getCurrentEmailAddress(SQLiteDatabase db) {
        AuthorizationInfo current = getCurrentAuthorization(db);
        return current == null ? null : current.getAddress();
    }

    /**
     * Runs the DEFAULT query, which adds no condition or limit of its own, and reads its first
     * row; callers here treat a null result as no stored authorization.
     */
    public static AuthorizationInfo getCurrentAuthorization(SQLiteDatabase db) {
        return AuthorizationQuery.DEFAULT.query(db).readFirst();
    }

    /**
     * Returns the new row's _id; insertOrThrow throws an SQLException on failure, such as a UNIQUE
     * conflict, instead of returning -1 as insert does.
     */
    public static long insertAuthorization(SQLiteDatabase db, AuthorizationInfo auth) {
        return db.insertOrThrow(TABLE_NAME, null, toContentValues(auth));
    }

    /**
     * getVerificationStatus().name() is called unguarded, so the status must be non-null, while a
     * null scheme type becomes SQL NULL. Enums are stored by name() and handed back to the builder
     * as strings by readRow, so renaming an enum constant makes stored values stop matching.
     * Boolean values are bound as 1 or 0, which readRow turns back into booleans by comparing with
     * 1.
     */
    public static ContentValues toContentValues(AuthorizationInfo auth) {
        ContentValues values = new ContentValues();
        values.put(AuthorizationColumns.ID, auth.getId());
        values.put(AuthorizationColumns.NAME, auth.getAddress());
        values.put(AuthorizationColumns.STATE, auth.getVerificationStatus().name());
        values.put(AuthorizationColumns.ACCESS_TOKEN, auth.getAccessToken());
        values.put(AuthorizationColumns.SCHEME_TYPE, auth.getSchemeType() != null ? auth.getSchemeType().name() : null);
        values.put(AuthorizationColumns.CONFIRM_ADDRESS, auth.isConfirmAddress());
        values.put(AuthorizationColumns.REQUIRE_PROFILE, auth.isRequireProfile());
        // The AUTH_URL column holds getState(), and readRow feeds it back through setState, so the
        // pairing is consistent in both directions.
        values.put(AuthorizationColumns.AUTH_URL, auth.getState());
        values.put(AuthorizationColumns.SUCCESS_URL, auth.getSuccessUrl());
        values.put(AuthorizationColumns.FAILURE_URL, auth.getFailureUrl());
        values.put(AuthorizationColumns.SUPPORTS_CODE_MODE, auth.isCodeModeSupported());
        values.put(AuthorizationColumns.SUPPORTS_SSO, auth.isSsoSupported());
        values.put(AuthorizationColumns.SUPPORTS_GOOGLE_AUTH, auth.isGoogleAuthSupported());
        values.put(AuthorizationColumns.OAUTH_URL, auth.getOauthUrl());
        values.put(AuthorizationColumns.OAUTH_PARAMS, auth.getOauthParams());
        values.put(AuthorizationColumns.PRODUCTION_URL, auth.getProductionUrl());
        values.put(AuthorizationColumns.SANDBOX_URL, auth.getSandboxUrl());
        values.put(AuthorizationColumns.ENFORCE_OAUTH, auth.isEnforceOauth());
        values.put(AuthorizationColumns.ENFORCE_SSO, auth.isEnforceSso());
        return values;
    }

    /**
     * Refinements create new instances through newInstance, chained to the query they start from,
     * so DEFAULT and SINGLE act as shared starting points.
     */
    public final static class AuthorizationQuery extends QueryBuilder<AuthorizationQuery> {
        public static final AuthorizationQuery DEFAULT = new AuthorizationQuery();
        /**
         * SINGLE carries a limit of one row; DEFAULT has none.
         */
        public static final AuthorizationQuery SINGLE = new AuthorizationQuery(null, null, null, null, null, null, 1);

        private AuthorizationQuery() {
            this(null, null, null, null, null, null, null);
        }

        private AuthorizationQuery(AuthorizationQuery query, String[] columns, String andWhere,
                                   String[] whereArgs, String orderBy, String groupBy, Integer limit) {
            super(query, columns, andWhere, whereArgs, orderBy, groupBy, limit);
        }

        @Override
        public String[] getColumns() {
            String[] projection = super.getColumns();
            // Falls back to the full authorizationColumns projection when no explicit columns were
            // selected.
            return projection == null ? authorizationColumns : projection;
        }

        @Override
        public String getTable() {
            return TABLE_NAME;
        }

        @Override
        protected AuthorizationQuery newInstance(String[] columns, String andWhere,
                                                 String[] whereArgs,
                                                 String orderBy, String groupBy, Integer limit) {
            return new AuthorizationQuery(this, columns, andWhere, whereArgs, orderBy, groupBy, limit);
        }

        @Override
        public AuthorizationCursor query(SQLiteDatabase db) {
            // Wraps the base cursor so that readFirst and readRow yield AuthorizationInfo objects.
            return new AuthorizationCursor(super.query(db));
        }
    }

    public static class AuthorizationCursor extends EntityCursor<AuthorizationInfo> {

        public AuthorizationCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public AuthorizationInfo readRow() {
            // Returns null when the cursor is not on a row, so callers must position it first.
            if (isBeforeFirst() || isAfterLast()) return null;
            AuthorizationInfo.Builder builder = AuthorizationInfo.newBuilder();
            builder.setAuthorizationId(columnLong(AuthorizationColumns.ID));
            builder.setAddress(columnString(AuthorizationColumns.NAME));
            builder.setAccessToken(columnString(AuthorizationColumns.ACCESS_TOKEN));
            // STATE and SCHEME_TYPE hold enum names written by toContentValues; the builder
            // receives them as strings.
            builder.setVerificationStatus(columnString(AuthorizationColumns.STATE));
            builder.setSchemeType(columnString(AuthorizationColumns.SCHEME_TYPE));
            // Booleans were stored as 1 or 0, so only the value 1 counts as true and every other
            // integer reads as false.
            builder.setConfirmAddress(columnInt(AuthorizationColumns.CONFIRM_ADDRESS) == 1);
            builder.setRequireProfile(columnInt(AuthorizationColumns.REQUIRE_PROFILE) == 1);
            builder.setState(columnString(AuthorizationColumns.AUTH_URL));
            builder.setSuccessUrl(columnString(AuthorizationColumns.SUCCESS_URL));
            builder.setFailureUrl(columnString(AuthorizationColumns.FAILURE_URL));
            builder.setCodeModeSupported(columnInt(AuthorizationColumns.SUPPORTS_CODE_MODE) == 1);
            builder.setSsoSupported(columnInt(AuthorizationColumns.SUPPORTS_SSO) == 1);
            builder.setGoogleAuthSupported(columnInt(AuthorizationColumns.SUPPORTS_GOOGLE_AUTH) == 1);
            builder.setOauthUrl(columnString(AuthorizationColumns.OAUTH_URL));
            builder.setOauthParams(columnString(AuthorizationColumns.OAUTH_PARAMS));
            builder.setProductionUrl(columnString(AuthorizationColumns.PRODUCTION_URL));
            builder.setSandboxUrl(columnString(AuthorizationColumns.SANDBOX_URL));
            builder.setEnforceOauth(columnInt(AuthorizationColumns.ENFORCE_OAUTH) == 1);
            builder.setEnforceSso(columnInt(AuthorizationColumns.ENFORCE_SSO) == 1);
            return builder.build();
        }
    }
}
