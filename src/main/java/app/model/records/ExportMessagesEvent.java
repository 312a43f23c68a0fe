package app.model.records;

/*
 * Similar to ShareInvitationLinkEvent, An Empty Value
 */
public class ExportMessagesEvent {
}
