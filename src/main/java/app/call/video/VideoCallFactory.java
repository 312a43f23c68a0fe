package app.call.video;

import android.content.Context;

/**
 * Makes the room connection of each new one-to-one call.
 */
public class VideoCallFactory {

	public VideoRoom createVideoCall(Context context) {
		return new VideoRoom(context);
	}
}
