/*
 * Callbacks for incoming call signaling, one per message kind, each keyed by the call token and
 * naming the other party.
 */
package com.prividor.android.calling.voip.signaling;

public interface IncomingCallListener {

    void onCallRequest(int callType, String callToken, String caller, String displayName);

    void onCallAccept(String callToken, String callee);

    void onCallHangUp(String callToken, String acceptDeclineClientId);

    void onCallAcknowledge(String callToken, String acceptDeclineClientId);

}
