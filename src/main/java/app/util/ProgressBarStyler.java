package app.util;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.prividor.android.R;

import app.core.AccountManager;

/**
 * Replaces a progress bar's indeterminate drawable with a spinner in the app's blue color
 * and the conversation stroke width.
 */
public final class ProgressBarStyler {

    public static void styleProgressBar(ProgressBar progressBar) {
        AccountManager.getInstance();
        // While the app is in the background the bar keeps its current drawable.
        if (AccountManager.isAppBackground()) return;
        Context context = progressBar.getContext();
        int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.conversation_progressBar_strokeWidth);
        SpinnerDrawable spinnerDrawable = new SpinnerDrawable(context);
        spinnerDrawable.setColor(ContextCompat.getColor(context, R.color.prividor_blue));
        spinnerDrawable.setStrokeWidth((float) strokeWidth);
        progressBar.setIndeterminateDrawable(spinnerDrawable.build());
    }
}
