/*
 * Base checked exception of the app. wrap returns a PrividorException unchanged and wraps any
 * other exception as the cause of a new one. isUnknownHost tells whether the wrapped cause was a
 * failed host lookup.
 */
package com.prividor.android.exceptions;

import java.net.UnknownHostException;

public class PrividorException extends Exception {
  /**
   * An existing PrividorException is returned as is rather than nested.
   */
  public static PrividorException wrap(Exception cause) {
    return (cause instanceof PrividorException) ? (PrividorException) cause : new PrividorException(cause);
  }

  public PrividorException(String message) {
    super(message);
  }

  public PrividorException(Throwable cause) {
    super(cause);
  }

  /**
   * Only the direct cause is checked: an UnknownHostException nested one level deeper gives false.
   */
  public boolean isUnknownHost() {
    return getCause() instanceof UnknownHostException;
  }
}
