/*
 * Integer codes for the recorder's layout states (1 to 4) and its error codes (-1 to -3), with two
 * checks that test membership in each group; states are positive and errors negative, so the
 * groups never overlap.
 */
package com.prividor.android.audio;

public class RecordingStatus {
    public static boolean isRecordingState(int state) {
        return state == NO_PERMISSION || state == STOP
                || state == HOLD || state == RELEASE;
    }

    public static boolean isErrorCode(int code) {
        return code == ERROR_MEDIA_RECORDER || code == ERROR_AUDIO_FORMAT
                || code == ERROR_CONTENT_VALUES;
    }

    public static final int NO_PERMISSION = 1;
    public static final int STOP = 2;
    public static final int HOLD = 3;
    public static final int RELEASE = 4;
    public static final int ERROR_MEDIA_RECORDER = -1;
    public static final int ERROR_AUDIO_FORMAT = -2;
    public static final int ERROR_CONTENT_VALUES = -3;
}
