/*
 * Has no fields; an instance carries only its class identity.
 */
package app.model.records;

public class ShowLeaveDialogEvent {
}
