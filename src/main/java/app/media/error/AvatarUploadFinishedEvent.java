package app.media.error;

/**
 * Posted when an avatar upload has ended, whatever its outcome.
 */
public class AvatarUploadFinishedEvent {
}
