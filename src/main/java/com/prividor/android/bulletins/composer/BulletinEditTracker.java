/*
 * Remembers in the default shared preferences whether the edit hint has already been used up,
 * using the presence of HAS_EDITED_KEY as the marker. shouldShowEditHint reads and sets that key
 * in one step through checkAndMarkEdited. clearEditedFlag removes the key so the next check
 * reports true again.
 */
package com.prividor.android.bulletins.composer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import rx.Single;

import app.core.AccountManager;

public class BulletinEditTracker {
  public static final String TAG = BulletinEditTracker.class.toString();
  public static final String HAS_EDITED_KEY = TAG + ".HAS_EDITED_BULLETINS";

  private Context context;

  public BulletinEditTracker() {
    // Uses the context held by AccountManager.getInstance().
    this(AccountManager.getInstance().getContext());
  }

  public BulletinEditTracker(Context context) {
    this.context = context;
  }

  /**
   * The key is removed rather than set to false because checkAndMarkEdited only tests whether the
   * key exists; a stored false would still count as edited.
   */
  public void clearEditedFlag() {
    getPreferences().edit().remove(HAS_EDITED_KEY).apply();
  }

  // Emits true only the first time, marking the flag as a side effect
  public Single<Boolean> shouldShowEditHint() {
    // The check runs when the Single is subscribed, not when it is built, and again on each
    // subscription: a first subscriber gets true and a second gets false.
    return Single.fromCallable(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return !checkAndMarkEdited(HAS_EDITED_KEY);
      }
    });
  }

  private SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  private boolean checkAndMarkEdited(String editedFlag) {
    boolean hasEdited = getPreferences().contains(editedFlag);

    if (!hasEdited) {
      getPreferences().edit().putBoolean(editedFlag, true).apply();
    }

    return hasEdited;
  }
}
