/*
 * Every public method funnels into showToast with a long or short duration, resolving resource ids
 * through the context first.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Toaster {
  public static void showLongToastRes(Context context, int stringResId) {
    showToast(
      context,
      context.getString(stringResId),
      Toast.LENGTH_LONG);
  }

  public static void showShortToastRes(Context context, int stringResId) {
    showToast(
      context,
      context.getString(stringResId),
      Toast.LENGTH_SHORT);
  }

  public static void showLongToast(Context context, CharSequence string) {
    showToast(
      context,
      string,
      Toast.LENGTH_LONG);
  }

  public static void showShortToast(Context context, CharSequence string) {
    showToast(
      context,
      string,
      Toast.LENGTH_SHORT);
  }

  private static void showToast(Context context, CharSequence string, int duration) {
    // A null context returns silently, but the Res variants call context.getString before this
    // check, so they need a non-null context.
    if (context == null) {
      return;
    }
    Toast t = Toast.makeText(
      context,
      string,
      duration
    );
    // Centers the toast with no offset instead of its default position.
    t.setGravity(Gravity.CENTER, 0, 0);
    t.show();
  }
}
