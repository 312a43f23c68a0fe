/*
 * Stand-in for Twilio's Video SDK entry point (com.twilio:video-android): the served SDK needs native
 * code that can't load here and its cloud can't be had. Rooms are kept in this process: each
 * connect with the same room name joins the same room, sees the others as remote participants,
 * subscribes to their tracks and gets their data track messages. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Video {

	/** Connects to the named room; the listener hears back on the calling thread's looper. */
	public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		Room room = new Room(new Handler(looper), options, listener);
		room.start();
		return room;
	}
}
