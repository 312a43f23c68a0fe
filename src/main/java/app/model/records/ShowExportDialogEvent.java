/*
 * Empty class with no fields or behavior of its own.
 */
package app.model.records;

public class ShowExportDialogEvent {
}
