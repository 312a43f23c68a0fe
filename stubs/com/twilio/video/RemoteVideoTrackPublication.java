/* Stand-in for Twilio Video's RemoteVideoTrackPublication (com.twilio:video-android): a video track another participant published. */
package com.twilio.video;

public class RemoteVideoTrackPublication {
	private final RemoteVideoTrack track;
	volatile boolean subscribed;

	RemoteVideoTrackPublication(String trackSid, String trackName, boolean enabled) {
		track = new RemoteVideoTrack(trackSid, trackName, enabled);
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
	public RemoteVideoTrack getRemoteVideoTrack() {
		return subscribed ? track : null;
	}
}
