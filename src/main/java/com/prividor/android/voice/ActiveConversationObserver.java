/*
 * Finds the first unmuted conversation in the account's conversation list and pushes it to one Rx
 * emitter whenever its local id changes. Main-thread event bus callbacks (mute changes, sync
 * results, sent messages) each re-query through a lazily built ActiveQuery. A holder with a
 * cleared time pushes null straight through without a query. The emitter exists only once
 * observeActive is subscribed, and publishIfChanged still records the id when no emitter is set.
 * The constructor registers with the bus, so unregister must be called when done.
 */
package com.prividor.android.voice;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

import de.greenrobot.event.EventBus;

import app.core.AccountManager;
import app.database.tables.ConversationTable.ConversationCursor;
import app.errors.ConversationSyncResult;
import app.model.MuteChangedEvent;
import app.model.MessageSentEvent;
import app.model2.ConversationInfo;

public class ActiveConversationObserver
{
    private ActiveQuery         activeQuery;
    private EventBus            eventBus;
    private Emitter<ConversationInfo> activeEmitter;
    /**
     * Starts at 0. It is set to -1 when no conversation is active, so a conversation that comes
     * back is emitted again.
     */
    private long                lastConversationId;

    public ActiveConversationObserver()
    {
        // Uses the account-wide event bus.
        this(AccountManager.getInstance().getEventBus());
    }

    ActiveConversationObserver(EventBus eventBus)
    {
        this.eventBus = eventBus;
        // From here on every onEventMainThread method below receives bus events until unregister
        // is called.
        eventBus.register(this);
    }

    private ActiveQuery getActiveQuery()
    {
        if (this.activeQuery == null)
        {
            this.activeQuery = new ActiveQuery();
        }
        return this.activeQuery;
    }

    public void unregister()
    {
        this.eventBus.unregister(this);
    }

    public void onEventMainThread(MuteChangedEvent event)
    {
        // Events whose conversation id equals the current conversation id are ignored.
        if (event.getConversationId() == lastConversationId) return;
        publishIfChanged();
    }

    public void onEventMainThread(DateTimeHolder holder)
    {
        // Only a null time is acted on and a holder carrying a time is ignored. The null goes out
        // directly, bypassing the id check, so lastConversationId keeps its old value.
        if (holder.getTime() == null)
        {
            // Active conversation has been cleared
            emit(null);
        }
    }

    public void onEventMainThread(ConversationSyncResult event)
    {
        publishIfChanged();
    }

    public void onEventMainThread(MessageSentEvent error)
    {
        if (error.getConversationId() != this.lastConversationId) return;
        publishIfChanged();
    }

    public Observable<ConversationInfo> observeActive()
    {
        return Observable.create(new Action1<Emitter<ConversationInfo>>()
        {
            @Override
            public void call(Emitter<ConversationInfo> conversationInfoEmitter)
            {
                // Each new subscription replaces the stored emitter, so only the latest subscriber
                // gets later emissions. LATEST backpressure keeps just the newest value when the
                // consumer falls behind.
                activeEmitter = conversationInfoEmitter;
                publishIfChanged();
            }
        }, Emitter.BackpressureMode.LATEST);
    }

    private void emit(ConversationInfo conversation)
    {
        if (this.activeEmitter != null)
        {
            this.activeEmitter.onNext(conversation);
        }
    }

    private void publishIfChanged()
    {
        ConversationInfo c = queryActiveConversation();

        long newId = (c != null) ? c.getLocalId() : -1L;
        // No conversation maps to -1. With last id 5, a null is emitted and the id becomes -1, so a
        // later return of conversation 5 is emitted again.
        if (this.lastConversationId == newId) return;

        this.lastConversationId = newId;

        emit(c);
    }

    private ConversationInfo queryActiveConversation()
    {
        return getActiveQuery().findActiveConversation();
    }

    class ActiveQuery
    {
        ConversationInfo findActiveConversation()
        {
            // Walks rows in cursor order and returns the first unmuted one, closing the cursor on
            // both exits. For rows muted A, unmuted B, unmuted C the result is B, and if all rows
            // are muted the result is null.
            ConversationCursor cursor = openCursor();
            while (cursor.moveToNext())
            {
                ConversationInfo conversation = cursor.readRow();
                if (!conversation.isMuted())
                {
                    // If not muted, this is the active one
                    cursor.close();
                    return conversation;
                }
            }

            cursor.close();
            return null;
        }

        private ConversationCursor openCursor()
        {
            return AccountManager.getInstance().requireAccountData().getLatestConversationCursor();
        }
    }
}
