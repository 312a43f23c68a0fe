/*
 * Runs on a background looper: every message it receives, whatever its content, rebuilds the
 * message items, queues each on VoiceAssistController and then starts the next announcement.
 */
package com.prividor.android.voice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

class ItemRefreshHandler extends Handler
{
    private MessageItemBuilder itemSource;
    private VoiceAssistController itemQueue;

    ItemRefreshHandler(Looper looper, MessageItemBuilder itemSource, VoiceAssistController itemQueue)
    {
        super(looper);

        this.itemSource = itemSource;
        this.itemQueue = itemQueue;
    }

    @Override
    public void handleMessage(Message msg)
    {
        List<MessageListItem> messageListItems = this.itemSource.buildItems();

        for (MessageListItem item : messageListItems)
        {
            this.itemQueue.enqueue(item);
        }

        // Called once per refresh after all items are queued, even when the built list is empty.
        this.itemQueue.playNextAnnouncement();
    }
}
