/*
 * Wraps one Twilio Video room for a one-to-one call. connect builds the local audio, video and
 * data tracks and joins the room, and the room and participant callbacks then arrive on this
 * object and are passed to the CallListener as plain events. Rendering goes through a
 * RendererSwapper that exists only between setViews and detachVideo, so tracks and views meet
 * whichever arrives first. Drawing data is handled by a DataTrackController that receives the
 * local tracks, the remote data tracks and the swapper. setListener must run before connect,
 * because the callbacks call the listener without a null check.
 */
package app.call.video;

import android.content.Context;
import android.media.AudioManager;

import com.prividor.android.calling.voip.CollaborativeDrawingView;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import java.util.Collections;

/**
 * The Twilio Video room of one one-to-one call: publishes this side's microphone, camera and
 * drawing data, renders the other participant's video, and tells the call when the room connects,
 * when the other participant joins or leaves, and when the room is lost.
 */
public class VideoRoom implements Room.Listener, RemoteParticipant.Listener {

	/**
	 * Events the call screen receives. onFirstFrame fires when the remote video track is
	 * subscribed, not when a frame is drawn.
	 */
	public interface CallListener {
		void onConnected();

		void onConnectFailed();

		void onDisconnected();

		void onParticipantJoined();

		void onParticipantLeft();

		void onFirstFrame();
	}

	private final Context context;
	private final AudioManager audioManager;
	private final CameraCapturer cameraCapturer;
	/**
	 * Created once and kept for the whole room, so it outlives changes of views. endCall releases
	 * it.
	 */
	private final DataTrackController dataTrackController = new DataTrackController();
	private CallListener listener;
	private Room room;
	private LocalAudioTrack localAudioTrack;
	private LocalVideoTrack localVideoTrack;
	private RemoteVideoTrack remoteVideoTrack;
	/**
	 * Null while no views are attached. Every renderer change checks for null, so track events
	 * before setViews or after detachVideo only update the fields.
	 */
	private RendererSwapper rendererSwapper;
	/**
	 * Remembered so that the tracks a later connect creates start in the same state. Both setters
	 * also apply the value to a live track.
	 */
	private boolean audioMuted;
	private boolean videoEnabled = true;
	private long contactId;

	public VideoRoom(Context context) {
		// Only the application context is kept. It is also the context used to create the tracks
		// and to connect.
		this.context = context.getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Starts on the front camera. isBackCamera and switchCamera read and change the capturer's
		// source.
		cameraCapturer = new CameraCapturer(this.context, CameraCapturer.CameraSource.FRONT_CAMERA);
	}

	public void setListener(CallListener listener) {
		this.listener = listener;
	}

	/** Joins the room of the given name with this side's tracks. */
	public void connect(String accessToken, String roomName) {
		// The tracks start disabled if audio was muted or video turned off before connect. For
		// example, setAudioMuted(true) before connect gives a disabled audio track.
		localAudioTrack = LocalAudioTrack.create(context, !audioMuted);
		localVideoTrack = LocalVideoTrack.create(context, videoEnabled, cameraCapturer);
		LocalDataTrack localDataTrack = LocalDataTrack.create(context);
		dataTrackController.setLocalVideoTrack(localVideoTrack);
		dataTrackController.setLocalDataTrack(localDataTrack);
		// When the views were set before connect, the new local track is rendered at once. The
		// remote track is normally still null here.
		if (rendererSwapper != null) {
			rendererSwapper.attach(localVideoTrack, remoteVideoTrack);
		}
		ConnectOptions options = new ConnectOptions.Builder(accessToken)
				.roomName(roomName)
				.audioTracks(Collections.singletonList(localAudioTrack))
				.videoTracks(Collections.singletonList(localVideoTrack))
				.dataTracks(Collections.singletonList(localDataTrack))
				.build();
		// Room events arrive on this object. room stays null until this runs, and getRoomSid and
		// endCall check for that.
		room = Video.connect(context, options, this);
	}

	public String getRoomSid() {
		return room == null ? null : room.getSid();
	}

	/** Leaves the room and releases this side's tracks. */
	public void endCall() {
		if (room != null) {
			room.disconnect();
		}
		dataTrackController.release();
		if (localAudioTrack != null) {
			localAudioTrack.release();
		}
		if (localVideoTrack != null) {
			localVideoTrack.release();
		}
	}

	/** Shows the local video on the first view, the remote one on the second, and the drawings over it. */
	public void setViews(VideoView localView, VideoView remoteView, CollaborativeDrawingView drawingView) {
		// Removes the renderers of any earlier swapper first, so the old views stop receiving
		// frames before the new ones are bound.
		detachVideo();
		// The front camera preview is mirrored. The back camera is shown as captured.
		localView.setMirror(!isBackCamera());
		// The remote view is the primary view and the local view is the thumbnail. Before any
		// swap, local video goes to localView and remote video to remoteView.
		rendererSwapper = new RendererSwapper(remoteView, localView);
		rendererSwapper.attach(localVideoTrack, remoteVideoTrack);
		dataTrackController.setControlState(rendererSwapper);
		dataTrackController.setDrawingView(drawingView);
		drawingView.setListener(dataTrackController.getTouchListener());
		dataTrackController.enableDrawingView();
	}

