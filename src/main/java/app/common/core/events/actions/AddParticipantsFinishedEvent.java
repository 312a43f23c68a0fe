package app.common.core.events.actions;

/**
 * Posted once an attempt to add participants has ended, so that member lists refresh.
 */
public class AddParticipantsFinishedEvent {
}
