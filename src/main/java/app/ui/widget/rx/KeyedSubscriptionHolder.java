/*
 * Keeps at most one forwarded subscription per string key on top of the base holder's composite,
 * so tracking a key again swaps its source.
 */
package app.ui.widget.rx;

import java.util.HashMap;

import rx.Observable;
import rx.Subscription;

/**
 * Track subscriptions by key; tracking a key again replaces its earlier subscription.
 */
public class KeyedSubscriptionHolder<T> extends SubscriptionHolder<T> {
    /**
     * Maps each key to the subscription currently held for it in subscriptions; both structures
     * are updated together.
     */
    protected HashMap<String, Subscription> keyedSubscriptions = new HashMap<>();

    public void trackKeyed(String key, Observable<T> observable) {
        if (keyedSubscriptions.containsKey(key)) {
            // Removing from the composite also unsubscribes the old source, so it stops forwarding
            // before the new one starts.
            subscriptions.remove(keyedSubscriptions.get(key));
        }

        Subscription subscription = forwardTo(observable);
        subscriptions.add(subscription);
        keyedSubscriptions.put(key, subscription);
    }

    public void removeKey(String key) {
        // Unknown keys are ignored.
        if (!keyedSubscriptions.containsKey(key)) return;
        subscriptions.remove(keyedSubscriptions.get(key));
        keyedSubscriptions.remove(key);
    }
}
