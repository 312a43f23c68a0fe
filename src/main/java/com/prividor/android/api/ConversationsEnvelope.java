/*
 * Wraps a list of conversations in an Envelope. There is only the implicit constructor, so the
 * list stays null until setConversations is called.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

/**
 * Envelope holding a list of conversations.
 *
 */
public class ConversationsEnvelope extends Envelope
{
    private List<Conversation> _conversations;

    @JsonGetter
    public List<Conversation> getConversations()
    {
        return _conversations;
    }

    public void setConversations(List<Conversation> conversations)
    {
        _conversations = conversations;
    }
}
