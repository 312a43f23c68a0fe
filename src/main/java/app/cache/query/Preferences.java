package app.cache.query;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import app.core.util.CollectionUtils;
import com.prividor.android.contacts.ContactNameField;

/** Provides cached access to user preferences. */
public class Preferences {

  /**
   * These name entries in the default shared preferences. Renaming one makes values stored under
   * the old name unreachable.
   */
  private static final String KEY_EMAIL_ADDRESS_SET = "emailAddresses";
  private static final String KEY_DEVICE_ID = "deviceId";
  private static final String KEY_TEMPORARY_PHONE_COUNTRY = "profile_phone_country_temp";
  private static final String KEY_TEMPORARY_EMAIL = "profile_email_temp";
  private static final String KEY_TEMPORARY_FIRST_NAME = "profile_first_name_temp";
  private static final String KEY_TEMPORARY_LAST_NAME = "profile_last_name_temp";
  private static final String KEY_TEMPORARY_IMAGE_URI = "profile_avatar_temp_uri";
  private static final String KEY_VIDEO_PLAYBACK_FORMAT = "videoPlaybackFormat";
  private static final String KEY_TEMPORARY_PHONE_NUMBER = "profile_phone_number_temp";
  private static final String KEY_APP_VER = "appVersion";
  private static final String KEY_CONTACT_LIST_SORT_ORDER = "contactSortOrder";
  private static final String KEY_HOMEBASE_URL = "com.prividor.android.homebase_url";
  private static final String KEY_LINK_URI = "signup_link_uri";
  private static final String KEY_LINK_TOKEN = "signup_link_token";
  private static final String KEY_LINK_CODE = "signup_link_code";

  /**
   * Cached after the first read, so later calls skip preferences.
   */
  private String deviceId;
  private final SharedPreferences prefs;

