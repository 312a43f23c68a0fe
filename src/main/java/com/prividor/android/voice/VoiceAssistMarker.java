package com.prividor.android.voice;

/**
 * Carries no data; only its type or identity can be used.
 */
public class VoiceAssistMarker {

}
