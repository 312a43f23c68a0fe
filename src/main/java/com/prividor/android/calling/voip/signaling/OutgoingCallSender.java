/*
 * Operations that send call signaling messages for a call identified by its token: request,
 * hang-up, acknowledge and accept.
 */
package com.prividor.android.calling.voip.signaling;

public interface OutgoingCallSender {

    void sendCallRequest(String callToken, int callType, String callee, String caller);

    void sendCallHangUp(String callToken, String callee);

    void sendCallAcknowledge(String callToken, String callee, String acceptDeclineClientId);

    void sendCallAccept(String callToken, String caller);

}
