/*
 * Caches images in three layers: an in-memory LRU of decoded bitmaps, a map of soft references
 * that receives bitmaps evicted from that LRU, and a disk LRU holding the raw image bytes under
 * hashed keys. Memory lookups check the LRU first, then the soft map, and move any live soft entry
 * back into the LRU. On a memory miss, decodeBitmap reads the disk copy and its EXIF orientation,
 * picks a sample size, decodes, scales and rotates, then stores the result in memory.
 * Builder.build opens the disk cache on a separate thread, so disk reads return null and writes
 * are skipped until that open succeeds.
 */
package com.prividor.android.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.AccountManager;
import app.core.AppLogger;
import app.streams.ByteStreams;
import app.util.FileCache;
import app.util.InputStreamProvider;
import app.core.util.KeyHasher;
import com.bumptech.glide.disklrucache.DiskLruCache;

/**
 * Utilities for operating on a collection of Bitmaps.
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * Stays null until the background open in Builder.build succeeds, and for good if it fails, so
     * each disk method checks it first.
     */
    private DiskLruCache diskCache;

    /**
     * Holds bitmaps evicted from memoryCache. The garbage collector may clear a reference, leaving
     * the key mapped to an empty reference until getFromMemory removes it.
     */
    private Map<String, SoftReference<Bitmap>> softCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    /**
     * Keys are createKey strings, so one image decoded at two sizes takes two entries; sizes are
     * counted in bytes.
     */
    private BitmapLruCache memoryCache;
    private ByteArrayLruCache byteCache;

    private ImageCache() {
    }

    /**
     * Every disk read and write passes the caller's key through this, so both sides see the same
     * entry.
     */
    private static String hashKeyForDisk(String key) {
        return KeyHasher.hash(key);
    }

    private Bitmap getFromMemory(String key) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        SoftReference<Bitmap> bitmapReference = softCache.get(key);
        if (bitmapReference == null) {
            return null;
        }
        // A live bitmap goes back into the LRU; that put may evict other entries, which then move
        // into softCache.
        bitmap = bitmapReference.get();
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        // Removed whether or not the reference was cleared, so empty references don't pile up.
        softCache.remove(key);
        return bitmap;
    }

    /**
     * Cut our cached Bitmap memory usage in half.
     */
    public void trimMemory() {
        // trimToSize is public on the platform LruCache only from API 17; older releases use
        // trimCache. Example: a 40 MB cache is cut to 20 MB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            memoryCache.trimToSize(memoryCache.size() / 2);
            byteCache.trimToSize(byteCache.size() / 2);
        } else {
            trimCache(memoryCache, memoryCache.size() / 2);
            trimCache(byteCache, byteCache.size() / 2);
        }
    }

    /**
     * Extracts EXIF rotation info from an image stored in the disk cache.
     *
     * @param key The key for the image in the disk cache.
     * @return The rotation value (degrees).
     */
    public int getExifRotation(String key) {
        InputStream inputStream = openFromDiskCache(key);
        if (inputStream == null) {
            return 0;
        }
        File tempFile = null;
        try {
            // ExifInterface is built here from a file path, so the cached bytes are first copied
            // to a temp file.
            tempFile = FileCache.getInstance().createTempFile(null);
            OutputStream outputStream = new FileOutputStream(tempFile);
            try {
                ByteStreams.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
            FileCache.closeQuietly(inputStream);
            ExifInterface exifInfo = new ExifInterface(tempFile.getAbsolutePath());
            int orientation = exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations are mapped to the nearest plain rotation and the flip is
            // dropped, e.g. TRANSPOSE gives 270. Any value not listed falls through to the final
            // return 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return 0;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 270;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
            }
        } catch (IOException ex) {
            return 0;
        } finally {
            FileCache.closeQuietly(inputStream);
            if (tempFile != null) {
                // The temp file is deleted on every path, including after an IOException.
                tempFile.delete();
            }
        }
        return 0;
    }

    /**
     * Opens an image from the disk cache at the given key.
     * <p>
     * IMPORTANT: When finished using the InputStream you must call FileCache.closeQuietly() on it.
     *
     * @param key The key for the image in the disk cache.
     * @return The image data encoded as an InputStream.
     */
    public InputStream openFromDiskCache(String key) {
        AccountManager.assertNotOnMainThread();
        if (key == null) {
            return null;
        }
        key = hashKeyForDisk(key);
        if (diskCache == null) {
            return null;
        }
        try {
            DiskLruCache.Value snapshot = diskCache.get(key);
            if (snapshot != null) {
                // Index 0 is the entry's only file, since the cache is opened with one value per
                // entry. The caller owns the stream.
                return new FileInputStream(snapshot.getFile(0));
            }
        } catch (IOException ex) {
            AppLogger.logError(TAG, "Key not found in disk cache.", ex);
        }
        return null;
    }

    public GifDecoder decodeGif(final String key) {
        AccountManager.assertNotOnMainThread();
        if (!existsInDiskCache(key)) {
            return null;
        }
        GifDecoder gifDecoder = null;
        // An OutOfMemoryError trims memory and tries once more. An invalid decoder returns null at
        // once without a retry.
        for (int attempts = 0; attempts < 2; attempts++) {
            try {
                gifDecoder = new GifDecoder(new InputStreamProvider() {
                    @Override
                    public InputStream openStream() {
                        // Each call reopens the disk entry, so the decoder can read the data again
                        // from the start.
                        return openFromDiskCache(key);
                    }
                });
                if (gifDecoder.isValid()) {
                    return gifDecoder;
                } else {
                    return null;
                }
            } catch (OutOfMemoryError error) {
                AppLogger.logInfo(TAG, "Ran out of memory while decoding GIF.");
                trimMemory();
            }
        }
        return gifDecoder;
    }

    public Bitmap loadBitmap(String key) {
        // Finds only a bitmap stored with sample size 1 and a 0x0 target; it never reads the disk.
        return getCachedBitmap(key, 1, 0, 0);
    }

    private static class ByteArrayLruCache extends LruCache<String, byte[]> {
        public ByteArrayLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, byte[] value) {
            // Counted in bytes, so maxSize is a byte budget.
            return value.length;
        }
    }

    private static class BitmapLruCache extends LruCache<String, Bitmap> {
        private ImageCache owner;

        public BitmapLruCache(int maxSize, ImageCache owner) {
            super(maxSize);
            this.owner = owner;
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Only evictions (trimToSize, evictAll, or overflow on put) reach the soft map.
            // Explicit remove or replace does not, so trimCache's removals are dropped outright.
            if (evicted) {
                owner.putSoftReference(key, oldValue);
            }
        }
    }

    private static <T> void trimCache(LruCache<String, T> cache, int maxSize) {
        synchronized (cache) {
            // LruCache.snapshot is ordered from least to most recently used, so the oldest entries
            // go first until size is at or below maxSize.
            Map<String, T> cacheCopy = cache.snapshot();
            Iterator<String> keyIterator = cacheCopy.keySet().iterator();
            while (cache.size() > maxSize && keyIterator.hasNext()) {
                cache.remove(keyIterator.next());
            }
        }
    }

    public Point getImageBounds(String key) {
        InputStream inputStream = openFromDiskCache(key);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        FileCache.closeQuietly(inputStream);
        // Only the header is decoded because inJustDecodeBounds is set, so no pixel memory is
        // used.
        return new Point(bitmapOptions.outWidth, bitmapOptions.outHeight);
    }

    private static String createKey(String key, int sampleSize, int width, int height) {
        // Example: ("a.jpg", 2, 800, 600) gives "a.jpg_sampleSize(2)_targetSize(800x600)".
        return String.format("%s_sampleSize(%d)_targetSize(%dx%d)", key, sampleSize, width,
                height);
    }

    public int calculateInSampleSize(String key, int width, int height) {
        final Point bounds = getImageBounds(key);
        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        int inSampleSize = 1;
        // Example: a 4000x3000 image with an 800x600 target gives 2 (bounds 2000x1500), then 4
        // (bounds 1000x750), then stops because 800 is not below 500. It returns 4, and the decode
        // is 1000x750, still at least the target.
        while (width < bounds.x / 2 && height < bounds.y / 2) {
            inSampleSize *= 2;
            bounds.x /= 2;
            bounds.y /= 2;
        }
        return inSampleSize;
    }

    public void clearCache() {
        // evictAll reports each entry as evicted, so the bitmaps move into softCache and can still
        // be found. The disk cache is untouched.
        memoryCache.evictAll();
        byteCache.evictAll();
    }

    public boolean existsInDiskCache(String key) {
        InputStream inputStream = openFromDiskCache(key);
        // This is also false while the disk cache has not opened yet.
        boolean exists = inputStream != null;
        FileCache.closeQuietly(inputStream);
        return exists;
    }

    /**
     * Base class for bitmap transformations such as resizing and rotating.
     *
     */
    public abstract static class Transformation2 {

        /**
         * Transform a bitmap into another bitmap.
         */
        public abstract Bitmap transform(Bitmap bitmap, int rotation);

    }

    /**
     * Scales the supplied bitmap by a fixed factor and rotates it by the given rotation.
     *
     */
    public static class ScaleTransformation extends Transformation2 {
        private float scale;

        public ScaleTransformation(float scale) {
            this.scale = scale;
        }

        @Override
        public Bitmap transform(Bitmap bitmap, int rotation) {
            // Returns the same instance, which applyTransformation treats as no change, so nothing
            // is recycled.
            if (rotation == 0 && Math.abs(1.0f - scale) < 0.001f) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // The bitmap is scaled first and then rotated by the EXIF angle. createBitmap fits the
            // output to the rotated bounds.
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
        }
    }

    /**
     * The scale is 1, but a nonzero rotation still makes a new rotated bitmap.
     */
    public static final Transformation2 IDENTITY_TRANSFORMATION = new ScaleTransformation(1.0f);

    /**
     * Obtains a requested image from disk cache and caches it as a bitmap.
     * <p>
     * IMPORTANT: This method MUST be called on a background thread.
     *
     * @param key The key for the image in the disk cache.
     * @return The image as a bitmap.
     */
    public Bitmap decodeBitmap(String key, int sampleSize, Transformation2 transformation, int width, int height) {
        AccountManager.assertNotOnMainThread();
        // The memory key uses width and height exactly as passed in.
        Bitmap bitmap = getCachedBitmap(key, sampleSize, width, height);

        if (bitmap != null) {
            return bitmap;
        }

        InputStream inputStream = openFromDiskCache(key);
        if (inputStream == null) {
            return null;
        }

        int rotation = getExifRotation(key);
        // The pixels come off the disk unrotated, so for a quarter turn the target is swapped:
        // 800x600 at 90 degrees becomes 600x800.
        if (rotation == 90 || rotation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        boolean hasSize = width > 0 && height > 0;
        // With no target size, the caller's sampleSize is used as given; BitmapFactory treats
        // values below 1 as 1.
        bitmapOptions.inSampleSize = hasSize
                ? calculateInSampleSize(key, width, height) : sampleSize;

        bitmap = decodeStream(inputStream, bitmapOptions);
        FileCache.closeQuietly(inputStream);
        if (bitmap == null) {
            return null;
        }

        if (hasSize) {
            float scale = computeScale(bitmap, width, height);
            // A target size replaces any transformation the caller passed in.
            transformation = new ScaleTransformation(scale);
        }

        bitmap = applyTransformation(bitmap, transformation, rotation);
        // Stored under the sample size passed in and the width and height after any swap.
        putInMemory(key, sampleSize, width, height, bitmap);
        return bitmap;
    }

    /**
     * Picks the larger of the two fit factors so the result covers the target. Example: 1000x500
     * (ratio 2.0) with an 800x600 target (ratio 1.33) uses the height factor 1.2, giving 1200x600.
     */
    private static float computeScale(Bitmap bitmap, int width, int height) {
        float bitmapAspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float targetAspectRatio = width / (float) height;
        if (bitmapAspectRatio < targetAspectRatio) {
            return width / (float) bitmap.getWidth();
        } else {
            return height / (float) bitmap.getHeight();
        }
    }

    public Bitmap getCachedBitmap(String key, int sampleSize, int width, int height) {
        return getFromMemory(createKey(key, sampleSize, width, height));
    }

    public void writeToDiskCache(String key, InputStream inputStream) {
        AccountManager.assertNotOnMainThread();
        if (diskCache == null) {
            return;
        }
        try {
            // edit returns null while the entry is already being edited; then nothing is written.
            // The input stream is never closed here.
            DiskLruCache.Editor editor = diskCache.edit(hashKeyForDisk(key));
            if (editor != null) {
                try {
                    OutputStream outputStream = new FileOutputStream(editor.getFile(0));
                    try {
                        ByteStreams.copy(inputStream, outputStream);
                    } finally {
                        outputStream.close();
                    }
                    editor.commit();
                } finally {
                    // If the copy throws before commit, the partial file is discarded.
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException ex) {
            AppLogger.logError(TAG, "Failed to cache resource to disk.", ex);
        }
    }

    private Bitmap decodeStream(InputStream inputStream, BitmapFactory.Options bitmapOptions) {
        try {
            // An OutOfMemoryError during decoding turns into a null result, which decodeBitmap
            // returns.
            return BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        } catch (OutOfMemoryError error) {
            AppLogger.logInfo(TAG, "Ran out of memory decoding bitmap.");
            return null;
        }
    }

    private Bitmap applyTransformation(Bitmap bitmap, Transformation2 transformation, int rotation) {
        if (transformation == null) {
            return bitmap;
        }
        Bitmap newBitmap = transformation.transform(bitmap, rotation);
        if (newBitmap != null && newBitmap != bitmap) {
            // The source bitmap is recycled once a new one exists, so callers must not touch the
            // input afterwards. If the transform returns null, the source is kept and null is
            // returned.
            bitmap.recycle();
        }
        return newBitmap;
    }

    private void putInMemory(String key, int sampleSize, int width, int height, Bitmap bitmap) {
        memoryCache.put(createKey(key, sampleSize, width, height), bitmap);
    }

    private void putSoftReference(String key, Bitmap bitmap) {
        // Called from BitmapLruCache.entryRemoved for evicted entries.
        softCache.put(key, new SoftReference<>(bitmap));
    }

    public static class Builder {
        private File cacheDir;
        private long maxDiskSize;
        private long bitmapCacheSize;
        private long byteCacheSize;

        public Builder(File cacheDir) {
            this.cacheDir = cacheDir;
            maxDiskSize = 128L * 1024 * 1024;

            long maxMemory = Runtime.getRuntime().maxMemory();
            // Each memory cache gets an eighth of the heap limit, in bytes. build casts this to
            // int.
            bitmapCacheSize = maxMemory / 8;
            byteCacheSize = bitmapCacheSize;
        }

        public ImageCache build() {
            final ImageCache cache = new ImageCache();
            cache.memoryCache = new BitmapLruCache((int) bitmapCacheSize, cache);
            cache.byteCache = new ByteArrayLruCache((int) byteCacheSize);
            cache.diskCache = null;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The arguments are app version 0, one file per entry, and the byte limit.
                        // Opening runs on its own thread, so build returns before the disk cache
                        // is ready.
                        cache.diskCache = DiskLruCache.open(cacheDir, 0, 1, maxDiskSize);
                        AppLogger.logInfo(TAG, "Disk cache size: %d bytes", cache.diskCache.size());
                    } catch (IOException ex) {
                        AppLogger.logError(TAG, "Failed to initialize disk cache.", ex);
                    }
                }
            };
            new Thread(task).start();
            return cache;
        }
    }
}
