/*
 * Stores one integer keyboard state in a private preferences file whose name and key are both
 * KeyboardState; loadState returns 0 when nothing was saved, and clearState writes that same 0.
 */
package com.prividor.android.conversation.keyboard;

import android.content.Context;

public class KeyboardStatePrefs {

    private static final String KEY = "KeyboardState";

    public static void saveState(final Context context, final int state) {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putInt(KEY, state).apply();
    }

    public static int loadState(final Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getInt(KEY, 0);
    }

    public static void clearState(final Context context) {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putInt(KEY, 0).apply();
    }
}
