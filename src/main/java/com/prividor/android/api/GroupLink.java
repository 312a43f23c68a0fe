/*
 * Carries a Conversation together with its title, its display participants text and an official
 * flag, each read through a JSON-annotated getter and written through a setter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class GroupLink extends ResponseObject {
    private Conversation _conversation;
    private String _conversationDisplayParticipants;
    /**
     * A Boolean rather than a boolean, so the flag can be null when it was never set, which is
     * distinct from false.
     */
    private Boolean _conversationOfficial;
    private String _conversationTitle;

    /**
     * Leaves every field null; values arrive only through the setters.
     */
    public GroupLink() {
    }

    @JsonGetter
    public Conversation getConversation() {
        return _conversation;
    }

    public void setConversation(Conversation conversation) {
        this._conversation = conversation;
    }


    @JsonGetter
    public String getConversationDisplayParticipants() {
        return _conversationDisplayParticipants;
    }

    public void setConversationDisplayParticipants(String conversationDisplayParticipants) {
        this._conversationDisplayParticipants = conversationDisplayParticipants;
    }


    @JsonGetter
    public Boolean getConversationOfficial() {
        return _conversationOfficial;
    }

    public void setConversationOfficial(Boolean conversationOfficial) {
        this._conversationOfficial = conversationOfficial;
    }


    @JsonGetter
    public String getConversationTitle() {
        return _conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this._conversationTitle = conversationTitle;
    }
}
