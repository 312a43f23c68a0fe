package app.model.records;

/**
 * A record representing nothing or "no-operation".
 */
public class ReturnToConversationEvent {
}
