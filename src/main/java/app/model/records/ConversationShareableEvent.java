/*
 * Empty class; an instance holds no data beyond its type.
 */
package app.model.records;

public class ConversationShareableEvent {
}
