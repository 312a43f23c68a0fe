/*
 * Stand-in for Twilio Video's LocalDataTrack (com.twilio:video-android): sends messages to the
 * subscribed data tracks of the room's other participants. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;

import java.nio.ByteBuffer;

public class LocalDataTrack {
	final String sid = Room.newSid("MT");
	private final String name = Room.newSid("data-");
	private volatile boolean released;
	volatile Room room;

	public static LocalDataTrack create(Context context) {
		return new LocalDataTrack();
	}

	public String getName() {
		return name;
	}

	public void send(String message) {
		deliver(message);
	}

	/** The buffer's remaining bytes are copied, as the peer reads them later. */
	public void send(ByteBuffer message) {
		ByteBuffer copy = ByteBuffer.allocate(message.remaining());
		copy.put(message.duplicate());
		copy.flip();
		deliver(copy);
	}

	private void deliver(final Object message) {
		Room current = room;
		if (released || current == null) {
			return;
		}
		current.forEachPeer(new Room.PeerAction() {
			@Override
			public void run(RemoteParticipant participant) {
				participant.dataTrackMessage(sid, message);
			}
		});
	}

	public void release() {
		released = true;
	}
}
