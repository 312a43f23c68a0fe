/*
 * Outcome subclass carrying a min and a max range. Its constructor implicitly calls Outcome's
 * no-argument form, so the error starts null and isSuccess is true. Both bounds are stored as
 * given, with no check that min is at most max.
 */
package app.status;

import app.errors.Outcome;

public class DirectoryPageResult extends Outcome {
    private int minRange;
    private int maxRange;

    public DirectoryPageResult(int minRange, int maxRange) {
        this.minRange = minRange;
        this.maxRange = maxRange;
    }

    public int getMinRange() {
        return this.minRange;
    }

    public int getMaxRange() {
        return this.maxRange;
    }
}
