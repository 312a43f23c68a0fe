/* Stand-in for Twilio Video's VideoTrack (com.twilio:video-android): a video track and the renderers it draws to. */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
	private final String name;
	volatile boolean enabled;
	private final List<VideoRenderer> renderers = new ArrayList<>();

	VideoTrack(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	/**
	 * Only lists the renderer; the SDK would also draw frames to it.
	 */
	public synchronized void addRenderer(VideoRenderer renderer) {
		if (!renderers.contains(renderer)) {
			renderers.add(renderer);
		}
	}

	public synchronized void removeRenderer(VideoRenderer renderer) {
		renderers.remove(renderer);
	}

	public synchronized List<VideoRenderer> getRenderers() {
		return new ArrayList<>(renderers);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}
}
