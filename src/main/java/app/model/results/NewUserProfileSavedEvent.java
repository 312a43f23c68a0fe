/*
 * Empty class; an instance carries no data beyond its type.
 */
package app.model.results;

public class NewUserProfileSavedEvent {
}
