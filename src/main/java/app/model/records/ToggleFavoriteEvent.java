/*
 * No fields or methods; only the type identifies instances.
 */
package app.model.records;

public class ToggleFavoriteEvent {
}
