package app.media.error;

/**
 * Posted when the profile photo could not be removed from the server.
 */
public class PhotoRemovalFailedEvent {
}
