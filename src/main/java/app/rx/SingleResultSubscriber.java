/*
 * Subscriber for Singles that ignores both the success value and any error.
 */
package app.rx;

import rx.SingleSubscriber;

public class SingleResultSubscriber<T> extends SingleSubscriber<T> {

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable error) {
    }

}
