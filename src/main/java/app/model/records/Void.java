package app.model.records;

/*
 * Similar to Nul, An Empty Value
 */
public class Void {
}
