/*
 * Stand-in for Twilio Video's LocalAudioTrack (com.twilio:video-android): this side's microphone
 * track. Enabling or disabling it (muting) is told to the room's other participants. Only the
 * members the app calls.
 */
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
	final String sid = Room.newSid("MT");
	private final String name = Room.newSid("audio-");
	private volatile boolean enabled;
	volatile Room room;

	private LocalAudioTrack(boolean enabled) {
		this.enabled = enabled;
	}

	public static LocalAudioTrack create(Context context, boolean enabled) {
		return new LocalAudioTrack(enabled);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}

	public void enable(final boolean enable) {
		enabled = enable;
		Room current = room;
		if (current != null) {
			current.forEachPeer(new Room.PeerAction() {
				@Override
				public void run(RemoteParticipant participant) {
					participant.audioTrackEnabled(sid, enable);
				}
			});
		}
	}

	public void release() {
		enabled = false;
	}
}
