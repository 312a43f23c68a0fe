/*
 * Envelope pairing a Call with a Conversation; the two-argument constructor builds a new Call of a
 * given type whose recipient is known only by address.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class CallEnvelope extends Envelope {
    private Call         _call;
    private Conversation _conversation;

    public CallEnvelope() {
    }

    @JsonGetter
    public Call getCall() {
        return _call;
    }

    @JsonGetter
    public Conversation getConversation() {
        return _conversation;
    }

    public void setCall(Call call) {
        _call = call;
    }

    public void setConversation(Conversation conversation) {
        _conversation = conversation;
    }

    /**
     * Sets only the type, a recipient holding the given address, and useLegacy = false. The
     * conversation stays null, and the call has no id, status or times.
     */
    public CallEnvelope(Call.CallType callType, String participatingAddress) {
        _call = new Call();
        _call.setType(callType);

        CallParticipant participant = new CallParticipant(participatingAddress);
        _call.setRecipient(participant);

        _call.setUseLegacy(false);
    }
}
