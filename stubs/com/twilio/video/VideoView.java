/*
 * Stand-in for Twilio Video's VideoView (com.twilio:video-android): the view a video track renders
 * to. No frames flow here, so it is a plain view. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View implements VideoRenderer {
	private boolean mirror;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getMirror() {
		return mirror;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}
}
