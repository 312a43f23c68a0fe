/*
 * Stand-in for Twilio Video's RemoteDataTrack (com.twilio:video-android): another participant's data
 * track; its listener gets each message that participant sends on it.
 */
package com.twilio.video;

import java.nio.ByteBuffer;

public class RemoteDataTrack {

	public interface Listener {
		void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer messageBuffer);
		void onMessage(RemoteDataTrack remoteDataTrack, String message);
	}

	private final String sid;
	private final String name;
	private volatile Listener listener;

	RemoteDataTrack(String sid, String name) {
		this.sid = sid;
		this.name = name;
	}

	public String getSid() {
		return sid;
	}

	public String getName() {
		return name;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	void deliver(Object message) {
		Listener current = listener;
		if (current == null) {
			return;
		}
		if (message instanceof String) {
			current.onMessage(this, (String) message);
		} else {
			current.onMessage(this, ((ByteBuffer) message).duplicate());
		}
	}
}
