/*
 * Callbacks from the call-screen controls to the host, which also supplies the current BaseCall;
 * VoipCallFragment requires its attaching context to implement this.
 */
package com.prividor.android.calling.voip;

public interface CallControlsListener {
    void onAnswerClicked();

    void onHangUpClicked();

    BaseCall getCall();

    void onCallAccepted();

    void onCameraToggled(boolean on);

    void onVideoToggled(boolean on);

    void onFlipCameraClicked();

    void onMicrophoneToggled(boolean on);

    void onSpeakerToggled(boolean on);

    void onScreenShareToggled();

    void getControlsState();

    void thumbnailTouched();
}
