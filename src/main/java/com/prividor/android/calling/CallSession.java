/*
 * Parcelable contract for a conference-call connection: connect by conference code with a
 * listener, query mute and connection state, mute, and disconnect.
 */
package com.prividor.android.calling;

import android.os.Parcelable;

public interface CallSession extends Parcelable {

    boolean connect(String conferenceCode, GroupCallInProgressFragment.CallListener listener);

    boolean isMuted();

    boolean isConnected();

    void disconnect();

    void setMuted(boolean muted);
}
