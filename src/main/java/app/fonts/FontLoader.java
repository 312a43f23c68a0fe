package app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

/**
 * Gives the app's text faces by weight class: 4 is the regular body face (weight 400) and 6 the
 * semi-bold face of titles (weight 600). Where the platform cannot pick a weight, classes from 6
 * up use the bold style.
 */
public final class FontLoader {

    private FontLoader() {
    }

    public static Typeface load(Context context, int weightClass) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(Typeface.DEFAULT, weightClass * 100, false);
        }
        return Typeface.create(Typeface.DEFAULT, weightClass >= 6 ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static void apply(TextView view, Typeface typeface) {
        view.setTypeface(typeface);
    }
}
