/*
 * Empty class; instances hold no data beyond their type.
 */
package app.model.records;

public class StartCallEvent {
}
