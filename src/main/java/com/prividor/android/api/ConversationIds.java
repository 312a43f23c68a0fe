/*
 * Carries conversation ids as a raw long array. Both the setter and the varargs constructor store
 * the given array itself, so later changes to it show through getConversationIds.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Holds a set of conversation ids.
 *
 */
public class ConversationIds extends ResponseObject
{
    private long[] _ids;

    @JsonGetter
    public long[] getConversationIds()
    {
        return _ids;
    }

    public void setConversationIds(long[] ids)
    {
        _ids = ids;
    }

    public ConversationIds()
    {
    }

    public ConversationIds(final long... ids)
    {
        _ids = ids;
    }
}
