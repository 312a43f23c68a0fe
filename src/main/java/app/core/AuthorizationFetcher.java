/*
 * Fetches the account's authorization from the API's /authorization endpoint and stores any
 * memberships in it. fetchAuthorization builds a lazy Single that makes the blocking request.
 * fetchMemberships subscribes to it on the io scheduler and handles the result on the Android main
 * thread. Unauthorized API errors trigger the application's unauthorized handling.
 */
package app.core;

import com.prividor.android.api.Authorization;
import com.prividor.android.api.AuthorizationEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.membership.MembershipRepository;
import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

public class AuthorizationFetcher {

    /**
     * Runs asynchronously and returns at once; the only outcomes are a repository write or the
     * unauthorized handler.
     */
    public static void fetchMemberships(
            PrividorClient prividorClient,
            MembershipRepository membershipRepository
    ) {

        fetchAuthorization(prividorClient)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<Authorization>() {
                    @Override
                    public void onSuccess(Authorization value) {
                        if (null != value.getMemberships()) {
                            membershipRepository.store(value.getMemberships());
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Only an ApiException found as the error's cause is examined; any other
                        // failure is ignored.
                        if (error.getCause() instanceof ApiException) {
                            final ApiException apiException = (ApiException) error.getCause();

                            if (apiException.isUnauthorized()) {
                                PrividorApplication.onUnauthorized();
                            }
                        }
                    }
                });
    }

    /**
     * The request is made only when the returned Single is subscribed to, on whatever scheduler
     * the subscriber chooses.
     */
    public static Single<Authorization> fetchAuthorization(
            final PrividorClient prividorClient
    ) {

        return Single.fromCallable(
                new Callable<Authorization>() {
                    @Override
                    public Authorization call() {
                        try {
                            AuthorizationEnvelope authorizationEnvelope = prividorClient.getBasicRequestBuilder()
                                                                                .method("GET")
                                                                                .url("/authorization")
                                                                                .send(AuthorizationEnvelope.class);

                            // A response that arrives but reports failure becomes an ApiException,
                            // so it follows the same error path as a network IOException.
                            if (!authorizationEnvelope.isSuccessful()) {
                                throw new ApiException(authorizationEnvelope);
                            }

                            return authorizationEnvelope.getAuthorization();
                        } catch (IOException | ApiException error) {
                            // Rethrows the error unchecked, so the Single emits it through onError
                            // instead of a value.
                            Exceptions.propagate(error);
                        }

                        return null;
                    }
                }
        );
    }
}
