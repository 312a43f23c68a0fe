/*
 * No state at all; only the class type tells it apart.
 */
package app.model.results;

public class RestartSignInEvent {
}
