/*
 * Wraps two blocking client requests in Singles that run when subscribed: creating a call toward a
 * target and reporting a call's final status. createCall turns an API failure into a null result
 * when the error code says the recipient is unavailable, and into ErrorCreatingCallException
 * otherwise.
 */
package com.prividor.android.calling.voip.api;

import com.prividor.android.api.ApiError;
import com.prividor.android.api.Call;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.exceptions.ApiException;

import java.util.concurrent.Callable;

import rx.Single;

public class CallProvider {
    private final PrividorClient client;

    public CallProvider(PrividorClient client) {
        this.client = client;
    }

    /**
     * Emits null only for the call_recipient_unavailable error code; VoipCallManager treats that
     * as its own cancel reason.
     */
    public Single<Call> createCall(final Call.CallType type, final String targetId) {
        return Single.fromCallable(new Callable<Call>() {
            @Override
            public Call call() throws Exception {
                try {
                    Call call = client.callTalker(type, targetId).getCall();
                    // A call missing its creator or token is rejected. Only ApiException is caught
                    // below, so InvalidCallException reaches the subscriber as an error.
                    if (call == null || call.getCreator() == null || call.getToken() == null) {
                        throw new InvalidCallException();
                    }

                    return call;
                } catch (ApiException e) {
                    ApiError error = null;
                    if (e.getEnvelope() != null && e.getEnvelope().hasError()) {
                        error = e.getEnvelope().getError();
                    }
                    if (error != null && error.getCode() != null && error.getCode().equals("call_recipient_unavailable")) {
                        return null;
                    }
                    // Any other API error, including one with no envelope or code, becomes this
                    // exception.
                    throw new ErrorCreatingCallException();
                }
            }
        });
    }

    /**
     * Emits true once updateCall returns; an exception from it becomes the Single's error.
     */
    public Single<Boolean> updateCallStatus(final long callId, final Call.CallStatus status, final String sid) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                client.updateCall(callId, status, sid);
                return true;
            }
        });
    }

    public class InvalidCallException extends Exception {}
    public class ErrorCreatingCallException extends Exception {}
}
