/*
 * Keeps the received and sent bulletin lists in the default shared preferences so they can be
 * shown when a network load fails. A save turns each bulletin into a Base64 string and stores the
 * strings as a set under one of two keys, replacing what that key held before. A load decodes the
 * set and sorts the bulletins newest first by timestamp. Saves run on an AsyncTask and loads are
 * deferred Singles, so neither reads nor writes preferences on the calling thread.
 */
package com.prividor.android.bulletins;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.core.AccountManager;
import app.model2.BulletinInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Single;

public class BulletinCache {

  private static final String SENT_BULLETINS_CACHE = "sent_bulletins_cache";
  private static final String RECEIVED_BULLETINS_CACHE = "received_bulletins_cache";

  /**
   * Orders by timestamp, largest first: a larger timestamp compares as -1, so it comes earlier.
   * Equal timestamps compare as 0, and the stable sort keeps them in the order they were read.
   */
  private Comparator<BulletinInfo> byNewestFirst() {
    return new Comparator<BulletinInfo>() {
      @Override
      public int compare(BulletinInfo lhs, BulletinInfo rhs) {
        if (lhs.getTimestamp() > rhs.getTimestamp()) {
          return  -1;
        } else if (lhs.getTimestamp() == rhs.getTimestamp()) {
          return 0;
        }
        return 1;
      }
    };
  }

  private SharedPreferences preferences() {
    // Uses the account manager's context each time, so the cache has no state of its own beyond
    // the two keys.
    return PreferenceManager.getDefaultSharedPreferences(AccountManager.getInstance().getContext());
  }

  public Single<List<BulletinInfo>> loadReceived() {
    return Single.fromCallable(new Callable<List<BulletinInfo>>() {
      @Override
      public List<BulletinInfo> call() throws Exception {
        return loadEntries(RECEIVED_BULLETINS_CACHE);
      }
    });
  }

  public Single<List<BulletinInfo>> loadSent() {
    return Single.fromCallable(new Callable<List<BulletinInfo>>() {
      @Override
      public List<BulletinInfo> call() throws Exception {
        return loadEntries(SENT_BULLETINS_CACHE);
      }
    });
  }

  /**
   * Returns at once and writes later, so a load that runs straight after this call may still
   * return the old entries.
   */
  public void saveSent(final List<BulletinInfo> bulletins) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      public Void doInBackground(Void... params) {
        saveEntries(SENT_BULLETINS_CACHE, bulletins);
        return null;
      }
    }.execute();
  }

  public void saveReceived(final List<BulletinInfo> bulletins) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      public Void doInBackground(Void... params) {
        saveEntries(RECEIVED_BULLETINS_CACHE, bulletins);
        return null;
      }
    }.execute();
  }

  /**
   * Removes both keys in one edit. apply() updates the in-memory preferences at once and writes to
   * disk in the background.
   */
  public void clear() {
    preferences().edit()
        .remove(RECEIVED_BULLETINS_CACHE)
        .remove(SENT_BULLETINS_CACHE)
        .apply();
  }

  private void saveEntries(String key, List<BulletinInfo> bulletins) {
    ArrayList<String> bulletinStrings = new ArrayList<>();
    for (BulletinInfo bulletin : bulletins) {
      bulletinStrings.add(bulletin.toBase64());
    }

    // Bulletins whose Base64 strings are identical collapse into a single stored entry.
    LinkedHashSet<String> set = new LinkedHashSet<>(bulletinStrings);
    preferences()
        .edit()
        .putStringSet(key, set)
        .apply();
  }

  private List<BulletinInfo> loadEntries(String key) {
    // A key that was never saved yields the empty default set, so the load returns an empty list,
    // not null.
    Set<String> bulletinStrings = preferences().getStringSet(key, new HashSet<String>());
    ArrayList<BulletinInfo> bulletins = new ArrayList<>();
    for (String bulletinString : bulletinStrings) {
      bulletins.add(BulletinInfo.fromBase64(bulletinString));
    }

    // The sort sets the order explicitly, because a string set read back from preferences need not
    // keep the order in which it was written.
    Collections.sort(bulletins, byNewestFirst());

    return bulletins;
  }
}
