/*
 * Empty class with no fields; only its type tells instances apart.
 */
package app.event;

public class PushRegistrationFinishedEvent {
}
