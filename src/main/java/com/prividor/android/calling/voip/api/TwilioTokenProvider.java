/*
 * Supplies a video-call token, reusing the stored one while the JWT is not expired for the given
 * threshold and otherwise fetching the server config. A fetch stores the returned video-call
 * settings before emitting their token, and turns its failures into a null token rather than an
 * error.
 */
package com.prividor.android.calling.voip.api;

import com.auth0.android.jwt.JWT;
import com.prividor.android.api.ConfigEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.config.VideoCall;
import com.prividor.android.exceptions.ApiException;

import app.cache.query.ConversationStore;

import java.util.concurrent.Callable;

import rx.Single;

public class TwilioTokenProvider {
    private final PrividorClient client;
    private final ConversationStore tokenStore;
    public TwilioTokenProvider(PrividorClient client, ConversationStore tokenStore) {
        this.client = client;
        this.tokenStore = tokenStore;
    }

    /**
     * threshold is the leeway, in seconds, passed to JWT.isExpired. The stored-token checks run at
     * call time, not at subscription.
     */
    public Single<String> getToken(int threshold) {
        String token = tokenStore.getTwilioConversationsToken();
        if (token == null) {
            return fetchToken();
        }

        JWT jwt = new JWT(token);
        if (jwt.isExpired(threshold)) {
            return fetchToken();
        }

        // A still-valid stored token is emitted without any network request.
        return Single.just(token);
    }

    /**
     * Runs the config request when subscribed. A missing config, a missing video-call section or
     * an ApiException all emit null, so subscribers get onSuccess with a null token.
     */
    private Single<String> fetchToken() {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    ConfigEnvelope config = client.config();
                    if (config == null || config.getConfig() == null || config.getConfig().getVideoCall() == null) {
                        return null;
                    }
                    VideoCall videoCall = config.getConfig().getVideoCall();
                    // The settings are saved before the token is returned, so they are stored even
                    // if the caller then ignores the token.
                    tokenStore.setVideoCallSettings(videoCall);
                    return videoCall.getTwilioToken();
                } catch (ApiException e) {
                    return null;
                }
            }
        });
    }
}
