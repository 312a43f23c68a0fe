/* Stand-in for Twilio Video's VideoCapturer (com.twilio:video-android): a source of a local video track's frames. */
package com.twilio.video;

public interface VideoCapturer {
}
