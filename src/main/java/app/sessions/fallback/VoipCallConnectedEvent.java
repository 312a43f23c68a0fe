package app.sessions.fallback;

/**
 * Posted when a VoIP call connects.
 */
public class VoipCallConnectedEvent {}
