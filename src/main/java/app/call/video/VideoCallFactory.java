package app.call.video;

import android.content.Context;

/**
 * Makes the room connection of each new one-to-one call.
 */
public class VideoCallFactory {

	public VideoCall2 createVideoCall(Context context) {
		return new VideoCall2(context);
	}
}
