/*
 * Response envelope returning search results as two separate lists, conversations and talkers,
 * under getter-derived JSON names; the lists are stored and returned without merging or filtering.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class SearchEnvelope extends Envelope {

    private List<Conversation> _conversations;
    private List<Talker> _talkers;

    public SearchEnvelope() {
    }

    @JsonGetter
    public List<Conversation> getConversations() {
        return _conversations;
    }

    @JsonGetter
    public List<Talker> getTalkers() {
        return _talkers;
    }

    public void setConversations(List<Conversation> conversations) {
        _conversations = conversations;
    }

    public void setTalkers(List<Talker> talkers) {
        _talkers = talkers;
    }
}
