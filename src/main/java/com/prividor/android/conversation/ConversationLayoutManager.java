package com.prividor.android.conversation;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose findFirstVisibleItemPosition() returns pendingScrollPosition when one is held, and otherwise
 * defers to the parent.
 */
public class ConversationLayoutManager extends LinearLayoutManager
{
    private int pendingScrollPosition = -1;

    public ConversationLayoutManager( Context context )
    {
        super( context );
    }

    // -1 means no override is set, so the default value is used
    @Override
    public int findFirstVisibleItemPosition()
    {
        if( pendingScrollPosition == -1 )
        {
            return super.findFirstVisibleItemPosition();
        }
        else
        {
            return pendingScrollPosition;
        }
    }
}
