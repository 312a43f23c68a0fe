/*
 * Stand-in for Twilio's Voice SDK entry point (com.twilio:voice-android): the served SDK needs native
 * code that can't load here and its cloud can't be had. Only the members the app calls. A call
 * connects when it has an access token and reports on the calling thread's looper, as the SDK does.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Voice {

	public enum RegistrationChannel { FCM }

	/** Registers the push token for incoming calls; a registration needs both tokens. */
	public static void register(String accessToken, RegistrationChannel channel, String fcmToken,
			RegistrationListener listener) {
		if (isEmpty(accessToken)) {
			listener.onError(new RegistrationException(20101, "Invalid access token", null), accessToken, fcmToken);
		} else if (isEmpty(fcmToken)) {
			listener.onError(new RegistrationException(31301, "Registration failed", "No push token"), accessToken, fcmToken);
		} else {
			registeredFcmToken = fcmToken;
			listener.onRegistered(accessToken, fcmToken);
		}
	}

	private static volatile String registeredFcmToken;

	/** The push token incoming calls go to, as the cloud keeps it from the last registration. */
	public static String registeredFcmToken() {
		return registeredFcmToken;
	}

	/** Starts a call; the listener hears onConnected, or onConnectFailure without a token. */
	public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		Call call = new Call(new Handler(looper), options, listener);
		call.start();
		return call;
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
