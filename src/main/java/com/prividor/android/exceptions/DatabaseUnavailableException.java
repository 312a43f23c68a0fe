/*
 * An unchecked exception with no state of its own, so code that throws it needs no throws clause.
 */
package com.prividor.android.exceptions;

public class DatabaseUnavailableException extends RuntimeException {

}
