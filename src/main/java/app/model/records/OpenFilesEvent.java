package app.model.records;

/**
 * Marker class for an object with no (important) data.
 */
public class OpenFilesEvent {
}
