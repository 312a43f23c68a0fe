/*
 * Envelope pairing a ConnectedConversation with a message body string. Both start null and are set
 * independently, and nothing here ties one to the other.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ConnectedConversationEnvelope extends Envelope {
    private ConnectedConversation _conversation;

    private String _messageBody;

    @JsonGetter
    public ConnectedConversation getConversation() {
        return _conversation;
    }

    @JsonGetter
    public String getMessageBody() {
        return _messageBody;
    }

    public void setConversation(ConnectedConversation conversation) {
        _conversation = conversation;
    }

    public void setMessageBody(String messageBody) {
        _messageBody = messageBody;
    }
}
