package com.bumptech.glide.load.engine.p;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.engine.m.c;
import com.bumptech.glide.load.engine.n.h;

/**
 * Constructor arguments are not stored.
 */
public final class a {
    public a(h engineJob, c pool, l.a.a.n.a format) {
        // The handler targets the main looper and is not kept.
        new Handler(Looper.getMainLooper());
    }
}
