/*
 * No members at all; it carries nothing but its type.
 */
package app.model.records;

public class ShareInvitationLinkEvent {
}
