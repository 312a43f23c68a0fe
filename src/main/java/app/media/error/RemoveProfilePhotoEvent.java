package app.media.error;

/**
 * Asks the profile screens to remove the user's profile photo.
 */
public class RemoveProfilePhotoEvent {
}
