/*
 * Broadcast receiver that ignores the intent and, on every broadcast delivered to it, has the
 * profile manager disable phone number confirmation using the received context.
 */
package com.prividor.android.profile;

import android.content.Context;
import android.content.Intent;

import app.core.AccountManager;
import android.content.BroadcastReceiver;

/**
 * Disables the phone number confirmation when received.
 */
public class DisablePhoneNumberConfirmationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AccountManager.getInstance().getProfileManager().disablePhoneNumberConfirmation(context);
    }
}
