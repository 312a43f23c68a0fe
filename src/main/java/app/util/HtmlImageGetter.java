/*
 * Html.fromHtml calls getDrawable once per image tag; each returned placeholder is filled later
 * from a shared pool, and the bitmap is applied on the main thread.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the images of an HTML body in the background. Each image starts as an empty drawable;
 * once its bitmap arrives the drawable takes it and the text view lays its text out again.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    /**
     * Shared by all instances, so at most two downloads run at once; further tasks wait in the
     * pool's unbounded queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context context;
    private final TextView textView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HtmlImageGetter(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        drawable.setBounds(0, 0, 0, 0);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(source);
                // A failed download leaves the empty, zero-sized placeholder in place, with no
                // retry.
                if (bitmap == null) {
                    return;
                }
                // Drawables and views may only be changed on the main thread, so the update is
                // posted there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
                        // The bitmap is added at level 1 and bounds set to its pixel size, e.g.
                        // 300 by 200; setLevel(1) then makes it the shown layer.
                        drawable.addLevel(1, 1, image);
                        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        drawable.setLevel(1);
                        // Setting the same text again makes the view lay out its spans anew with
                        // the new bounds.
                        textView.setText(textView.getText());
                    }
                });
            }
        });
        return drawable;
    }

    private static Bitmap download(String source) {
        InputStream in = null;
        try {
            in = new URL(source).openStream();
            // decodeStream returns null for data it cannot decode, which getDrawable treats like a
            // failed download.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
