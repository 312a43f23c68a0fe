package app.model.records;

/*
 * Asks the action panel to export its messages; it does so only with storage permission held.
 */
public class ExportMessagesEvent {
}
