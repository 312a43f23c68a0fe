/*
 * Marker type with no fields; an instance carries only its class.
 */
package app.model;

public class EditTextBackKeyEvent {}
