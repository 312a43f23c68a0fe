/*
 * Stand-in for Twilio Video's Room (com.twilio:video-android), with the in-process room service
 * behind it: the rooms of this process by name. Joining makes each side a remote participant of
 * the other, then subscribes it to the other's tracks; leaving tells the others. Callbacks run on
 * the looper each room was connected from. Only the members the app calls.
 */
package com.twilio.video;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Room {

	public enum State { CONNECTING, CONNECTED, DISCONNECTED }

	public interface Listener {
		void onConnected(Room room);
		void onConnectFailure(Room room, TwilioException twilioException);
		void onReconnecting(Room room, TwilioException twilioException);
		void onReconnected(Room room);
		void onDisconnected(Room room, TwilioException twilioException);
		void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);
		void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
		void onRecordingStarted(Room room);
		void onRecordingStopped(Room room);
	}

	/** The connected rooms of this process by name; guarded by Room.class. */
	private static final Map<String, List<Room>> ROOMS = new HashMap<>();

	final Handler handler;
	final ConnectOptions options;
	private final Listener listener;
	private final String name;
	private final LocalParticipant localParticipant;
	/** The other participants, by the room each of them connected with; guarded by Room.class. */
	private final Map<Room, RemoteParticipant> remoteParticipants = new LinkedHashMap<>();
	private String sid;
	private State state = State.CONNECTING;

	Room(Handler handler, ConnectOptions options, Listener listener) {
		this.handler = handler;
		this.options = options;
		this.listener = listener;
		// A room connected without a name is a room of its own.
		this.name = options.roomName != null ? options.roomName : newSid("RM");
		this.localParticipant = new LocalParticipant(newSid("PA"), options.accessToken);
	}

	static String newSid(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	void start() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				join();
			}
		});
	}

	private void join() {
		List<Room> peers;
		synchronized (Room.class) {
			if (state != State.CONNECTING) {
				return;
			}
			if (options.accessToken == null || options.accessToken.isEmpty()) {
				state = State.DISCONNECTED;
				peers = null;
			} else {
				List<Room> members = ROOMS.get(name);
				if (members == null) {
					members = new ArrayList<>();
					ROOMS.put(name, members);
				}
				sid = members.isEmpty() ? newSid("RM") : members.get(0).sid;
				peers = new ArrayList<>(members);
				members.add(this);
				for (Room peer : peers) {
					remoteParticipants.put(peer, new RemoteParticipant(peer));
				}
				setTracksRoom(this);
				state = State.CONNECTED;
			}
		}
		if (peers == null) {
			listener.onConnectFailure(this, new TwilioException(TwilioException.ACCESS_TOKEN_INVALID_EXCEPTION,
					"Invalid Access Token", null));
			return;
		}
		listener.onConnected(this);
		for (RemoteParticipant participant : getRemoteParticipants()) {
			subscribeLater(participant);
		}
		for (final Room peer : peers) {
			peer.handler.post(new Runnable() {
				@Override
				public void run() {
					peer.participantJoined(Room.this);
				}
			});
		}
	}

	private void participantJoined(Room other) {
		RemoteParticipant participant;
		synchronized (Room.class) {
			if (state != State.CONNECTED || other.state != State.CONNECTED) {
				return;
			}
			participant = new RemoteParticipant(other);
			remoteParticipants.put(other, participant);
		}
		listener.onParticipantConnected(this, participant);
		subscribeLater(participant);
	}

	/** Subscribes after the current callback, so that a participant listener set there hears it. */
	private void subscribeLater(final RemoteParticipant participant) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				participant.subscribeAll();
			}
		});
	}

	private void setTracksRoom(Room room) {
		for (LocalAudioTrack track : options.audioTracks) {
			track.room = room;
		}
		for (LocalVideoTrack track : options.videoTracks) {
			track.room = room;
		}
		for (LocalDataTrack track : options.dataTracks) {
			track.room = room;
		}
	}

	/** Runs the action on each other participant's side, with its view of this participant. */
	void forEachPeer(final PeerAction action) {
		List<Room> peers;
		synchronized (Room.class) {
			peers = new ArrayList<>(remoteParticipants.keySet());
		}
		for (final Room peer : peers) {
			peer.handler.post(new Runnable() {
				@Override
				public void run() {
					RemoteParticipant self;
					synchronized (Room.class) {
						self = peer.remoteParticipants.get(Room.this);
					}
					if (self != null) {
						action.run(self);
					}
				}
			});
		}
	}

	interface PeerAction {
		void run(RemoteParticipant participant);
	}

	public String getName() {
		return name;
	}

	public String getSid() {
		synchronized (Room.class) {
			return sid;
		}
	}

	public State getState() {
		synchronized (Room.class) {
			return state;
		}
	}

	public List<RemoteParticipant> getRemoteParticipants() {
		synchronized (Room.class) {
			return new ArrayList<>(remoteParticipants.values());
		}
	}

	public LocalParticipant getLocalParticipant() {
		return localParticipant;
	}

	/** Leaves the room: the listener hears onDisconnected, the others onParticipantDisconnected. */
	public void disconnect() {
		final List<Room> peers;
		synchronized (Room.class) {
			if (state == State.DISCONNECTED) {
				return;
			}
			state = State.DISCONNECTED;
			peers = new ArrayList<>(remoteParticipants.keySet());
			remoteParticipants.clear();
			List<Room> members = ROOMS.get(name);
			if (members != null && members.remove(this) && members.isEmpty()) {
				ROOMS.remove(name);
			}
			setTracksRoom(null);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDisconnected(Room.this, null);
			}
		});
		for (final Room peer : peers) {
			peer.handler.post(new Runnable() {
				@Override
				public void run() {
					peer.participantLeft(Room.this);
				}
			});
		}
	}

	private void participantLeft(Room other) {
		RemoteParticipant participant;
		synchronized (Room.class) {
			participant = remoteParticipants.remove(other);
		}
		if (participant != null) {
			participant.connected = false;
			listener.onParticipantDisconnected(this, participant);
		}
	}
}
