package app.model.records;

/**
 * Posted by the action panel's video button: the panel starts a video call with its contact.
 */
public class VideoCallRequest {
}
