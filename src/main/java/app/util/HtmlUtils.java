package app.util;

import android.text.Html;

/**
 * Helpers for text that may hold HTML markup.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /** The text without its tags and with its entities decoded; null stays null. */
    public static String stripHtml(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString().trim();
    }
}
