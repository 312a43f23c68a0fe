/*
 * Loads a conversation's messages from the server, either as a 30-message page after, before or
 * around a known message id, or as the results of a text search. Each public method builds a GET
 * on a relative path and wraps the send in a Single that runs only when subscribed. Paged results
 * are saved into the account's conversation store with a fetch direction, then converted into
 * MessageInfo objects. Search results come back raw with a grouped total. An unsuccessful response
 * or an IOException surfaces as the Single's error.
 */
package com.prividor.android.conversation;

import com.prividor.android.api.Conversation;
import com.prividor.android.api.ConversationEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Message;
import com.prividor.android.api.MessagesEnvelope;
import com.prividor.android.exceptions.ApiException;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.model2.Contact;
import app.model2.MessageInfo;

import rx.Single;
import rx.exceptions.Exceptions;

public class ConversationMessagesRepository {

    /**
     * Taken once in the constructor from AccountManager, so every request from this repository
     * goes through that same client object.
     */
    private PrividorClient apiClient;

    public ConversationMessagesRepository() {
        apiClient = AccountManager.getInstance().getApiClient();
    }

    /**
     * Loads up to 30 messages after lastMessageId and caches them with the RECENT direction; e.g.
     * (42, 1001) requests /conversations/42?messages_limit=30&messages_after_id=1001.
     */
    public Single<List<MessageInfo>> fetchAfterMessages(long conversationId, long lastMessageId) {
        return loadRecentMessages(apiClient.getBasicRequestBuilder().
                method("GET").
                url(buildAfterUrl(conversationId, lastMessageId)));
    }

    /**
     * Same request shape with messages_before_id; the result is cached with EARLIER_MESSAGES, and
     * no other path here uses that direction.
     */
    public Single<List<MessageInfo>> fetchBeforeMessages(long conversationId, long lastMessageId) {
        return loadEarlierMessages(apiClient.getBasicRequestBuilder().
                method("GET").
                url(buildBeforeUrl(conversationId, lastMessageId)));
    }

    /**
     * Requests messages around the given id; loadAroundMessages caches them with RECENT, the same
     * direction that fetchAfterMessages uses.
     */
    public Single<List<MessageInfo>> fetchAroundMessages(long conversationId, long lastMessageId) {
        return loadAroundMessages(apiClient.getBasicRequestBuilder().
                method("GET").
                url(buildAroundUrl(conversationId, lastMessageId)));
    }

    /**
     * Search results are neither cached nor converted: the page carries the raw Message list and
     * the server's grouped total.
     */
    public Single<MessagesPage> searchMessages(long conversationId, String query) {
        return requestMessagesPage(apiClient.getBasicRequestBuilder().
                method("GET").
                url(buildSearchUrl(conversationId, query)));
    }

    private String buildAfterUrl(long conversationId, long lastMessageId) {
        StringBuilder sb = new StringBuilder("/conversations/");
        sb.append(conversationId);
        // The page size is fixed at 30 in all three paging URLs; the id is appended as a plain
        // decimal long.
        sb.append("?messages_limit=30&messages_after_id=");
        sb.append(lastMessageId);
        return sb.toString();
    }

    private String buildBeforeUrl(long conversationId, long lastMessageId) {
        StringBuilder sb = new StringBuilder("/conversations/");
        sb.append(conversationId);
        sb.append("?messages_limit=30&messages_before_id=");
        sb.append(lastMessageId);
        return sb.toString();
    }

    private String buildAroundUrl(long conversationId, long lastMessageId) {
        StringBuilder sb = new StringBuilder("/conversations/");
        sb.append(conversationId);
        sb.append("?messages_limit=30&messages_around_id=");
        sb.append(lastMessageId);
        return sb.toString();
    }

    private String buildSearchUrl(long conversationId, String query) {
        StringBuilder sb = new StringBuilder("/conversations/");
        sb.append(conversationId);
        sb.append("/search?query=");
        // Uri.encode percent-escapes the query so that spaces, & or = in user text cannot break
        // the query string; for example, hi there becomes hi%20there.
        sb.append(Uri.encode(query));
        return sb.toString();
    }

