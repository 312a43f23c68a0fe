package app.rx;

import com.prividor.android.exceptions.PrividorException;

import app.core.AccountManager;
import app.core.AppLogger;
import rx.Subscriber;

/**
 * Subscriber whose callbacks do nothing until overridden, except that an error is logged and, when
 * it is a {@link PrividorException}, handed to the account's API error handling.
 */
public class ApiSubscriber<T> extends Subscriber<T> {

    private static final String TAG = "ApiSubscriber";

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof PrividorException) {
            AppLogger.logError(TAG, "Request failed", (PrividorException) e);
            AccountManager.getInstance().handleApiError((PrividorException) e);
        } else {
            AppLogger.logError(TAG, "Subscription failed", e instanceof Exception ? (Exception) e : new Exception(e));
        }
    }

    @Override
    public void onNext(T t) {
    }
}
