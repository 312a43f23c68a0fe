package app.sessions.fallback;

/**
 * Empty type, separate from app.sessions.SessionTag despite the similar name.
 */
public class FallbackSessionTag {}
