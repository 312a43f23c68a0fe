/*
 * Marker type with no fields; an instance carries only its class.
 */
package app.prefs;

public class ShowSelectPhoneCodeEvent {}
