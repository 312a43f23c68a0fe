/*
 * Keeps one SQLiteOpenHelper for the cache database at schema version 57. It creates every table
 * when the file is new and runs each table's migration when an older file is opened. Callers share
 * the helper through getInstance. deleteDatabase closes it, clears the shared reference and
 * removes the file, so the next getInstance builds a new helper. It also exposes a shared cursor
 * with no rows for callers that need one.
 */
package app.cache.query;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import app.database.tables.AuthorizationTable;
import app.database.tables.ContactTable;
import app.database.tables.ConversationTable;
import app.database.tables.KeyValueTable;
import app.database.tables.MembershipTable;
import app.database.tables.MentionTable;
import app.database.tables.MessageTable;
import app.database.tables.ParticipationTable;
import app.database.tables.PhoneNumberTable;

public class CacheDatabaseHelper extends SQLiteOpenHelper {

  /**
   * The shared helper. It is null until the first getInstance call and becomes null again after
   * deleteDatabase.
   */
  private static CacheDatabaseHelper instance;
  /** A singleton empty cursor. */
  public static final Cursor emptyCursor = new Cursor() {

    @Override
    public void close() {
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public byte[] getBlob(int columnIndex) {
      return new byte[0];
    }

    @Override
    public int getColumnCount() {
      return 0;
    }

    @Override
    public int getColumnIndex(String columnName) {
      return 0;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
      return 0;
    }

    @Override
    public String getColumnName(int columnIndex) {
      return null;
    }

    @Override
    public String[] getColumnNames() {
      return new String[0];
    }

    @Override
    public int getCount() {
      return 0;
    }

    @Override
    public double getDouble(int columnIndex) {
      return 0;
    }

    @Override
    public Bundle getExtras() {
      return null;
    }

    @Override
    public float getFloat(int columnIndex) {
      return 0;
    }

    @Override
    public int getInt(int columnIndex) {
      return 0;
    }

    @Override
    public long getLong(int columnIndex) {
      return 0;
    }

    @Override
    public Uri getNotificationUri() {
      return null;
    }

    @Override
    public int getPosition() {
      return 0;
    }

    @Override
    public short getShort(int columnIndex) {
      return 0;
    }

    @Override
    public String getString(int columnIndex) {
      return null;
    }

    @Override
    public int getType(int columnIndex) {
      return 0;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
      return false;
    }

    @Override
    public boolean isAfterLast() {
      return true;
    }

    @Override
    public boolean isBeforeFirst() {
      return false;
    }

    @Override
    public boolean isClosed() {
      return true;
    }

    @Override
    public boolean isFirst() {
      return false;
    }

    @Override
    public boolean isLast() {
      return false;
    }

    @Override
    public boolean isNull(int columnIndex) {
      return false;
    }

    @Override
    public boolean move(int offset) {
      return false;
    }

    @Override
    public boolean moveToFirst() {
      return false;
    }

    @Override
    public boolean moveToLast() {
      return false;
    }

    @Override
    public boolean moveToNext() {
      return false;
    }

    @Override
    public boolean moveToPosition(int position) {
      return false;
    }

    @Override
    public boolean moveToPrevious() {
      return false;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean requery() {
      return false;
    }

    @Override
    public Bundle respond(Bundle extras) {
      return null;
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    @Override
    public void setNotificationUri(ContentResolver resolver, Uri uri) {
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
  };

  private CacheDatabaseHelper(Context context, String name) {
    // Passing 57 as the version makes SQLiteOpenHelper call onUpgrade with oldVersion and 57 when
    // an existing file has a lower version. The null factory selects the default cursor factory.
    super(context, name, null, 57);
  }

  /** Get the singleton instance of the database. */
  public static synchronized CacheDatabaseHelper getInstance(Context context, String name) {
    // Synchronized. The first name passed wins, and later names are ignored until
    // deleteDatabase clears the instance.
    if (instance == null) {
      // The context and name are used only for this first construction.
      instance = new CacheDatabaseHelper(context, name);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // SQLiteOpenHelper calls this only for a database with no schema yet, so each table is created
    // directly in its current layout and onUpgrade does not run for it.
    AuthorizationTable.createTable(db);
    ContactTable.createTable(db);
    ConversationTable.createTable(db);
    ParticipationTable.createTable(db);
    MessageTable.createTable(db);
    KeyValueTable.create(db);
    PhoneNumberTable.createTable(db);
    MembershipTable.create(db);
    MentionTable.create(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each table migration receives the old and new versions and applies the steps for that range.
    // The calls run in the order written.
    AuthorizationTable.upgradeSchema(db, oldVersion, newVersion);
    ConversationTable.addLegacyColumns(db, oldVersion, newVersion);
    MessageTable.upgrade(db, oldVersion, newVersion);
    ContactTable.upgradeSchema(db, oldVersion, newVersion);
    ParticipationTable.upgrade(db, oldVersion, newVersion);
    PhoneNumberTable.upgradeTable(db, oldVersion, newVersion);
    MembershipTable.upgrade(db, oldVersion, newVersion);

    ConversationTable.upgradeTable(db, oldVersion, newVersion);

    ContactTable.upgradeSchemaLegacy(db, oldVersion, newVersion);
    // The contact id looked up by this database's name is read after both ContactTable upgrade
    // steps above, so it comes from the migrated contact table before the message upgrade uses it.
    MessageTable.upgradeConversation(db, oldVersion, newVersion,
        ContactTable.getActiveIdByEmail(db, getDatabaseName()));

    // Unlike the other steps, this one receives only the old version.
    MentionTable.upgrade(db, oldVersion);
    // For example, a file at version 39 loses the bulletins table while one at 40 or later keeps
    // it. IF EXISTS prevents a failure when the table is already absent.
    if (oldVersion < 40) {
      db.execSQL("DROP TABLE IF EXISTS bulletins");
    }
  }

  /**
   * Does nothing when no helper has been created. Otherwise it closes the connection, then clears
   * the static so a later getInstance constructs a new helper, then deletes the file through
   * Context.
   */
  public static void deleteDatabase(Context context) {
    final SQLiteOpenHelper instance = CacheDatabaseHelper.instance;
    if (instance != null) {
      // The name is read before the helper is closed and released, because the helper is the only
      // holder of it.
      final String databaseName = instance.getDatabaseName();
      instance.close();
      CacheDatabaseHelper.instance = null;
      context.deleteDatabase(databaseName);
    }
  }
}
