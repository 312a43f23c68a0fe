/*
 * Empty class with no fields; its type alone identifies it.
 */
package app.model.records;

public class OpenGalleryEvent {
}
