/*
 * Wraps a conversation, one of its messages and the sender contact as a ListItem. The item's id
 * comes from the message's remote id and its key from the conversation's remote id. The position
 * is optional.
 */
package com.prividor.android.voice;

import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;

public class MessageListItem implements ListItem
{
    private ConversationInfo message;
    private MessageInfo details;
    private Contact contact;
    /**
     * Boxed so that "never set" stays null and is told apart from position 0.
     */
    private Long position;

    public MessageListItem(ConversationInfo message, MessageInfo details, Contact contact)
    {
        this.message = message;
        this.details = details;
        this.contact = contact;
    }

    public void setPosition(long position)
    {
        this.position = position;
    }

    @Override
    public boolean isFromMe()
    {
        return details.isAudio();
    }

    @Override
    public long getTimestamp()
    {
        return details.getTimestamp();
    }

    public ConversationInfo getMessage()
    {
        return this.message;
    }

    public MessageInfo getDetails()
    {
        return this.details;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equal = false;
        if (obj != null && obj instanceof MessageListItem)
        {
            MessageListItem other = (MessageListItem) obj;
            // Equality and hashCode both use only the message remote id. Two items for the same
            // message are equal even with different contacts or positions.
            equal = (this.details.getRemoteId() == other.getId());
        }
        return equal;
    }

    @Override
    public int hashCode()
    {
        return Long.valueOf(getId()).hashCode();
    }

    @Override
    public long getId()
    {
        return this.details.getRemoteId();
    }

    @Override
    public long getKey()
    {
        return this.message.getRemoteId();
    }

    @Override
    public String getBody()
    {
        return details.getBody();
    }

    @Override
    public int getType()
    {
        // Fixed type code 1 for every message item.
        return 1;
    }

    public Long getPosition()
    {
        return this.position;
    }

    public Contact getContact()
    {
        return this.contact;
    }
}
