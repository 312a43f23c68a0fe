/*
 * Stand-in for Twilio Video's RemoteParticipant (com.twilio:video-android): another participant of a
 * room, with the tracks it published when it connected. Its listener hears the subscriptions,
 * and the enabling and disabling of those tracks. Only the members the app calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant {

	/**
	 * Only the subscribed, enabled and disabled callbacks are ever called in this stub; the SDK
	 * also reports tracks published, unpublished, unsubscribed or failing to subscribe.
	 */
	public interface Listener {
		void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
		void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
		void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);
		void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);
		void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);
		void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
		void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
		void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);
		void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);
		void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);
		void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);
		void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);
		void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);
		void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);
		void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);
		void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
		void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
		void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
		void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
	}

	private final String sid;
	private final String identity;
	/**
	 * Fixed at construction from the peer's connect options, whereas the SDK's publication lists
	 * change as the participant publishes and unpublishes tracks.
	 */
	private final List<RemoteAudioTrackPublication> audioTracks = new ArrayList<>();
	private final List<RemoteVideoTrackPublication> videoTracks = new ArrayList<>();
	private final List<RemoteDataTrackPublication> dataTracks = new ArrayList<>();
	private volatile Listener listener;
	volatile boolean connected = true;

	/** This side's view of the participant that connected with the given room. */
	RemoteParticipant(Room source) {
		sid = source.getLocalParticipant().getSid();
		identity = source.getLocalParticipant().getIdentity();
		for (LocalAudioTrack track : source.options.audioTracks) {
			audioTracks.add(new RemoteAudioTrackPublication(track.sid, track.getName(), track.isEnabled()));
		}
		for (LocalVideoTrack track : source.options.videoTracks) {
			videoTracks.add(new RemoteVideoTrackPublication(track.sid, track.getName(), track.isEnabled()));
		}
		for (LocalDataTrack track : source.options.dataTracks) {
			dataTracks.add(new RemoteDataTrackPublication(track.sid, track.getName()));
		}
	}

	void subscribeAll() {
		if (!connected) {
			return;
		}
		for (RemoteAudioTrackPublication publication : audioTracks) {
			publication.subscribed = true;
			if (listener != null) {
				listener.onAudioTrackSubscribed(this, publication, publication.getRemoteAudioTrack());
			}
		}
		for (RemoteVideoTrackPublication publication : videoTracks) {
			publication.subscribed = true;
			if (listener != null) {
				listener.onVideoTrackSubscribed(this, publication, publication.getRemoteVideoTrack());
			}
		}
		for (RemoteDataTrackPublication publication : dataTracks) {
			publication.subscribed = true;
			if (listener != null) {
				listener.onDataTrackSubscribed(this, publication, publication.getRemoteDataTrack());
			}
		}
	}

	void audioTrackEnabled(String trackSid, boolean enabled) {
		for (RemoteAudioTrackPublication publication : audioTracks) {
			if (publication.getTrackSid().equals(trackSid) && publication.setEnabled(enabled) && listener != null) {
				if (enabled) {
					listener.onAudioTrackEnabled(this, publication);
				} else {
					listener.onAudioTrackDisabled(this, publication);
				}
			}
		}
	}

	void videoTrackEnabled(String trackSid, boolean enabled) {
		for (RemoteVideoTrackPublication publication : videoTracks) {
			if (publication.getTrackSid().equals(trackSid) && publication.setEnabled(enabled) && listener != null) {
				if (enabled) {
					listener.onVideoTrackEnabled(this, publication);
				} else {
					listener.onVideoTrackDisabled(this, publication);
				}
			}
		}
	}

	/** Hands a message sent on the given track to the subscribed data track's listener. */
	void dataTrackMessage(String trackSid, Object message) {
		for (RemoteDataTrackPublication publication : dataTracks) {
			if (publication.getTrackSid().equals(trackSid) && publication.isTrackSubscribed()) {
				publication.getRemoteDataTrack().deliver(message);
			}
		}
	}

	public String getSid() {
		return sid;
	}

	public String getIdentity() {
		return identity;
	}

	public List<RemoteAudioTrackPublication> getRemoteAudioTracks() {
		return new ArrayList<>(audioTracks);
	}

	public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
		return new ArrayList<>(videoTracks);
	}

	public List<RemoteDataTrackPublication> getRemoteDataTracks() {
		return new ArrayList<>(dataTracks);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isConnected() {
		return connected;
	}
}