	/** Stops rendering to the views, as they go away. */
	public void detachVideo() {
		if (rendererSwapper != null) {
			rendererSwapper.detach();
			rendererSwapper = null;
		}
		dataTrackController.releaseDrawingView();
	}

	public void swapRenderers() {
		if (rendererSwapper != null) {
			// The remote track is taken from the publication the controller last received. A null
			// publication toggles with no remote track.
			rendererSwapper.toggleRenderers(localVideoTrack, dataTrackController.getRemoteVideoPublication());
		}
	}

	/** Saves a picture of this side's camera. */
	public void takeScreenshot() {
		PhotoListener photoListener = new PhotoListener(System.currentTimeMillis());
		// The picture listener is marked mirrored only for the back camera.
		photoListener.setMirrored(isBackCamera());
		cameraCapturer.takePicture(photoListener);
	}

	public boolean isAudioMuted() {
		return audioMuted;
	}

	public void setAudioMuted(boolean audioMuted) {
		this.audioMuted = audioMuted;
		if (localAudioTrack != null) {
			localAudioTrack.enable(!audioMuted);
		}
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
		if (localVideoTrack != null) {
			localVideoTrack.enable(videoEnabled);
		}
	}

	public boolean isBackCamera() {
		return cameraCapturer.getCameraSource() == CameraCapturer.CameraSource.BACK_CAMERA;
	}

	public void switchCamera(boolean backCamera) {
		// The capturer only toggles between cameras, so it is called only when the wanted camera
		// differs. Asking for the current camera does nothing.
		if (backCamera != isBackCamera()) {
			cameraCapturer.switchCamera();
		}
	}

	public boolean isSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	public void setSpeakerOn(boolean speakerOn) {
		audioManager.setSpeakerphoneOn(speakerOn);
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	private void participantJoined(RemoteParticipant participant) {
		// Without this, the participant's track events, such as onVideoTrackSubscribed, never
		// reach this object.
		participant.setListener(this);
		listener.onParticipantJoined();
	}

	@Override
	public void onConnected(Room room) {
		listener.onConnected();
		// Participants already in the room when it connects are handled here.
		// onParticipantConnected covers only those who join later.
		for (RemoteParticipant participant : room.getRemoteParticipants()) {
			participantJoined(participant);
		}
	}

	@Override
	public void onConnectFailure(Room room, TwilioException twilioException) {
		listener.onConnectFailed();
	}

	/**
	 * Reconnection is not reported. The call learns of a lost room only through onDisconnected.
	 */
	@Override
	public void onReconnecting(Room room, TwilioException twilioException) {
	}

	@Override
	public void onReconnected(Room room) {
	}

	@Override
	public void onDisconnected(Room room, TwilioException twilioException) {
		listener.onDisconnected();
	}

	@Override
	public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
		participantJoined(remoteParticipant);
	}

	@Override
	public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
		listener.onParticipantLeft();
	}

	@Override
	public void onRecordingStarted(Room room) {
	}

	@Override
	public void onRecordingStopped(Room room) {
	}

	@Override
	public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
		// Kept so that a setViews after this point can still render the remote video.
		this.remoteVideoTrack = remoteVideoTrack;
		dataTrackController.setRemoteVideoPublication(remoteVideoTrackPublication);
		if (rendererSwapper != null) {
			rendererSwapper.attach(localVideoTrack, remoteVideoTrack);
		}
		listener.onFirstFrame();
	}

	@Override
	public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
		// The map lets the controller tell which participant sent data on a track. The unsubscribe
		// callback removes the entry.
		dataTrackController.getRemoteParticipants().put(remoteDataTrack, remoteParticipant);
		remoteDataTrack.setListener(dataTrackController.createRemoteTrackListener());
	}

	@Override
	public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
		if (rendererSwapper != null) {
			// attach first detaches the swapper's current tracks, which drops both views from the
			// old remote track, and then renders only the local one.
			rendererSwapper.attach(localVideoTrack, null);
		}
		this.remoteVideoTrack = null;
	}

	@Override
	public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
		dataTrackController.getRemoteParticipants().remove(remoteDataTrack);
	}

	/**
	 * Remote audio events get no handling here. The call is not told of them.
	 */
	@Override
	public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
	}

	@Override
	public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
	}

	@Override
	public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
	}

	@Override
	public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {
	}

	@Override
	public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
	}

	@Override
	public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}

	@Override
	public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}

	@Override
	public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {
	}

	@Override
	public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
	}

	@Override
	public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
	}

	@Override
	public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
	}

	@Override
	public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
	}

	@Override
	public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
	}

	/**
	 * A remote video that is turned off or on keeps its renderers, and the call is not told.
	 */
	@Override
	public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}

	@Override
	public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}
}
