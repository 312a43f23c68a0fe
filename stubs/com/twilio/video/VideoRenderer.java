/* Stand-in for Twilio Video's VideoRenderer (com.twilio:video-android): what a video track draws to. No frames flow here. */
package com.twilio.video;

public interface VideoRenderer {
}
