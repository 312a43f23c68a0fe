/* Stand-in for Twilio Video's RemoteDataTrackPublication (com.twilio:video-android): a data track another participant published. */
package com.twilio.video;

public class RemoteDataTrackPublication {
	private final RemoteDataTrack track;
	volatile boolean subscribed;

	RemoteDataTrackPublication(String trackSid, String trackName) {
		track = new RemoteDataTrack(trackSid, trackName);
	}

	public String getTrackSid() {
		return track.getSid();
	}

	public String getTrackName() {
		return track.getName();
	}

	public boolean isTrackSubscribed() {
		return subscribed;
	}

	/** Null until subscribed. */
	public RemoteDataTrack getRemoteDataTrack() {
		return subscribed ? track : null;
	}
}
