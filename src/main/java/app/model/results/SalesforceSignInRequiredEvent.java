/*
 * Declares no members; instances differ from others only by type.
 */
package app.model.results;

public class SalesforceSignInRequiredEvent {
}
