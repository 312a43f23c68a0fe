package com.prividor.android.meetings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AccountManager;
import app.storage.CalendarChangedEvent;

/**
 * Posts a CalendarChangedEvent on the account event bus each time the calendar provider reports a change.
 */
public class CalendarChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action.compareToIgnoreCase( Intent.ACTION_PROVIDER_CHANGED ) == 0) {
				AccountManager.getInstance().getEventBus().post( new CalendarChangedEvent() );
			}
		}
	}
}
