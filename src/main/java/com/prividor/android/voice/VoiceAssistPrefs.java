package com.prividor.android.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Single;

import app.core.AccountManager;

/**
 * Handles the voice assist preferences.
 */
public class VoiceAssistPrefs {

  private Context appContext;

  /**
   * The application context is captured once, at construction.
   */
  public VoiceAssistPrefs() {
    appContext = AccountManager.getInstance().getContext();
  }

  private SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(appContext);
  }

  /**
   * The preference read runs only on subscription, on the caller's scheduler.
   */
  public Single<DateTime> observeUntilTime() {
    return Single.fromCallable(new Callable<DateTime>() {
      @Override public DateTime call() throws Exception {
        return getUntilTime();
      }
    });
  }

  /**
   * A missing key or -1 means unset. A time not in the future also returns null, so an expired
   * value reads as unset without being removed.
   */
  public DateTime getUntilTime() {
    SharedPreferences preferences = getPreferences();
    long time = preferences.getLong("voice_assist_until", -1);
    DateTime dateTime = null;
    if (isInFuture(time)) {
      dateTime = new DateTime(time, DateTimeZone.getDefault());
    }
    return dateTime;
  }

  public Single<Boolean> observeHasBeenUsed() {
    return Single.fromCallable(new Callable<Boolean>() {
      @Override public Boolean call() {
        return getPreferences().getBoolean("voice_assist_has_been_used", false);
      }
    });
  }

  public void markHasBeenUsed() {
    getPreferences()
        .edit()
        .putBoolean("voice_assist_has_been_used", true)
        .apply();
  }

  public void setUntilTime(DateTime time) {
    // null is stored as -1, which getUntilTime reads back as unset.
    Long longTime = time != null ? time.getMillis() : -1L;
    getPreferences().edit()
        .putLong("voice_assist_until", longTime)
        .apply();
  }

  /**
   * Removes both keys in one edit, applied asynchronously.
   */
  public void clear() {
    getPreferences().edit()
        .remove("voice_assist_until")
        .remove("voice_assist_has_been_used")
        .apply();
  }

  private boolean isInFuture(long time) {
    return time > DateTime.now().getMillis();
  }
}
