/*
 * Merges every tracked observable into one output observable. Each source is subscribed at once,
 * and its items, errors and completion are pushed through the emitter captured when the output is
 * subscribed. Source subscriptions are collected in one composite so subclasses can drop them.
 */
package app.ui.widget.rx;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import app.rx.ApiSubscriber;

/**
 * Forwards tracked observables into a single observable and keeps their subscriptions
 * in a composite subscription
 */
public class SubscriptionHolder<T> {
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Set only when something subscribes to observable; until then, forwarded events are dropped
     * by the null checks.
     */
    protected Emitter<T> emitter;
    protected Observable<T> observable = Observable.create(new Action1<Emitter<T>>() {
        @Override
        public void call(Emitter<T> tEmitter) {
            // A later subscriber replaces the stored emitter, so events go to the most recent
            // subscriber only.
            emitter = tEmitter;
        }
    }, Emitter.BackpressureMode.BUFFER);

    public Observable<T> getObservable() {
        return observable;
    }

    protected Subscription forwardTo(Observable<T> source) {
        Subscription subscription = source.subscribe(new ApiSubscriber<T>() {
            @Override
            public void onCompleted() {
                // Completion or error from any one tracked source ends the shared output.
                if (emitter != null) emitter.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                if (emitter != null) emitter.onError(e);
            }

            @Override
            public void onNext(T data) {
                if (emitter != null) emitter.onNext(data);
            }
        });

        return subscription;
    }

    public void track(Observable<T> observable) {
        // Subscribes immediately, so the source runs even if nothing has subscribed to the output
        // yet.
        subscriptions.add(forwardTo(observable));
    }
}
