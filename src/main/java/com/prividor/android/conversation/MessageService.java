/*
 * Edits and deletes a server message through the account's API client. editMessage and
 * deleteMessage build a PUT or DELETE request for /messages/{remoteId}, and executeEdit or
 * executeDelete send it when the Single is subscribed. On success the returned message becomes a
 * MessageInfo that keeps the original's conversation id, contact id, local id and seen state. It
 * is then saved to account data and emitted. Otherwise the error reaches onError and nothing is
 * saved.
 */
package com.prividor.android.conversation;

import android.util.Log;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Message;
import com.prividor.android.api.MessageEnvelope;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.model2.MessageInfo;

import rx.Single;
import rx.exceptions.Exceptions;

public class MessageService {
    public static final String TAG = ConversationMessagesRepository.class.getName();
    /**
     * Taken from AccountManager once, when the service is constructed.
     */
    private PrividorClient client;

    public MessageService() {
        this.client = AccountManager.getInstance().getApiClient();
    }

    private Single<MessageInfo> executeEdit(final HttpRequestBuilder builder, final MessageInfo original) {
        return Single.fromCallable(new Callable<MessageInfo>() {
            @Override
            public MessageInfo call() {
                try {
                    MessageEnvelope envelope = builder.send(MessageEnvelope.class);

                    if (envelope.isSuccessful()) {
                        Message messageResp = envelope.getMessage();
                        Log.d(TAG, "edited at timestamp" + messageResp.getEditedAt());
                        // Local fields come from the original, since the server reply describes
                        // only the remote message, so the saved item keeps the same local identity
                        // as the one edited.
                        MessageInfo edited = MessageInfo.fromMessage(messageResp,
                                original.getConversationId(),
                                original.getContactId(),
                                original.getLocalId(),
                                original.isSeen());

                        // Saved before being emitted, so subscribers receive a state already
                        // stored.
                        AccountManager.getInstance().requireAccountData().saveMessage(edited);
                        return edited;
                    }
                    // Thrown and caught just below, so a failed reply takes the same path to
                    // onError as an I/O error.
                    throw new ApiException(envelope);
                } catch (IOException | ApiException ignore) {
                    throw Exceptions.propagate(ignore);
                }
            }
        });
    }

    public Single<MessageInfo> editMessage(MessageInfo info) {
        // The request body is built now, at call time, from the edited body, mentions, nonce and
        // parent id; only the sending waits for subscription.
        Message messageReq = new Message(info.getBody(), info.getMentions(), info.getNonce(), info.getParentMessageId());
        MessageEnvelope messageEnvelp = new MessageEnvelope(messageReq);

        return executeEdit(
                client.getBasicRequestBuilder()
                        .method("PUT")
                        .url(editPath(info.getRemoteId()))
                        .body(messageEnvelp)
                , info);
    }

    public Single<MessageInfo> deleteMessage(MessageInfo info) {
        // No body is sent; the message in the server's reply is what gets saved.
        return executeDelete(
                client.getBasicRequestBuilder()
                        .method("DELETE")
                        .url(deletePath(info.getRemoteId())),
                info);
    }

    /**
     * Same path as editPath; only the HTTP method tells the two requests apart.
     */
    private String deletePath(long remoteId) {
        StringBuilder sb = new StringBuilder();
        sb.append("/messages/" + remoteId);
        return sb.toString();
    }

    private Single<MessageInfo> executeDelete(final HttpRequestBuilder builder, final MessageInfo original) {
        return Single.fromCallable(new Callable<MessageInfo>() {
            @Override
            public MessageInfo call() {
                try {
                    MessageEnvelope envelope = builder.send(MessageEnvelope.class);

                    if (envelope.isSuccessful()) {
                        Log.d(TAG, "delete message respones : " + envelope.getMessage().getBody());
                        // As with edits, the local ids and seen state come from the original, and
                        // the server's reply message supplies the rest.
                        MessageInfo deleted = MessageInfo.fromMessage(envelope.getMessage(),
                                original.getConversationId(),
                                original.getContactId(),
                                original.getLocalId(),
                                original.isSeen());

                        AccountManager.getInstance().requireAccountData().saveMessage(deleted);
                        return deleted;
                    }
                    throw new ApiException(envelope);
                } catch (IOException | ApiException ignore) {
                    throw Exceptions.propagate(ignore);
                }
            }
        });
    }

    private String editPath(long remoteId) {
        StringBuilder sb = new StringBuilder();
        sb.append("/messages/" + remoteId);
        return sb.toString();
    }
}
