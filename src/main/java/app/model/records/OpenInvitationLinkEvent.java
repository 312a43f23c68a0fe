/*
 * No fields or methods; an instance differs only by type.
 */
package app.model.records;

public class OpenInvitationLinkEvent {
}
