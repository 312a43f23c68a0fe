/*
 * Empty class with no fields; its type is its only content.
 */
package app.model.results;

public class StartSalesforceSignInEvent {
}
