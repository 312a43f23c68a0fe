/*
 * Carries no data; the class type is its only content.
 */
package app.model.records;

public class RenameGroupEvent {
}
