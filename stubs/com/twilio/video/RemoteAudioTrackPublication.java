/* Stand-in for Twilio Video's RemoteAudioTrackPublication (com.twilio:video-android): an audio track another participant published. */
package com.twilio.video;

public class RemoteAudioTrackPublication {
	private final RemoteAudioTrack track;
	volatile boolean subscribed;

	RemoteAudioTrackPublication(String trackSid, String trackName, boolean enabled) {
		track = new RemoteAudioTrack(trackSid, trackName, enabled);
	}

	/** Returns whether the state changed. */
	boolean setEnabled(boolean enabled) {
		boolean changed = track.enabled != enabled;
		track.enabled = enabled;
		return changed;
	}

	public String getTrackSid() {
		return track.getSid();
	}

	public String getTrackName() {
		return track.getName();
	}

	public boolean isTrackEnabled() {
		return track.isEnabled();
	}

	public boolean isTrackSubscribed() {
		return subscribed;
	}

	/** Null until subscribed. */
	public RemoteAudioTrack getRemoteAudioTrack() {
		return subscribed ? track : null;
	}
}
