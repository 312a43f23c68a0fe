/*
 * Keeps the do-not-disturb end time locally as epoch milliseconds under one SharedPreferences key.
 * The value reads back as a DateTime only while it is still in the future.
 */
package com.prividor.android.profile.donotdisturb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Single;

import app.core.AccountManager;

public class DndPreferences {

    private Context context = AccountManager.getInstance().getContext();

    public void setDoNotDisturbUntil(DateTime until) {
        // -1 marks "no end time"; it can never be later than the current time, so
        // getDoNotDisturbUntil returns null for it.
        Long millis = until != null ? until.getMillis() : -1L;
        getPreferences().edit()
                .putLong("talker_do_not_disturb_until", millis)
                .apply();
    }

    /**
     * fromCallable defers the read until subscription and reads again on each subscription, so a
     * later subscriber sees the current value.
     */
    public Single<DateTime> fetchDoNotDisturbUntil() {
        return Single.fromCallable(new Callable<DateTime>() {
            @Override
            public DateTime call() throws Exception {
                return getDoNotDisturbUntil();
            }
        });
    }

    public DateTime getDoNotDisturbUntil() {
        long millis = getPreferences().getLong("talker_do_not_disturb_until", -1);
        // A missing key, -1, or an end time already reached all give null, so callers only ever
        // get a live future time.
        boolean active = isStillActive(millis);
        return active ? new DateTime(millis, DateTimeZone.getDefault()) : null;
    }

    /**
     * Removing the key reads back the same as storing -1: both fall back to the default -1.
     */
    public void clearDoNotDisturb() {
        getPreferences().edit()
                .remove("talker_do_not_disturb_until")
                .apply();
    }

    private boolean isStillActive(long millis) {
        long now = DateTime.now().getMillis();
        return millis > now;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
