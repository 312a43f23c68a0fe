/*
 * Has no state; only its type distinguishes it from others.
 */
package app.model.records;

public class CopyInvitationLinkEvent {
}
