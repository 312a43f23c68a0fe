/*
 * Response envelope for message search that maps the JSON key grouped_messages to a list of
 * Conversation and the key requests to a list of Request. Both lists are stored and returned
 * unchanged.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class SearchMessageEnvelope extends Envelope {
    private List<Conversation> _conversations;
    private List<Request> _requests;

    public SearchMessageEnvelope() {
    }

    /**
     * The Java name conversations differs from the JSON key, so the explicit name must be kept if
     * the getter is renamed.
     */
    @JsonGetter("grouped_messages")
    public List<Conversation> getConversations() {
        return _conversations;
    }

    @JsonGetter("requests")
    public List<Request> getRequests() {
        return _requests;
    }

    public void setConversations(List<Conversation> conversations) {
        _conversations = conversations;
    }

    public void setRequests(List<Request> requests) {
        _requests = requests;
    }
}
