package app.call.video;

import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.VideoView;

/**
 * Tracks which stream the call shows large: normally the remote video on the primary view and
 * the local video on the thumbnail, swapped after a toggle.
 */
public class RendererSwapper {

	public boolean swapped;
	private final VideoView primaryView;
	private final VideoView thumbnailView;
	private LocalVideoTrack localTrack;
	private RemoteVideoTrack remoteTrack;

	public RendererSwapper(VideoView primaryView, VideoView thumbnailView) {
		this.primaryView = primaryView;
		this.thumbnailView = thumbnailView;
	}

	public void toggleRenderers(LocalVideoTrack localTrack, RemoteVideoTrackPublication remotePublication) {
		swapped = !swapped;
		attach(localTrack, remotePublication == null ? null : remotePublication.getRemoteVideoTrack());
	}

	public void resetRenderers() {
		swapped = false;
		attach(localTrack, remoteTrack);
	}

	/** Renders the tracks on the views in the current order. */
	void attach(LocalVideoTrack localTrack, RemoteVideoTrack remoteTrack) {
		detach();
		this.localTrack = localTrack;
		this.remoteTrack = remoteTrack;
		if (localTrack != null) {
			localTrack.addRenderer(swapped ? primaryView : thumbnailView);
		}
		if (remoteTrack != null) {
			remoteTrack.addRenderer(swapped ? thumbnailView : primaryView);
		}
	}

	void detach() {
		if (localTrack != null) {
			localTrack.removeRenderer(primaryView);
			localTrack.removeRenderer(thumbnailView);
		}
		if (remoteTrack != null) {
			remoteTrack.removeRenderer(primaryView);
			remoteTrack.removeRenderer(thumbnailView);
		}
	}
}
