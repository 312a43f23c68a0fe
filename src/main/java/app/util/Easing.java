package app.util;

/**
 * A collection of easing functions, i.e. functions that rearrange progress over a range to have
 * different emphasis on different parts of the range.
 */
public class Easing {

  private static final double naturalFrequency = Math.PI * 4 * Math.sqrt(0.91);

  /**
   * Simulates an underdamped spring attached to a wall with a mass on the end. Bounces overshoot,
   * oscillate, and flatten out.
   */
  public static float easeOut(float t) {
    // At t = 0 the result is 1 - 1 = 0; the decaying exponential draws it toward 1.
    return (float) (1 - Math.exp(-3.7699111843077517 * t) * Math.cos(naturalFrequency * t));
  }
}
