/*
 * Converts dp to pixels using the app context's display metrics, and applies fonts from resources
 * through FontLoader. Any failure while loading or applying a font is swallowed, so the view keeps
 * its current typeface.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import app.core.AccountManager;
import app.fonts.FontLoader;

public final class DisplayUtils {

    public static float dpToPx(float dp) {
        Resources r = AccountManager.getInstance().getContext().getResources();
        // At density 2.0, 30 dp becomes 60 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void setFontFromResource(TextView view, int fontResourceId) {
        Typeface typeface;

        try {
            typeface = FontLoader.load(view.getContext(), fontResourceId);

            setTypeface(view, typeface);
        } catch (Exception e) {

        }
    }

    public static void setTypeface(TextView view, Typeface typeface) {
        try {
            FontLoader.apply(view, typeface);
        } catch (Exception e) {

        }
    }
}
