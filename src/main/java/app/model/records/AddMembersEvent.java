/*
 * No fields or methods; the class type is all it carries.
 */
package app.model.records;

public class AddMembersEvent {
}
