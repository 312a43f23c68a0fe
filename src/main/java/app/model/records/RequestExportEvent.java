/*
 * Empty class; instances are told apart only by type.
 */
package app.model.records;

public class RequestExportEvent {
}
