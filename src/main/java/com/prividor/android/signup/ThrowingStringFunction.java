package com.prividor.android.signup;

/**
 * A function from String to String that may throw.
 */
public interface ThrowingStringFunction {

    /**
     * Implementations may throw any exception, so callers must catch Exception.
     */
    String apply(final String url) throws Exception;

}
