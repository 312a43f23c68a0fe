package com.bumptech.glide.load.engine.p;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.MemoryCache;

/**
 * Constructor arguments are not stored.
 */
public final class a {
    public a(MemoryCache engineJob, BitmapPool pool, com.bumptech.glide.load.DecodeFormat format) {
        // The handler targets the main looper and is not kept.
        new Handler(Looper.getMainLooper());
    }
}
