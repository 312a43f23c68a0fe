/*
 * Declares no members; an instance carries only its class identity.
 */
package app.model.records;

public class CreateGroupEvent {
}
