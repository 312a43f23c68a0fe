/*
 * Declares no state; only the type of an instance matters.
 */
package app.model.records;

public class SearchMessagesEvent {
}
