/*
 * Presents a list held in memory as an EntityCursor. A position index moves over the list, readRow
 * returns the item at that index, and getCount is the list size. The column getters, observers and
 * lifecycle methods return zero, null or empty values or do nothing, so item data comes out only
 * through readRow.
 */
package app.cache.query;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import app.database.tables.SqlUtils;
import app.core.util.CollectionUtils;

/**
 * A cursor over a fixed list of items.
 */
public class ListCursor<T> extends SqlUtils.EntityCursor<T> {

  private final List<T> items;
  /**
   * Starts at -1, before the first row, so the first moveToNext lands on index 0.
   */
  private int position = -1;

  public ListCursor(final List<T> list) {
    // We can pass a null cursor since it is deferred to the overriden methods.
    super(null);
    items = CollectionUtils.orEmptyList(list);
  }

  /**
   * The valid range is 0 to size minus 1. With an empty list no position is valid, so every move
   * returns false.
   */
  private boolean isValidPosition() {
    return position >= 0 && position < items.size();
  }

  @Override
  public T readRow() {
    // Call this only after a move returned true. Otherwise position lies outside the list and
    // List.get fails.
    return items.get(position);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public boolean isAfterLast() {
    return position >= items.size();
  }

  @Override
  public boolean isBeforeFirst() {
    return position == -1;
  }

  @Override
  public boolean isFirst() {
    return position == 0;
  }

  @Override
  public boolean isLast() {
    return position == (items.size() - 1);
  }

  @Override
  public boolean move(int i) {
    // The move is relative and is not clamped. For example, with three items at position 2,
    // move(1) sets 3, returns false and makes isAfterLast true; a later move(-1) returns to 2 and
    // gives true.
    position += i;
    return isValidPosition();
  }

  @Override
  public boolean moveToFirst() {
    return moveToPosition(0);
  }

  @Override
  public boolean moveToLast() {
    // On an empty list this sets position to -1 and returns false.
    return moveToPosition(items.size() - 1);
  }

  @Override
  public boolean moveToNext() {
    return move(1);
  }

  @Override
  public boolean moveToPosition(int i) {
    position = i;
    return isValidPosition();
  }

  @Override
  public boolean moveToPrevious() {
    return move(-1);
  }

  @Override
  public void close() {}

  @Override
  public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {}

  @Override
  public void deactivate() {}

  @Override
  public byte[] getBlob(int i) {
    return new byte[0];
  }

  @Override
  public int getColumnCount() {
    return 0;
  }

  @Override
  public int getColumnIndex(String s) {
    return 0;
  }

  @Override
  public int getColumnIndexOrThrow(String s) throws IllegalArgumentException {
    return 0;
  }

  @Override
  public String getColumnName(int i) {
    return null;
  }

  @Override
  public String[] getColumnNames() {
    return new String[0];
  }

  @Override
  public double getDouble(int i) {
    return 0;
  }

  @Override
  public Bundle getExtras() {
    return null;
  }

  @Override
  public float getFloat(int i) {
    return 0;
  }

  @Override
  public int getInt(int i) {
    return 0;
  }

  @Override
  public long getLong(int i) {
    return 0;
  }

  @Override
  public Uri getNotificationUri() {
    return null;
  }

  @Override
  public short getShort(int i) {
    return 0;
  }

  @Override
  public String getString(int i) {
    return null;
  }

  @Override
  public int getType(int i) {
    return 0;
  }

  @Override
  public boolean getWantsAllOnMoveCalls() {
    return false;
  }

  @Override
  public boolean isClosed() {
    return true;
  }

  @Override
  public boolean isNull(int i) {
    return false;
  }

  @Override
  public void registerContentObserver(ContentObserver contentObserver) {}

  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

  @Override
  public boolean requery() {
    return false;
  }

  @Override
  public Bundle respond(Bundle bundle) {
    return null;
  }

  @Override
  public void setNotificationUri(ContentResolver contentResolver, Uri uri) {}

  @Override
  public void unregisterContentObserver(ContentObserver contentObserver) {}

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}
}
