/*
 * Event object for a headset toggle; the constructor stores nothing it receives.
 */
package com.prividor.android.audio;

public class HeadsetEvent {

    public HeadsetEvent(boolean enabled) {
    }
}
