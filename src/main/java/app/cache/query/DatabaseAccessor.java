/*
 * Base for classes that reach the cache database through a shared CacheDatabaseHelper. Once closed
 * is set, both getters throw DatabaseUnavailableException instead of opening a connection.
 */
package app.cache.query;

import android.database.sqlite.SQLiteDatabase;

import com.prividor.android.exceptions.DatabaseUnavailableException;

public abstract class DatabaseAccessor {
  protected final CacheDatabaseHelper helper;
  /**
   * Volatile, so a close set on one thread is seen by the getters on other threads.
   */
  protected volatile boolean closed;

  protected DatabaseAccessor(CacheDatabaseHelper helper) {
    this.helper = helper;
  }

  protected SQLiteDatabase getReadableDatabase() {
    if (closed) {
      throw new DatabaseUnavailableException();
    }
    return helper.getReadableDatabase();
  }

  protected SQLiteDatabase getWritableDatabase() {
    if (closed) {
      throw new DatabaseUnavailableException();
    }
    return helper.getWritableDatabase();
  }
}
