/*
 * Wraps exactly one Conversation in an Envelope. The value comes from the one-argument constructor
 * or from setConversation; the no-argument constructor leaves it null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Envelope holding a single conversation.
 *
 */
public class ConversationEnvelope extends Envelope
{
    private Conversation _conversation;

    @JsonGetter
    public Conversation getConversation()
    {
        return _conversation;
    }

    public void setConversation(Conversation conversation)
    {
        _conversation = conversation;
    }

    public ConversationEnvelope()
    {
    }

    public ConversationEnvelope(final Conversation conversation)
    {
        _conversation = conversation;
    }
}
