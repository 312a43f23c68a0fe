/*
 * Base for data store failures, built with a null message; DomainExistsException adds no state of
 * its own.
 */
package com.prividor.android.exceptions;

public class DataStoreException extends PrividorException {
  public static class DomainExistsException extends DataStoreException {
  }

  protected DataStoreException() {
    super((String) null);
  }
}
