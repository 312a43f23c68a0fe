/*
 * Creates and looks up conversations through the account's API client, wrapping each request in an
 * rx Single so no network call runs until a subscriber arrives. createConversation turns talker
 * ids into Talker objects and hands off to createConversationWithTalkers. That method posts a
 * Conversation, stores the reply in the account data and returns the stored record.
 * buildConversation instead sends a GET with query parameters and passes the reply to toResult,
 * which packs it into a ConnectedConversationResult. Failed envelopes and I/O errors reach the
 * subscriber's onError.
 */
package com.prividor.android.conversation;

import android.net.Uri;

import com.prividor.android.api.ConnectedConversation;
import com.prividor.android.api.ConnectedConversationEnvelope;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.ConversationEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Message;
import com.prividor.android.api.Talker;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.cache.query.ConversationStore.FetchDirection;
import app.model2.ConversationInfo;
import app.core.util.StringUtils;

import rx.Single;
import rx.exceptions.Exceptions;

public class ConversationService {
    /**
     * Fetched once in the constructor and used by buildConversation, while
     * createConversationWithTalkers asks AccountManager for the client again on each run.
     */
    private final PrividorClient client;

    public ConversationService() {
        this.client = AccountManager.getInstance().getApiClient();
    }

    /**
     * Parameters go in the order title, external_id, body, talkers, with values URL-encoded. For
     * example, title "Q&A" and talkers ["7","9"] give
     * "/conversations/build?title=Q%26A&talkers[]=7&talkers[]=9".
     */
    private String buildConversationUrl(List<String> talkerIDs, String title, String body, String externalId) {
        StringBuilder sb = new StringBuilder();
        sb.append("/conversations/build?");
        // Only the title is appended without a leading "&", so a blank title with external id "x"
        // gives "/conversations/build?&external_id=x".
        if (!StringUtils.isBlank(title)) {
            sb.append("title=");
            sb.append(Uri.encode(title));
        }
        // Checked for null only, so an empty external id still adds "&external_id=" with no value,
        // whereas a blank title or body is skipped entirely.
        if (externalId != null) {
            sb.append("&external_id=");
            sb.append(Uri.encode(externalId));
        }
        if (!StringUtils.isBlank(body)) {
            sb.append("&body=");
            sb.append(Uri.encode(body));
        }
        // Each talker id becomes its own repeated "talkers[]" parameter; a null or empty list adds
        // none.
        if (talkerIDs != null && talkerIDs.size() > 0) {
            for (String talker_id : talkerIDs) {
                sb.append("&talkers[]=");
                sb.append(Uri.encode(talker_id));
            }
        }
        return sb.toString();
    }

    public Single<ConversationInfo> createConversation(List<String> talkers, String title, String optionalMessageBody, String externalId) {
        List<Talker> tkrs = new ArrayList<>();
        // A null list throws NullPointerException here, at call time, before any Single exists.
        for (String talker_id : talkers) {
            tkrs.add(new Talker(talker_id));
        }
        return createConversationWithTalkers(tkrs, title, optionalMessageBody, externalId);
    }

    public Single<ConversationInfo> createConversationWithTalkers(List<Talker> talkers, String title, String optionalMessageBody, String externalId) {
        // Everything inside runs on subscription, on whatever scheduler the subscriber chooses.
        return Single.fromCallable(() -> {
            Conversation conversation = new Conversation();
            conversation.setTalkers(talkers);
            conversation.setTitle(title);
            conversation.setExternalId(externalId);
            // One-to-one only for exactly one talker and no title: talkers ["7"] with title ""
            // gives true, while ["7","9"], or a title of "Team", gives false.
            conversation.setOneToOne(talkers.size() == 1 && StringUtils.isBlank(title));
            // An empty string still creates a message with an empty body; only null skips it.
            if (optionalMessageBody != null) {
                Message message = new Message();
                message.setBody(optionalMessageBody);
                conversation.setMessage(message);
            }
            ConversationEnvelope envelope = AccountManager.getInstance().getApiClient().createConversation(conversation);
            // The local id returned by the save is what the next two steps use, so the save must
            // come first; the pending id and the returned record both refer to the stored row, not
            // the server object.
            long conversationId = AccountManager.getInstance().requireAccountData().saveConversation(envelope.getConversation(), FetchDirection.UPDATE);
            AccountManager.getInstance().getActivityTracker().setPendingId(conversationId);
            return AccountManager.getInstance().requireAccountData().getConversationRecordById(conversationId);
        });
    }

    private Single<ConnectedConversationResult> toResult(HttpRequestBuilder builder, boolean startedChat) {
        return Single.fromCallable(() -> {
            try {
                // Sends the prepared request on the subscribing thread and parses the reply.
                ConnectedConversationEnvelope envelope = builder.send(ConnectedConversationEnvelope.class);
                if (envelope.isSuccessful()) {
                    return new ConnectedConversationResult(envelope.getConversation(), envelope.getMessageBody(), startedChat);
                }
                // An unsuccessful envelope is thrown and then caught just below, so it reaches
                // onError the same way as an I/O failure.
                throw new ApiException(envelope);
            } catch (IOException | ApiException ignore) {
                throw Exceptions.propagate(ignore);
            }
        });
    }


    public Single<ConversationInfo> updateConversation(ConversationInfo convo, String newTitle) {
        // The work is deferred to ConversationCallable, which runs when the Single is subscribed.
        return Single.fromCallable(new ConversationCallable(convo, newTitle));
    }


    /**
     * startChatOnFail plays no part in the request; it is only carried into the result's flag.
     */
    public Single<ConnectedConversationResult> buildConversation(List<String> talkerIDs, String title, String optionalMessageBody, String externalId, boolean startChatOnFail) {
        return toResult(
                client
                        .getBasicRequestBuilder()
                        .method("GET")
                        .url(buildConversationUrl(talkerIDs, title, optionalMessageBody, externalId)),
                startChatOnFail);
    }

    /**
     * Plain holder for what buildConversation emits: the server conversation, its message body and
     * the caller's flag.
     */
    public static class ConnectedConversationResult {

        ConnectedConversation conversation;

        String messageBody;

        /**
         * Holds the startChatOnFail value given to buildConversation.
         */
        boolean flag;

        public ConnectedConversationResult(ConnectedConversation conversation, String messageBody, boolean flag) {
            this.conversation = conversation;
            this.messageBody = messageBody;
            this.flag = flag;
        }

        public ConnectedConversation getConversation() {
            return conversation;
        }

        public String getMessageBody() {
            return messageBody;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
