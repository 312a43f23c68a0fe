/*
 * Declares nothing; its type is all an instance conveys.
 */
package app.model.records;

public class ShowMuteMenuEvent {
}
