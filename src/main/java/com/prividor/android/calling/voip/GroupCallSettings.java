package com.prividor.android.calling.voip;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AccountManager;

public class GroupCallSettings {

    /**
     * Built during class initialization, so AccountManager must already hold a context before
     * getInstance is first called.
     */
    private static final GroupCallSettings INSTANCE = new GroupCallSettings(AccountManager.getInstance().getContext());

    private SharedPreferences preferences;

    public GroupCallSettings(Context context) {
        preferences = context.getSharedPreferences("GROUP_CALL_SETTINGS", Context.MODE_PRIVATE);
    }

    public static GroupCallSettings getInstance() {
        return INSTANCE;
    }

    public void setVoipEnabled(boolean enabled) {
        preferences.edit().putBoolean("GROUP_CALL_VOIP", enabled).apply();
    }

    public boolean isVoipEnabled() {
        // Defaults to true when nothing is stored, including after clear has wiped the
        // preferences.
        return preferences.getBoolean("GROUP_CALL_VOIP", true);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

}
