package com.prividor.android.photos;

import android.graphics.Canvas;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableResource;
import com.bumptech.glide.load.resource.gif.GifResourceDecoder;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;

import app.core.AccountManager;
import app.util.FileCache;
import app.util.InputStreamProvider;

/**
 * An animated GIF read from a stream, shown through Glide's GifDrawable. Not valid when the data
 * holds no readable GIF.
 */
public class GifDecoder extends DrawableWrapper {

    private boolean started;

    public GifDecoder(InputStreamProvider provider) {
        super(decode(provider));
    }

    /**
     * Decoding runs in the background, but Glide animates only from the main thread, so the
     * animation starts when the GIF is first drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        if (!started) {
            started = true;
            ((GifDrawable) getWrappedDrawable()).start();
        }
        super.draw(canvas);
    }

    private static GifDrawable decode(InputStreamProvider provider) {
        InputStream stream = provider.openStream();
        if (stream == null) {
            return null;
        }
        try {
            GifDrawableResource resource = new GifResourceDecoder(AccountManager.getInstance().getContext()).decode(stream, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            return resource == null ? null : resource.get();
        } finally {
            FileCache.closeQuietly(stream);
        }
    }

    public boolean isValid() {
        return getWrappedDrawable() != null;
    }
}
