package com.prividor.android.photos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.prividor.android.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.Preconditions;

/**
 * Loads, resizes, rotates, and shows images for a specific cache directory.
 * <p>
 * Although not actually a singleton pattern, this class should be treated like one.
 * For any given cache directory, an app should own only one instance of this object.
 *
 */
public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Null until init() runs, and every init() call replaces it with a new cache.
     */
    private static ImageLoader instance;
    private ImageCache imageCache;
    private final Resources resources;
    private LoadManager loadManager;

    /**
     * Used to load remote images.
     */
    public abstract class LoadTask extends AsyncTask<Void, Void, Drawable> {
        private String url;
        private ImageViewHolder holder;
        private DisplayCallback callback;
        private LoadingListener listener;
        private LoadedFrom loadFrom;

        private class CancelledException extends Exception {
        }

        public LoadTask(String url, ImageViewHolder viewHolder, DisplayCallback callback, LoadingListener listener) {
            this.url = url;
            this.holder = viewHolder;
            this.callback = callback;
            this.listener = listener;
            this.loadFrom = null;
        }

        public String getUrl() {
            return url;
        }

        public void setLoadFrom(LoadedFrom loadFrom) {
            this.loadFrom = loadFrom;
        }

        @Override
        protected void onCancelled() {
            AppLogger.logInfo(TAG, "Cancelled loading image %s", url);
            listener.onLoadStarted(url, null);
        }

        private void checkNotCancelled() throws LoadTask.CancelledException {
            String tracking = loadManager.getTrackedKey(holder);
            // A null tracked key, as after untrack(), also counts as cancelled.
            if (!url.equals(tracking)) {
                throw new CancelledException();
            }
        }

        /**
         * Reports failure only while the holder is still tracked for this url. Otherwise the task
         * is cancelled with interruption.
         */
        public final void deliver(LoadedFrom loadFrom) {
            try {
                checkNotCancelled();
                listener.onLoadFailed(url, holder.getView(), loadFrom);
            } catch (LoadTask.CancelledException e) {
                cancel(true);
            }
        }

        @Override
        protected final Drawable doInBackground(Void... params) {
            try {
                checkNotCancelled();
                AppLogger.logInfo(TAG, "Loading image %s from %s.", getUrl(), loadFrom == null ? "UNKNOWN" : loadFrom.toString());
                return load(url, holder);
            }
            catch (CancelledException e) {
                // Once cancel() is called, AsyncTask calls onCancelled instead of onPostExecute.
                cancel(false);
                return null;
            }
        }

        /**
         *
         * @param url the url of the image to load
         * @param imageView the imageview this task corresponds to
         * @return An drawable, or null if failed
         */
        protected abstract Drawable load(String url, ImageViewHolder imageView);

        @Override
        protected final void onPostExecute(Drawable drawable) {
            try {
                // Checked again on the UI thread, because the view may have been rebound while
                // loading.
                checkNotCancelled();
                // The holder is untracked before callbacks run, so they see no pending load for
                // the view.
                loadManager.untrack(holder);
                if (drawable == null) {
                    AppLogger.logInfo(TAG, "Failed loading image %s", url);
                    // A null drawable is reported as onLoadCancelled, which the listener contract
                    // describes as "produced no image".
                    listener.onLoadCancelled(url, holder.getView());
                    return;
                }
                AppLogger.logInfo(TAG, "Completed loading image %s", url);
                callback.display(drawable, holder.getView(), loadFrom);
                listener.onLoadCompleted(url, holder.getView(), drawable, loadFrom);
            } catch(LoadTask.CancelledException ex) {
                AppLogger.logInfo(TAG, "Cancelled loading image %s", url);
                listener.onLoadStarted(url, null);
            }
        }
    }

    private ImageLoader(Context context) {
        imageCache = new ImageCache.Builder(
            context.getCacheDir()).build();
        loadManager = new LoadManager(context);
        resources = context.getResources();
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * ConfigurableDisplayCallback casts to BitmapDrawable, and GIF results come from GifDecoder,
     * so GIFs get the callback without that cast.
     */
    public static DisplayCallback callbackForMimeType(String mimeType) {
        if ("image/gif".equals(mimeType)) {
            return new FadingDisplayCallback();
        } else {
            return new ConfigurableDisplayCallback();
        }
    }

    /**
     * To be invoked once, on startup.
     * Creates the instance of this class that acts as a singleton, and initializes its cache directory.
     */
    public static void init(Context context) {
        instance = new ImageLoader(context);
    }

    /**
     * Download an image and cache it.
     */
    public boolean download(final String url) {
        LoadManager.StreamCallback callback = new LoadManager.StreamCallback() {
            @Override
            public void onStreamReady(InputStream stream) {
                // The url is the disk key, so later reads must use the same string.
                imageCache.writeToDiskCache(url, stream);
            }
        };
        return loadManager.download(url, callback);
    }

    /**
     * Load a bitmap synchronously.
     *
     * @param key    the key
     */
    public Bitmap loadBitmap(String key, int width, int height) {
        // Sample size 0 goes into the memory key, and the disk sample size is computed from the
        // bounds when both sizes are positive.
        return decodeWithRetry(key, 0, null, width, height, 0);
    }

    /**
     * Load a GIF synchronously.
     */
    public GifDecoder loadGif(String url) {
        GifDecoder decoder = imageCache.decodeGif(url);
        // A download happens only when nothing is on disk. An invalid GIF already on disk is not
        // fetched again.
        if (decoder == null && !imageCache.existsInDiskCache(url)) {
            download(url);
            decoder = imageCache.decodeGif(url);
        }
        return decoder;
    }

    /**
     * Load a bitmap and retry with a bigger sample size on OutOfMemory.
     * MUST be called on a background thread.
     */
    private Bitmap decodeWithRetry(String key, int sampleSize, ImageCache.Transformation2 transformation, int width, int height, int attempt) {
        try {
            Bitmap b = imageCache.decodeBitmap(key, sampleSize, transformation, width, height);
            if (b == null) {
                // A null here can mean either a missing disk entry or a failed decode, and both
                // lead to a download and one more decode.
                download(key);
                b = imageCache.decodeBitmap(key, sampleSize, transformation, width, height);
            }
            return b;
        } catch (OutOfMemoryError e) {
            AppLogger.logInfo(TAG, "Ran out of memory while accessing image. uri: %s, sampleSize: %s, dimensions: %s x %s", key, sampleSize, width, height);
            // There are three decode attempts in all, and each retry trims memory and doubles the
            // sample size. After the third OutOfMemoryError a toast is shown and null is returned.
            if (attempt < 2) {
                imageCache.trimMemory();
                return decodeWithRetry(key, Math.max(sampleSize, 1) * 2, transformation, width, height, attempt + 1);
            } else {
                AccountManager.getInstance().showToastResource(R.string.error_photo_unable_to_load);
                return null;
            }
        }
    }

    /**
     * Loads a bitmap synchronously.
     *
     * @param key The key for the image.
     */
    public Bitmap decodeBitmap(String key, ImageCache.Transformation2 transformation) {
        // With no target size, the transformation is applied as given at sample size 1.
        return decodeWithRetry(key, 1, transformation, 0, 0, 0);
    }

    /**
     * Get a drawable synchronously.
     *
     * @param key the key of the drawable
     */
    public BitmapDrawable getDrawable(String key) {
        // The identity transformation still applies the EXIF rotation.
        return loadDrawable(key, ImageCache.IDENTITY_TRANSFORMATION);
    }

    /**
     * Load an drawable synchronously.
     *
     * @param key    the key
     * @return the loaded drawable
     */
    public BitmapDrawable loadSizedDrawable(String key, int width, int height) {
        Bitmap b = loadBitmap(key, width, height);
        return toDrawable(b);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Immediately get an image from the memory cache and display it.
     * <p>
     * If it does not exist in the memory cache, it is loaded synchronously through a LoadTask.
     *
     * @param imageView       the view into which the drawable should be placed. may be null, in which case the result is discarded.
     * @param key             the key of the drawable
     * @param mimeType        the mime type
     * @param callback        the callback to use to display the image (required)
     * @return the drawable from the memory cache, or else the result of the load
     */
    public Drawable displayImmediately(ImageView imageView, String key, String mimeType, DisplayCallback callback, ImageCache.Transformation2 transformation, LoadingListener listener) {
        Preconditions.checkNotNull(callback);

        if (listener == null) {
            listener = new EmptyListener();
        }

        ImageViewHolder holder = new ImageViewHolder(imageView);
        // Tracking this key makes any in-flight task for the same view stale.
        loadManager.track(holder, key);

        Drawable drawable = loadCachedDrawable(key, mimeType);
        // GIFs are never taken from memory. Other images try the unsized variant, then the one
        // sized for the view.
        if (drawable == null && !"image/gif".equals(mimeType)) {
            drawable = getViewDrawable(key, imageView);
        }

        // got it, display it
        if (drawable != null) {
            callback.display(drawable, imageView, LoadedFrom.MEMORY);
            loadManager.untrack(holder);
            listener.onLoadCompleted(key, imageView, drawable, LoadedFrom.MEMORY);
            return drawable;
        }

        ImageViewHolder viewHolder = new ImageViewHolder(imageView);
        LoadTask task;
        if ("image/gif".equals(mimeType)) {
            task = new GifLoadTask(key, new ImageViewHolder(imageView), callback, listener);
        }
        else {
            task = new ResizingLoadTask(key, new ImageViewHolder(imageView), callback, listener, transformation);
        }
        // On a miss the load runs on the calling thread, so this path must not run on the main
        // thread. The holder stays tracked and no listener callback fires.
        return task.load(key, viewHolder);
    }

    /**
     * Loads a drawable synchronously.
     *
     * @param key             The key for the drawable.
     * @return The loaded drawable.
     */
    public BitmapDrawable loadDrawable(String key, ImageCache.Transformation2 transformation) {
        final Bitmap bitmap = decodeBitmap(key, transformation);
        return toDrawable(bitmap);
    }

    private BitmapDrawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }

    /**
     * Get a drawable that will fit the size of the given imageView
     */
    public BitmapDrawable getViewDrawable(String key, ImageView imageView) {
        // Memory only. The key uses sample size 0, as sized loads through loadBitmap(key, width,
        // height) store it.
        return getSampledDrawable(key, ImageService.getTargetWidth(imageView), ImageService.getTargetHeight(imageView));
    }

    /**
     * Synchronously load a drawable that is downsampled to the given dimensions.
     */
    public BitmapDrawable getSampledDrawable(String key, int width, int height) {
        Bitmap bitmap = imageCache.getCachedBitmap(key, 0, width, height);
        return toDrawable(bitmap);
    }

    public Drawable loadCachedDrawable(String key, String mimeType) {
        if ("image/gif".equals(mimeType)) {
            // GIFs are never cached in memory.
            return null;
        } else {
            return toDrawable(imageCache.loadBitmap(key));
        }
    }

    /**
     * Fetches an image stream from the disk cache.
     * <p>
     * If the stream does not exist in the disk cache, it is downloaded from
     * the server and written to the disk cache for future access.
     * <p>
     * IMPORTANT: This method MUST be called on a background thread.
     * </p>
     *
     * @param key The stream key.
     * @return A stream containing the image data.
     * @throws java.io.FileNotFoundException When the stream could not be found.
     */
    public InputStream openStream(String key) throws FileNotFoundException {
        // The caller must close the returned stream with FileCache.closeQuietly().
        InputStream in = imageCache.openFromDiskCache(key);
        if (in == null) {
            // Both a failed download and a still-missing entry surface as FileNotFoundException.
            if (download(key)) {
                in = imageCache.openFromDiskCache(key);
                if (in == null) {
                    throw new FileNotFoundException("Unable to find " + key + " in the disk cache!");
                }
            } else {
                throw new FileNotFoundException("Unable to download " + key);
            }
        }
        return in;
    }

    /**
     * Removes all cached data.
     */
    public void clearCache() {
        // Memory caches only; the disk cache is kept.
        imageCache.clearCache();
    }


    /**
     * Callbacks about image loads.
     */
    public interface LoadingListener {
        /**
         * @param url the image that is being loaded
         * @param view the image view the results will be delivered to, or null
         */
        void onLoadStarted(String url, ImageView view);

        /**
         * The load completed. Invoked from the UI thread.
         * @param imageURI the imageURI of the image that was loaded
         * @param view the image view the results will be delivered to
         * @param loadedImage The Loaded image.
         */
        void onLoadCompleted(String imageURI, ImageView view, Drawable loadedImage, LoadedFrom loadedFrom);

        /**
         * @param imageURI the imageURI of the image
         * @param imageView the imageView of the image
         */
        void onLoadFailed(String imageURI, ImageView imageView, LoadedFrom loadedFrom);

        /**
         * Invoked when the load produced no image.
         * @param imageURI the imageURI of the image
         * @param imageView the imageView of the image
         */
        void onLoadCancelled(String imageURI, ImageView imageView);
    }

    //-- download and display overloads
    public void display(
            final ImageView imageView, 
            final String key, 
            final String mimeType, 
            final ImageLoader.DisplayCallback callback, 
            LoadingListener listener) 
    {
        // With no transformation, ResizingLoadTask uses the view size when known, otherwise the
        // identity transformation.
        display(imageView, key, mimeType, callback, null, listener);
    }

    public void display(ImageView imageView, final String key, final String mimeType, final ImageLoader.DisplayCallback callback, ImageCache.Transformation2 transformation, LoadingListener listener) {
        Preconditions.checkNotNull(callback);

        if (listener == null) {
            listener = new EmptyListener();
        }

        ImageViewHolder holder = new ImageViewHolder(imageView);
        // Tracked before the memory check, so even a memory hit makes older tasks for this view
        // stale once the holder is untracked.
        loadManager.track(holder, key);

        Drawable drawable = loadCachedDrawable(key, mimeType);
        if (drawable == null && !"image/gif".equals(mimeType)) {
            drawable = getViewDrawable(key, imageView);
        }

        // got it, display it
        if (drawable != null) {
            callback.display(drawable, imageView, LoadedFrom.MEMORY);
            loadManager.untrack(holder);
            listener.onLoadCompleted(key, imageView, drawable, LoadedFrom.MEMORY);
            return;
        }

        // load the bitmap in the background
        LoadTask task;
        if ("image/gif".equals(mimeType)) {
            task = new GifLoadTask(key, new ImageViewHolder(imageView), callback, listener);
        }
        else {
            task = new ResizingLoadTask(key, new ImageViewHolder(imageView), callback, listener, transformation);
        }
        // On a miss the load is submitted, and results arrive through the callback and listener on
        // the UI thread.
        loadManager.submit(task);
    }
    

    public interface DisplayCallback {
        /**
         * Displays the drawable in the view. Implementation can handle
         * fade in, looping and or transformations.
         * Invoked from the UI thread.
         *
         * @param drawable the drawable to display
         * @param view the view to display the drawable on. Can be null.
         */
        void display(Drawable drawable, ImageView view, LoadedFrom loadedFrom);
    }

    public static class FadingDisplayCallback implements DisplayCallback {
        @Override
        public void display(Drawable drawable, ImageView view, LoadedFrom loadedFrom) {
            if (view == null) { return; }
            ImageService.fitDrawableToView(drawable, view, true);
        }
    }

    public static class ConfigurableDisplayCallback implements DisplayCallback {
        private final boolean fade;

        public ConfigurableDisplayCallback() {
            this(true);
        }

        public ConfigurableDisplayCallback(boolean fadeIn) {
            this.fade = fadeIn;
        }

        @Override
        public void display(Drawable drawable,  ImageView view, LoadedFrom loadedFrom) {
            if (view == null) { return; }
            // Requires a BitmapDrawable, and any other drawable type throws ClassCastException.
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp == null) { return; }

            ImageService.fitDrawableToView(drawable, view, fade);
        }
    }

    private class ResizingLoadTask extends LoadTask {
        private final ImageCache.Transformation2 transformation;
        private int height = 0;
        private int width = 0;

        public ResizingLoadTask(String url, ImageViewHolder imageView, DisplayCallback callback, LoadingListener listener, ImageCache.Transformation2 transformation) {
            super(url, imageView, callback, listener);
            ImageView view = imageView.getView();
            if (view != null) {
                // The target size is captured at construction. It stays 0 if the view is already
                // gone.
                width = ImageService.getTargetWidth(view);
                height = ImageService.getTargetHeight(view);
            }
            this.transformation = transformation;
        }

        @Override
        protected Drawable load(String url, ImageViewHolder imageView) {
            // An explicit transformation takes priority, then the view size, then the identity
            // transformation.
            if (transformation != null) {
                return ImageLoader.this.loadDrawable(url, transformation);
            } else if (width != 0 && height != 0) {
                return ImageLoader.this.loadSizedDrawable(url, width, height);
            } else {
                return ImageLoader.this.getDrawable(url);
            }
        }
    }

    private class GifLoadTask extends LoadTask {
        public GifLoadTask(String url, ImageViewHolder imageView, DisplayCallback callback, LoadingListener listener) {
            super(url, imageView, callback, listener);
        }

        @Override
        protected Drawable load(String url, ImageViewHolder holder) {
            // Can download synchronously on the background thread when the GIF is not on disk.
            return ImageLoader.this.loadGif(url);
        }
    }

    public static class EmptyListener implements LoadingListener {

        @Override
        public void onLoadStarted(String url, ImageView view) {
        }

        @Override
        public void onLoadCompleted(String url, ImageView view, Drawable image, LoadedFrom loadedFrom) {
        }

        @Override
        public void onLoadFailed(String url, ImageView view, LoadedFrom loadedFrom) {

        }

        @Override
        public void onLoadCancelled(String url, ImageView view) {

        }
    }

    static class ImageViewHolder {
        /**
         * A weak reference, so pending tasks do not keep views alive.
         */
        private WeakReference<ImageView> viewRef;

        public ImageViewHolder(ImageView window) {
            this.viewRef = AccountManager.toWeakReference(window);
        }

        public int getKey() {
            ImageView view = getView();
            // Once the view is collected, the key falls back to this holder's own hash and no
            // longer matches the view's.
            return view != null ? view.hashCode() : hashCode();
        }

        public ImageView getView() {
            return viewRef.get();
        }
    }

    public enum LoadedFrom {
        MEMORY,
        DISK,
        NETWORK
    }
}