  /**
   * Initializes the preferences reader, caching default shared preferences.
   *
   * @param context Application context
   */
  public Preferences(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  private static Set<String> emptyEmailSet() {
    return Collections.emptySet();
  }

  /**
   * Get the device id, generating and storing a random one if none has been stored yet.
   *
   * @return the device id
   */
  public String getDeviceId() {
    // Tries the cached field, then the stored value, then a new random UUID. apply writes the new
    // value in the background, and the cached value is returned at once.
    if (deviceId == null && (deviceId = prefs.getString(KEY_DEVICE_ID, null)) == null) {
      deviceId = UUID.randomUUID().toString();
      prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
    return deviceId;
  }

  /**
   * Get the format for video playback.
   *
   * @return the stored format, "mp4" if none is set.
   */
  public String getVideoPlaybackFormat() {
    return prefs.getString(KEY_VIDEO_PLAYBACK_FORMAT, "mp4");
  }

  /**
   * Get the contact sort order.
   *
   * @return the contact sort order built from the stored value.
   */
  public ContactNameField getContactSortOrder() {
    // A missing entry passes null to fromKey.
    return ContactNameField.fromKey(prefs.getString(KEY_CONTACT_LIST_SORT_ORDER, null));
  }

  /**
   * Stores the given app version if it differs from the stored one.
   *
   * @param version Version to set the app as.
   * @return The previously stored version if it differed, otherwise the given version.
   */
  public int setAppVersion(int version) {
    // Returns the old version only when it changed. Stored 0, setAppVersion(12) stores 12 and
    // returns 0, and a repeat call returns 12.
    int appVer = getAppVersion();
    if (appVer != version) {
      prefs.edit().putInt(KEY_APP_VER, version).apply();
      return appVer;
    }
    return version;
  }

  /** @return The stored app version, or 0 if none is stored. */
  public int getAppVersion() {
    // Returns 0 when nothing has been stored, so the first setAppVersion call returns 0.
    return prefs.getInt(KEY_APP_VER, 0);
  }

  /**
   * Set the temporary avatar URI, or clear it if null.
   *
   * @param imageUri Android asset of the image.
   */
  public void setAvatarUri(Uri imageUri) {
    // Null removes the entry, so getAvatarUri returns null again.
    if (imageUri == null) {
      prefs.edit().remove(KEY_TEMPORARY_IMAGE_URI).apply();
    } else {
      prefs.edit().putString(KEY_TEMPORARY_IMAGE_URI, imageUri.toString()).apply();
    }
  }

  /**
   * Get the temporary avatar URI.
   *
   * @return the URI, or null if not set.
   */
  public Uri getAvatarUri() {
    String uri = prefs.getString(KEY_TEMPORARY_IMAGE_URI, null);
    if (uri == null) {
      return null;
    }
    return Uri.parse(uri);
  }

  /**
   * Set the temporary phone country, or clear it if null.
   *
   * @param country Country of the phone number
   */
  public void setTempPhoneCountry(String country) {
    if (country == null) {
      prefs.edit().remove(KEY_TEMPORARY_PHONE_COUNTRY).apply();
    } else {
      prefs.edit().putString(KEY_TEMPORARY_PHONE_COUNTRY, country).apply();
    }
  }

  /** @return The phone number country. @see #setTempPhoneCountry(String) */
  public String getTempPhoneCountry() {
    return prefs.getString(KEY_TEMPORARY_PHONE_COUNTRY, null);
  }

  /** @param phone Temporary phone number; also clears the temporary phone country. */
  public void setTempPhoneNumber(String phone) {
    // Any new number clears the stored country, so set the country after this call.
    setTempPhoneCountry(null);
    if (phone == null) {
      prefs.edit().remove(KEY_TEMPORARY_PHONE_NUMBER).apply();
    } else {
      prefs.edit().putString(KEY_TEMPORARY_PHONE_NUMBER, phone).apply();
    }
  }

  /** @return The last temporary phone number, or null if none has been set. */
  public String getTempPhoneNumber() {
    return prefs.getString(KEY_TEMPORARY_PHONE_NUMBER, null);
  }

  /**
   * Set the temporary first name of the user.
   *
   * @param firstName First name to set for the user
   */
  public void setTempFirstName(String firstName) {
    if (firstName == null) {
      prefs.edit().remove(KEY_TEMPORARY_FIRST_NAME).apply();
    } else {
      prefs.edit().putString(KEY_TEMPORARY_FIRST_NAME, firstName).apply();
    }
  }

  /**
   * Set the last name of the user.
   *
   * @param lastName Last name to set for the user
   */
  public void setTempLastName(String lastName) {
    if (lastName == null) {
      prefs.edit().remove(KEY_TEMPORARY_LAST_NAME).apply();
    } else {
      prefs.edit().putString(KEY_TEMPORARY_LAST_NAME, lastName).apply();
    }
  }

  /** @return Stored temporary first name of the user */
  public String getTempFirstName() {
    return prefs.getString(KEY_TEMPORARY_FIRST_NAME, null);
  }

  /** @return Stored temporary last name of the user */
  public String getTempLastName() {
    return prefs.getString(KEY_TEMPORARY_LAST_NAME, null);
  }

  /**
   * Set the temporary email address for the user.
   *
   * @param email Email address to store
   */
  public void setTempEmail(String email) {
    if (email == null) {
      prefs.edit().remove(KEY_TEMPORARY_EMAIL).apply();
    } else {
      prefs.edit().putString(KEY_TEMPORARY_EMAIL, email).apply();
    }
  }

  /** @return Stored temporary email address */
  public String getTempEmail() {
    return prefs.getString(KEY_TEMPORARY_EMAIL, null);
  }

  /**
   * Add email address to the stored set of email addresses.
   *
   * @param email email to add
   * @return true if the address was added and the set was stored.
   */
  public boolean addEmail(String email) {
    Set<String> emails = getEmails();
    // Writes only when the set changed. commit is synchronous and its result is returned, unlike
    // the apply calls elsewhere.
    return emails.add(email)
      && prefs.edit().putStringSet(KEY_EMAIL_ADDRESS_SET, emails).commit();
  }

  /**
   * Removes email address from the set of email addresses.
   *
   * @param email the email address to remove
   * @return whether or not the email address was removed
   */
  public boolean removeEmail(String email) {
    Set<String> emails = getEmails();
    return emails.remove(email)
      && prefs.edit().putStringSet(KEY_EMAIL_ADDRESS_SET, emails).commit();
  }

  /**
   * Fetches all stored email addresses.
   *
   * @return A copy of the stored set of email addresses
   */
  public Set<String> getEmails() {
    // Copied because the set from getStringSet must not be modified, while addEmail and
    // removeEmail change the returned set.
    return CollectionUtils.mutableCopy(prefs.getStringSet(KEY_EMAIL_ADDRESS_SET, emptyEmailSet()));
  }

  /**
   * Get the base URL of the service.
   *
   * @return String of the host URL
   */
  public String getHomebaseUrl() {
    return prefs.getString(KEY_HOMEBASE_URL, null);
  }

  /**
   * Set the host URL for services, or clear it if null.
   *
   * @param str String representing the host prefix
   */
  public void setHomebaseUrl(String str) {
    if (str == null) {
      prefs.edit().remove(KEY_HOMEBASE_URL).apply();
    } else {
      prefs.edit().putString(KEY_HOMEBASE_URL, str).apply();
    }
  }

  /** Set the sign-up link URI, or clear it if null. */
  public void setLinkUri(Uri uri) {
    putOrRemove(KEY_LINK_URI, uri == null ? null : uri.toString());
  }

  /** Set the sign-up link token, or clear it if null. */
  public void setLinkToken(String token) {
    putOrRemove(KEY_LINK_TOKEN, token);
  }

  /** Set the sign-up link code, or clear it if null. */
  public void setLinkCode(String code) {
    putOrRemove(KEY_LINK_CODE, code);
  }

  private void putOrRemove(String key, String value) {
    if (value == null) {
      prefs.edit().remove(key).apply();
    } else {
      prefs.edit().putString(key, value).apply();
    }
  }
}
