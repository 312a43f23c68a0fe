/*
 * Describes a conversation: id, title, share url, a participating flag, talkers and contexts.
 * Unlike the other response types here, it does not extend ResponseObject. getExternalId derives
 * one external id from the context list.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class ConnectedConversation {
    private Long _id;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean _participating;
    private String _shareUrl;
    private String _title;

    private List<Talker> _talkers = null;
    private List<ConversationContext> _conversationContextList = null;

    /**
     * Serialized under the name contexts instead of the getter-derived name, the same name
     * ContextualConversationEnvelope uses.
     */
    @JsonGetter("contexts")
    public List<ConversationContext> getConversationContextList() {
        return _conversationContextList;
    }

    /**
     * Uses only the first context. With contexts [A, B] it returns A's external id; with a null or
     * empty list it returns null.
     */
    public String getExternalId() {
        if (_conversationContextList != null && _conversationContextList.size() > 0) {
            return _conversationContextList.get(0).getExternalId();
        } else {
            return null;
        }
    }

    @JsonGetter
    public Long getId() {
        return _id;
    }

    @JsonGetter
    public String getShareUrl() {
        return _shareUrl;
    }

    @JsonGetter
    public List<Talker> getTalkers() {
        return _talkers;
    }

    @JsonGetter
    public String getTitle() {
        return _title;
    }

    @JsonGetter
    public boolean isParticipating() {
        return _participating;
    }

    public void setConversationContextList(List<ConversationContext> conversationContextList) {
        _conversationContextList = conversationContextList;
    }

    public void setId(Long id) {
        _id = id;
    }

    public void setParticipating(boolean participating) {
        _participating = participating;
    }

    public void setShareUrl(String shareUrl) {
        _shareUrl = shareUrl;
    }

    public void setTalkers(List<Talker> talkers) {
        _talkers = talkers;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
