package app.cache.query;

import app.database.tables.ContactTable;
import app.database.tables.ConversationTable;

/**
 * Result holder for a query.
 */
public class QueryResult {

  private final QueryOptions options;
  private final ConversationTable.ConversationCursor extraCursor;
  private final ContactTable.ContactCursor cursor;
  private final ContactTable.ContactCursor summaryCursor;
  private final String key;
  /**
   * Shared wrapper around the empty cursor, substituted when no extra cursor is given so
   * getExtraCursor never returns null.
   */
  private static final ConversationTable.ConversationCursor EMPTY_RESULT
    = new ConversationTable.ConversationCursor(CacheDatabaseHelper.emptyCursor);

  /**
   * Creates query result.
   *
   * @param options query options.
   * @param cursor query cursor.
   * @param extraCursor extra cursor; an empty cursor is used if null.
   * @param searchCursor summary cursor.
   * @param key cache key.
   */
  public QueryResult(
    final QueryOptions options,
    final ContactTable.ContactCursor cursor,
    final ConversationTable.ConversationCursor extraCursor,
    final ContactTable.ContactCursor searchCursor,
    final String key) {
    this.options = options;
    this.cursor = cursor;
    this.extraCursor = extraCursor == null ? EMPTY_RESULT : extraCursor;
    this.summaryCursor = searchCursor;
    this.key = key;
  }

  /**
   * Cleanup all resources used by query result.
   */
  public void closeAll() {
    // The main and summary cursors may be null and are skipped. extraCursor is never null after
    // construction.
    if (cursor != null) {
      cursor.close();
    }

    if (extraCursor != null) {
      extraCursor.close();
    }

    if (summaryCursor != null) {
      summaryCursor.close();
    }
  }

  public ContactTable.ContactCursor getCursor() {
    return cursor;
  }

  public String getKey() {
    return key;
  }

  public QueryOptions getOptions() {
    return options;
  }

  public ConversationTable.ConversationCursor getExtraCursor() {
    return extraCursor;
  }

  public ContactTable.ContactCursor getSummaryCursor() {
    return summaryCursor;
  }
}
