/*
 * Stand-in for Twilio Video's LocalVideoTrack (com.twilio:video-android): this side's camera track.
 * Enabling or disabling it is told to the room's other participants. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
	final String sid = Room.newSid("MT");
	private final VideoCapturer videoCapturer;
	volatile Room room;

	private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer) {
		super(Room.newSid("video-"), enabled);
		this.videoCapturer = videoCapturer;
	}

	public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
		return new LocalVideoTrack(enabled, videoCapturer);
	}

	public VideoCapturer getVideoCapturer() {
		return videoCapturer;
	}

	public void enable(final boolean enable) {
		enabled = enable;
		Room current = room;
		if (current != null) {
			current.forEachPeer(new Room.PeerAction() {
				@Override
				public void run(RemoteParticipant participant) {
					participant.videoTrackEnabled(sid, enable);
				}
			});
		}
	}

	public void release() {
		enabled = false;
		for (VideoRenderer renderer : getRenderers()) {
			removeRenderer(renderer);
		}
	}
}
