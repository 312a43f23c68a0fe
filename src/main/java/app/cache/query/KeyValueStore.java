package app.cache.query;

import app.core.util.Preconditions;
import app.database.tables.KeyValueTable;
import app.model2.PropertyStore;

/** Database interface for storing key-value pairs see {@link KeyValueTable} */
public class KeyValueStore extends DatabaseAccessor {

  /**
   * Protected, so only subclasses and this package create instances.
   */
  protected KeyValueStore(CacheDatabaseHelper helper) {
    super(helper);
  }

  /**
   * Gets a property store populated with all of the key value pairs that match the input keys.
   *
   * @param keys one or more keys to use to filter records from database
   * @return an instance of {@link PropertyStore} containing results from the database
   */
  public PropertyStore query(String... keys) {
    // Throws DatabaseUnavailableException once the accessor is closed. Each single-key getter
    // below runs its own query.
    return KeyValueTable.KeyValueQuery.ALL.whereKeyIn(keys).readMap(getReadableDatabase());
  }

  /**
   * Query the database for an integer value.
   *
   * @return the integer value
   */
  public int getInt(String key) {
    // What a missing key gives here depends on PropertyStore. getBoolean and getLong(key,
    // fallback) supply explicit defaults.
    return query(key).getInt(key);
  }

  /**
   * Query the database for a long value.
   *
   * @param key value to search for
   * @return the long value
   */
  public long getLong(String key) {
    return query(key).getLong(key);
  }

  /**
   * Query the database for a string value.
   *
   * @param key value to search for
   * @return the string value
   */
  public String getString(String key) {
    return query(key).getString(key);
  }

  /**
   * Query the database for a Boolean value, or false if the value is not found.
   *
   * @param key value to search for.
   * @return boolean, false if the value does not exist.
   */
  public boolean getBoolean(String key) {
    return query(key).getBooleanOrDefault(key, false);
  }

  /**
   * Query the database for a Long value.
   *
   * @param key value to search for
   * @param fallback value to return if the key-value pair is not found
   * @return long, e.g. a 64-bit signed integer
   */
  public long getLong(final String key, long fallback) {
    return query(key).getLongOrDefault(key, fallback);
  }

  /**
   * Convenience wrapper, allows putting pairs of key value pairs in an interleaved form.
   *
   * @param pairs The key-value pairs Object[] { "String", value1, "String2", value2 }.
   */
  public void putPairs(Object... pairs) {
    // An odd number of arguments fails before anything is written.
    Preconditions.requireTrue(pairs.length % 2 == 0, "Must supply even number of arguments");
    PropertyStore toSet = new PropertyStore();
    for (int i = 0; i < pairs.length; i+=2) {
      Object key = pairs[i];
      // A non-string key at any position throws before putValues, so no pair from the call is
      // stored. For example, putPairs("a", 1, "b", 2) stores a→1 and b→2.
      if (key == null || !(key instanceof String)) {
        throw new IllegalArgumentException("Key " + key + "must be a non-null string");
      }

      toSet.put((String) key, pairs[i + 1]);
    }

    putValues(toSet);
  }

  /**
   * Inserts or updates the database with the PropertyStore values.
   *
   * @param values key value pairs to store in the database
   */
  public void putValues(PropertyStore values) {
    KeyValueTable.insertAll(getWritableDatabase(), values);
  }
}
