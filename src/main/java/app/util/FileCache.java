package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core.AccountManager;

/**
 * Temporary files in the app's cache directory, and the MD5 of uploaded content.
 */
public final class FileCache {

    private static FileCache instance;

    private final File directory;

    private FileCache(Context context) {
        this.directory = context.getCacheDir();
    }

    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache(AccountManager.getInstance().getContext());
        }
        return instance;
    }

    /** A new empty file in the cache; the extension may be given with or without its dot. */
    public File createTempFile(String extension) throws IOException {
        String suffix = null;
        if (extension != null && !extension.isEmpty()) {
            suffix = extension.startsWith(".") ? extension : "." + extension;
        }
        return File.createTempFile("cache", suffix, directory);
    }

    public File createCacheFileOrNull(String extension) {
        try {
            return createTempFile(extension);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the stream to its end, closes it, and returns the MD5 digest of its bytes. */
    public byte[] computeMd5(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        IoUtils.closeQuietly(closeable);
    }
}
