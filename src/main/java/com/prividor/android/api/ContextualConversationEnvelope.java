/*
 * Envelope carrying a list of conversation contexts, exposed under the property name contexts
 * rather than the getter-derived name conversationContextList. The list is stored and returned by
 * reference.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class ContextualConversationEnvelope extends Envelope {

    private List<ConversationContext> _conversationContextList;

    @JsonGetter("contexts")
    public List<ConversationContext> getConversationContextList() {
        return _conversationContextList;
    }

    public void setConversationContextList(List<ConversationContext> conversationContextList) {
        _conversationContextList = conversationContextList;
    }

}
