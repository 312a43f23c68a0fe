/*
 * Static helpers that each call overridePendingTransition on the given activity with a fixed enter
 * animation for the incoming screen and exit animation for the outgoing one, so each must run
 * right after startActivity or finish to take effect; applyTransition maps an integer code onto
 * three of them.
 */
package app.util;

import android.app.Activity;

import com.prividor.android.R;

/**
 * This exists to help setup canned movement between activities. Most of the logic is in the android
 * animation resources.
 */
public final class ActivityTransitions {

  public static void exitToBottom(Activity activity) {
    activity.overridePendingTransition(
      R.anim.grow_fade_in_center,
      R.anim.slide_out_to_bottom
    );
  }

  public static void enterFromBottom(Activity activity) {
    activity.overridePendingTransition(
      R.anim.slide_in_from_bottom,
      R.anim.shrink_fade_out_center
    );
  }

  public static void noTransition(Activity activity) {
    // Passing 0 for both resources means neither screen animates.
    activity.overridePendingTransition(0, 0);
  }

  public static void exitToRight(Activity activity) {
    activity.overridePendingTransition(
      R.anim.grow_fade_in_center,
      R.anim.slide_out_to_right
    );
  }

  public static void enterFromRight(Activity activity) {
    activity.overridePendingTransition(
      R.anim.slide_in_from_right,
      R.anim.shrink_fade_out_center
    );
  }

  public static void slideLeftToRight(Activity activity) {
    activity.overridePendingTransition(
      R.anim.slide_in_from_left,
      R.anim.slide_out_to_right
    );
  }

  public static void slideRightToLeft(Activity activity) {
    activity.overridePendingTransition(
      R.anim.slide_in_from_right,
      R.anim.slide_out_to_left
    );
  }

  public static void growFadeIn(Activity activity) {
    activity.overridePendingTransition(
      R.anim.grow_fade_in_center,
      R.anim.fade_out
    );
  }

  /**
   * Codes 1, 2 and 3 select slideLeftToRight, exitToRight and exitToBottom; any other value,
   * including 0, returns without calling overridePendingTransition, leaving the default animation.
   */
  public static void applyTransition(Activity activity, int transition) {
    switch(transition) {
      case 1:
        slideLeftToRight(activity);
        break;
      case 2:
        exitToRight(activity);
        break;
      case 3:
        exitToBottom(activity);
        break;
      default:
        break;
    }
  }
}
