/*
 * Carries a do-not-disturb end time on the event bus; null means cleared or dismissed.
 */
package com.prividor.android.profile.donotdisturb;

import org.joda.time.DateTime;

public class DndTimeEvent {
	private DateTime time;

	public DndTimeEvent(DateTime time) {
		this.time = time;
	}

	public DateTime getTime() {
		return this.time;
	}
}
