/*
 * Caches response bodies on disk, one file per key, in a folder named by the tag inside the app's
 * cache directory. interceptAndPut reads a whole stream into memory, writes it to the key's file,
 * trims the folder and returns the bytes. get returns the file while it is young enough and
 * refreshes its timestamp, which trim uses to rank the files. Every public method locks the
 * instance.
 */
package com.prividor.android.api;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Small disk cache of API responses in the app's cache directory, one file per key. The oldest
 * files go first once the limits are passed.
 */
public class FileLruCache {

    public static class Limits {
        /**
         * Defaults are 1 MiB (1,048,576 bytes) and 1024 files.
         */
        long byteCount = 1024 * 1024;
        int fileCount = 1024;
    }

    private final File directory;
    private final Limits limits;

    public FileLruCache(Context context, String tag, Limits limits) {
        this.directory = new File(context.getCacheDir(), tag);
        this.limits = limits;
        directory.mkdirs();
    }

    /** The cached response for the key, or null when there is none younger than maxAgeMillis. */
    public synchronized InputStream get(String key, long maxAgeMillis) throws IOException {
        File file = fileFor(key);
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
            return null;
        }
        // Touching the file makes a read count as recent use for trim, and it restarts the file's
        // age for later get calls.
        file.setLastModified(System.currentTimeMillis());
        // The caller owns and must close this stream.
        return new FileInputStream(file);
    }

    /** Stores the whole response under the key and returns a stream of what was stored. */
    public synchronized InputStream interceptAndPut(String key, InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        input.close();
        File file = fileFor(key);
        try (OutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
        // The new file is the newest, so trim removes it only if it alone passes a limit; its
        // bytes are still returned below.
        trim();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    public synchronized void clearCache() {
        // listFiles gives null when the folder can't be listed, which is treated as empty.
        File[] files = directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Newest first, so the files that are kept form a prefix of the array.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long bytes = 0;
        // The running total also counts files already deleted, so once it passes byteCount every
        // older file goes too: files of 600 KB, 500 KB and 100 KB give totals of 600, 1100 and
        // 1200 KB, and the last two are deleted.
        for (int i = 0; i < files.length; i++) {
            bytes += files[i].length();
            if (i >= limits.fileCount || bytes > limits.byteCount) {
                files[i].delete();
            }
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // The positive BigInteger and the zero-padded %032x keep all 32 hex digits, leading
            // zeros included.
            return new File(directory, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
