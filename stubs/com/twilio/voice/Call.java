/*
 * Stand-in for Twilio Voice's Call (com.twilio:voice-android): a call's state, mute and hang-up,
 * reported to its listener on the looper it was started from. Only the members the app calls.
 * The caller is the token's holder; the callee is the conference the parameters name.
 */
package com.twilio.voice;

import android.os.Handler;

public class Call {

	public enum State { CONNECTING, CONNECTED, DISCONNECTED }

	public interface Listener {
		void onConnectFailure(Call call, CallException callException);
		void onRinging(Call call);
		void onConnected(Call call);
		void onReconnecting(Call call, CallException callException);
		void onReconnected(Call call);
		void onDisconnected(Call call, CallException callException);
	}

	private final Handler handler;
	private final ConnectOptions options;
	private final Listener listener;
	private State state = State.CONNECTING;
	private boolean muted;

	Call(Handler handler, ConnectOptions options, Listener listener) {
		this.handler = handler;
		this.options = options;
		this.listener = listener;
	}

	void start() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (Call.this) {
					if (state != State.CONNECTING) {
						return;
					}
					state = Voice.isEmpty(options.accessToken) ? State.DISCONNECTED : State.CONNECTED;
				}
				if (state == State.CONNECTED) {
					listener.onConnected(Call.this);
				} else {
					listener.onConnectFailure(Call.this, new CallException(20101, "Invalid access token", null));
				}
			}
		});
	}

	public String getFrom() {
		return options.accessToken;
	}

	public String getTo() {
		String conference = options.params.get("conference_call_code");
		return conference != null ? conference : options.params.get("To");
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized void mute(boolean mute) {
		muted = mute;
	}

	/** Hangs up; a call that was connecting or connected reports onDisconnected once. */
	public void disconnect() {
		synchronized (this) {
			if (state == State.DISCONNECTED) {
				return;
			}
			state = State.DISCONNECTED;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDisconnected(Call.this, null);
			}
		});
	}
}
