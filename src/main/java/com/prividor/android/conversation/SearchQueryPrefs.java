/*
 * Stores a single search query string in a private shared-preferences file reached through the
 * AccountManager context; getSearchQuery returns empty text when nothing was saved.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AccountManager;

public class SearchQueryPrefs {

    public static void saveSearchQuery(String query) {
        SharedPreferences sharedPreferences = AccountManager.getInstance().getContext().getSharedPreferences("PREF_KEY_SEARCH_QUERY", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // apply updates the in-memory values at once and writes to disk in the background.
            sharedPreferences.edit().putString("KEY_SEARCH_QUERY_PARAM", query).apply();
        }
    }

    public static String getSearchQuery() {
        SharedPreferences sharedPreferences = AccountManager.getInstance().getContext().getSharedPreferences("PREF_KEY_SEARCH_QUERY", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("KEY_SEARCH_QUERY_PARAM", "");
        }
        return "";
    }

    public static void clearSearchQuery() {
        SharedPreferences sharedPreferences = AccountManager.getInstance().getContext().getSharedPreferences("PREF_KEY_SEARCH_QUERY", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Removes every key in this preferences file, not only the query key.
            sharedPreferences.edit().clear().apply();
        }
    }

}