    /**
     * Returns an empty list, never null, when the conversation or its message list is missing.
     */
    private List<MessageInfo> toTimelineMessages(Conversation conversation) {
        List<MessageInfo> messages = new ArrayList<>();
        if (conversation != null && conversation.getMessages() != null) {
            for (Message message : conversation.getMessages()) {
                // The sender is resolved by talker id in account data for each message; when the
                // talker is unknown, contact id 0 is passed below.
                Contact from = AccountManager.getInstance().requireAccountData().getContactByTalkerId(message.getTalkerId());
                MessageInfo messageInfo = MessageInfo.fromMessage(
                        message,
                        message.getConversationId(),
                        from != null ? from.getId() : 0,
                        message.getId(),
                        true
                );
                messages.add(messageInfo);
            }
        }
        return messages;
    }

    private Single<List<MessageInfo>> loadRecentMessages(final HttpRequestBuilder request) {
        // fromCallable defers the request until subscription, and each new subscription sends it
        // again; the call runs on whatever scheduler the subscriber chooses.
        return Single.fromCallable(new Callable<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> call() {
                try {
                    ConversationEnvelope envelope = request.send(ConversationEnvelope.class);
                    // The conversation is written to the local store before conversion, so
                    // anything reading the store after success already sees these messages.
                    if (envelope.isSuccessful()) {
                        AccountManager.getInstance().requireAccountData().saveConversation(
                                envelope.getConversation(),
                                ConversationStore.FetchDirection.RECENT
                        );
                        return toTimelineMessages(envelope.getConversation());
                    } else {
                        // A response that is not successful becomes an ApiException built from the
                        // envelope.
                        throw new ApiException(envelope);
                    }
                } catch (IOException | ApiException e) {
                    // Exceptions.propagate rethrows the exception unchecked, so fromCallable
                    // delivers it as onError; an IOException arrives wrapped in a
                    // RuntimeException.
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    private Single<MessagesPage> requestMessagesPage(final HttpRequestBuilder request) {
        return Single.fromCallable(new Callable<MessagesPage>() {
            @Override
            public MessagesPage call() {
                try {
                    MessagesEnvelope envelope = request.send(MessagesEnvelope.class);
                    if (envelope.isSuccessful()) {
                        // The grouped total is read from the envelope's meta block, and the
                        // envelope's message list is passed through unchanged.
                        return new MessagesPage(envelope.getMeta().getGroupedMessagesTotal(), envelope.getMessages());
                    } else {
                        throw new ApiException(envelope);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    private Single<List<MessageInfo>> loadAroundMessages(final HttpRequestBuilder request) {
        return Single.fromCallable(new Callable<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> call() {
                try {
                    ConversationEnvelope envelope = request.send(ConversationEnvelope.class);
                    if (envelope.isSuccessful()) {
                        // Saves with RECENT, as loadRecentMessages does; apart from the request it
                        // sends, this body is identical to that method.
                        AccountManager.getInstance().requireAccountData().saveConversation(
                                envelope.getConversation(),
                                ConversationStore.FetchDirection.RECENT
                        );
                        return toTimelineMessages(envelope.getConversation());
                    } else {
                        throw new ApiException(envelope);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    private Single<List<MessageInfo>> loadEarlierMessages(final HttpRequestBuilder request) {
        return Single.fromCallable(new Callable<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> call() {
                try {
                    ConversationEnvelope envelope = request.send(ConversationEnvelope.class);
                    if (envelope.isSuccessful()) {
                        AccountManager.getInstance().requireAccountData().saveConversation(
                                envelope.getConversation(),
                                ConversationStore.FetchDirection.EARLIER_MESSAGES
                        );
                        return toTimelineMessages(envelope.getConversation());
                    } else {
                        throw new ApiException(envelope);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Inner, non-static holder for one search result; its fields are package-visible and filled by
     * the constructor.
     */
    class MessagesPage {
        int groupedTotal;
        List<Message> messages;

        public MessagesPage(int groupedTotal, List<Message> messages) {
            this.groupedTotal = groupedTotal;
            this.messages = messages;
        }

        public int getGroupedTotal() {
            return groupedTotal;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }
}
