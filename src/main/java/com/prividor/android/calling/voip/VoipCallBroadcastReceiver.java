/*
 * Ends the active call from a notification action. createDeclineIntent builds an explicit
 * broadcast aimed at this receiver, and onReceive hangs up the account's active call when that
 * action arrives.
 */
package com.prividor.android.calling.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AccountManager;

/**
 * Ends the current call from the decline and hang-up actions of the call notifications.
 */
public class VoipCallBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_DECLINE = "com.prividor.android.calling.voip.action.decline";

    public static Intent createDeclineIntent(Context context) {
        return new Intent(context, VoipCallBroadcastReceiver.class).setAction(ACTION_DECLINE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseCall call = AccountManager.getInstance().getCallSession().getActiveCall();
        // Other actions do nothing, and so does a decline that arrives when the session has no
        // active call.
        if (ACTION_DECLINE.equals(intent.getAction()) && call != null) {
            call.hangUp();
        }
    }
}
