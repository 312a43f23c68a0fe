/*
 * Describes a piece of content in one of two forms: a stream with its MD5 hash and MIME type, or
 * only a url. Every constructor is private, so instances come only from the buildContent factories
 * and buildContentWithUrl. The byte-array factory wraps the bytes in a stream and computes the
 * hash itself through calculateMD5Hash. The stream factories take a hash the caller supplies.
 */
package com.prividor.android.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import app.core.AppLogger;

public class Content {
    private static final String TAG = "Content";

    private final InputStream _contentStream;
    private final byte[]      _md5Hash;
    private final String      _mimeType;
    private final String      _contentUrl;
    /**
     * Not final and set only by the four-argument constructor; every other constructor leaves it
     * false.
     */
    private       boolean     _process;

    private Content(final InputStream stream, final byte[] md5Hash, final String mimeType) {
        _contentStream = stream;
        _md5Hash = md5Hash;
        _mimeType = mimeType;
        _contentUrl = null;
    }

    private Content(final InputStream stream, final byte[] md5Hash, final String mimeType, final boolean process) {
        _contentStream = stream;
        _md5Hash = md5Hash;
        _mimeType = mimeType;
        _contentUrl = null;
        _process = process;
    }

    /**
     * A url-only instance has a null stream, hash and MIME type.
     */
    private Content(final String contentUrl) {
        _contentStream = null;
        _md5Hash = null;
        _mimeType = null;
        _contentUrl = contentUrl;
    }

    public static Content buildContent(final byte[] fileContent, String mimeType) {
        // The hash comes from the same bytes the stream reads, so the two agree at creation.
        // ByteArrayInputStream does not copy the array, so changing the array afterwards alters
        // the stream but not the stored hash.
        return Content.buildContent(new ByteArrayInputStream(fileContent), calculateMD5Hash(fileContent), mimeType);
    }

    public static Content buildContent(final InputStream stream, final byte[] md5Hash, final String mimeType) {
        return new Content(stream, md5Hash, mimeType);
    }

    public static Content buildContent(final InputStream stream, final byte[] md5Hash, final String mimeType, final boolean process) {
        return new Content(stream, md5Hash, mimeType, process);
    }

    /**
     * Builds content that refers to a url instead of a stream.
     *
     * @param contentUrl the url of the content
     */
    public static Content buildContentWithUrl(String contentUrl) {
        return new Content(contentUrl);
    }

    /**
     * Returns the 16-byte MD5 digest of the whole array; an empty array still yields a 16-byte
     * digest. Returns null when the array is null, or when MD5 is unavailable, which is also
     * logged.
     */
    public static byte[] calculateMD5Hash(final byte[] fileContent) {
        if (fileContent == null) {
            return null;
        }

        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(fileContent);
        } catch (NoSuchAlgorithmException e) {
            AppLogger.logError(TAG, "Failed to find MD5 MessageDigest instance.", e);
        }

        return null;
    }

    public InputStream getContentStream() {
        return _contentStream;
    }

    public String getContentUrl() {
        return _contentUrl;
    }

    public byte[] getMd5Hash() {
        return _md5Hash;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public boolean getProcess() {
        return _process;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the hash as its byte values instead of the array's identity.
        return "Content{" +
                "_contentStream=" + _contentStream +
                ", _md5Hash=" + Arrays.toString(_md5Hash) +
                ", _mimeType='" + _mimeType + '\'' +
                ", _contentUrl='" + _contentUrl + '\'' +
                ", _process='" + _process + '\'' +
                '}';
    }
}
