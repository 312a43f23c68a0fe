/*
 * Stand-in for Twilio Video's ConnectOptions (com.twilio:video-android): the access token, the room
 * name and the local tracks published on connect. Only the members the app calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder holds the token, room name and track lists, each list empty unless set; build copies
 * each list into an unmodifiable one, and a null list throws NullPointerException there.
 */
public class ConnectOptions {
	final String accessToken;
	final String roomName;
	final List<LocalAudioTrack> audioTracks;
	final List<LocalVideoTrack> videoTracks;
	final List<LocalDataTrack> dataTracks;

	private ConnectOptions(Builder builder) {
		accessToken = builder.accessToken;
		roomName = builder.roomName;
		audioTracks = Collections.unmodifiableList(new ArrayList<>(builder.audioTracks));
		videoTracks = Collections.unmodifiableList(new ArrayList<>(builder.videoTracks));
		dataTracks = Collections.unmodifiableList(new ArrayList<>(builder.dataTracks));
	}

	public static class Builder {
		private final String accessToken;
		private String roomName;
		private List<LocalAudioTrack> audioTracks = Collections.emptyList();
		private List<LocalVideoTrack> videoTracks = Collections.emptyList();
		private List<LocalDataTrack> dataTracks = Collections.emptyList();

		public Builder(String accessToken) {
			this.accessToken = accessToken;
		}

		public Builder roomName(String roomName) {
			this.roomName = roomName;
			return this;
		}

		public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
			this.audioTracks = audioTracks;
			return this;
		}

		public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
			this.videoTracks = videoTracks;
			return this;
		}

		public Builder dataTracks(List<LocalDataTrack> dataTracks) {
			this.dataTracks = dataTracks;
			return this;
		}

		public ConnectOptions build() {
			return new ConnectOptions(this);
		}
	}
}
