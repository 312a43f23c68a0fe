package com.prividor.android.photos;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import app.util.FileCache;

/**
 * Runs ImageLoader's load tasks in the background, remembers which key each image view waits for,
 * and fetches image data from the network or from a local uri.
 */
class LoadManager {
    private static final String TAG = LoadManager.class.getSimpleName();

    /**
     * View key to image key. A view bound to a new key makes any older task for it stale.
     */
    private final Map<Integer, String> trackedKeys = Collections.synchronizedMap(new HashMap<Integer, String>());
    private final Context context;

    interface StreamCallback {
        void onStreamReady(InputStream stream);
    }

    LoadManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void track(ImageLoader.ImageViewHolder holder, String key) {
        trackedKeys.put(holder.getKey(), key);
    }

    void untrack(ImageLoader.ImageViewHolder holder) {
        trackedKeys.remove(holder.getKey());
    }

    String getTrackedKey(ImageLoader.ImageViewHolder holder) {
        return trackedKeys.get(holder.getKey());
    }

    void submit(ImageLoader.LoadTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the url (http, https, content or file) and hands the stream to the callback, which
     * reads it before it is closed here. Returns false when the data could not be opened.
     */
    boolean download(String url, StreamCallback callback) {
        InputStream stream = null;
        try {
            Uri uri = Uri.parse(url);
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                stream = new URL(url).openStream();
            } else {
                stream = uri.getScheme() == null ? new FileInputStream(url) : context.getContentResolver().openInputStream(uri);
            }
            callback.onStreamReady(stream);
            return true;
        } catch (IOException | SecurityException e) {
            AppLogger.logError(TAG, "Unable to download " + url, e);
            return false;
        } finally {
            FileCache.closeQuietly(stream);
        }
    }
}
