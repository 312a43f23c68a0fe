/*
 * Concrete Outcome with only the implicit constructor, so its error starts null.
 */
package app.errors;

public class EmptyOutcome extends Outcome {}
