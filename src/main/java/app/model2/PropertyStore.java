/*
 * Keeps properties as strings in a map obtained from MapFactory, converting values with toString
 * on put and parsing them back on typed reads. Each typed getter returns a default for a missing
 * key. When the stored text does not parse, the getter logs a warning and then returns the
 * default.
 */
package app.model2;

import app.core.AppLogger;
import app.core.util.MapFactory;

import java.util.Map;

public class PropertyStore {

  private static final String TAG = "i";
  private final Map<String, String> values;

  public PropertyStore() {
    values = MapFactory.create();
  }

  public void put(String key, Object value) {

    // A null value is stored as null, which every getter then treats the same as a missing key.
    String theValue = value == null ? null : value.toString();
    values.put(key, theValue);
  }

  public int getInt(String key) {

    String number = values.get(key);

    if (number == null) {

      return 0;
    } else {
      try {

        // Integer.parseInt also rejects numbers outside int range, so a stored "3000000000" logs a
        // warning and yields 0.
        return Integer.parseInt(number);
      } catch (NumberFormatException e) {
        AppLogger.logWarning(TAG, "Could not parse long %s : %s", key, number);
        return 0;
      }
    }
  }

  public long getLong(String key) {

    return getLongOrDefault(key, 0);
  }

  public String getString(String key) {
    return values.get(key);
  }

  public long getLongOrDefault(String key, long def) {

    String number = values.get(key);

    if (number == null) {

      return def;
    } else {
      try {

        return Long.parseLong(number);
      } catch (NumberFormatException e) {
        AppLogger.logWarning(TAG, "Could not parse long %s : %s", key, number);
        return def;
      }
    }
  }

  public boolean getBooleanOrDefault(String key, boolean def) {

    String flag = values.get(key);

    if (flag == null) {

      return def;
    } else {

      // Matching is exact and case-sensitive, so "TRUE" or "1" logs a warning and returns the
      // default.
      if ("true".equals(flag)) {
        return true;
      }

      if ("false".equals(flag)) {
        return false;
      }

      AppLogger.logWarning(TAG, "Could not parse boolean %s : %s", key, flag);
      return def;
    }
  }

  public Iterable<? extends Map.Entry<String, String>> entries() {
    return values.entrySet();
  }
}
