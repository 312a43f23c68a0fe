/*
 * Marker type with no fields; an instance carries only its class.
 */
package app.errors;

public class SearchTabSelectedEvent {}
