/*
 * Wraps a non-null string as a cache key; equality, hash and digest input all come from that
 * string alone.
 */
package app.signature;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import app.key.CacheKey;

/**
 * A {@link CacheKey} implementation that wraps a {@link String}.
 */
public class StringSignature implements CacheKey {
    private final String signature;

    public StringSignature(String signature) {
        if (signature == null) {
            throw new NullPointerException("Signature cannot be null!");
        }
        this.signature = signature;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest)
            throws UnsupportedEncodingException {
        // The digest receives the UTF-8 bytes, so equal strings add identical bytes.
        messageDigest.update(signature.getBytes("UTF-8"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass is never equal to a StringSignature
        // even with the same string.
        if (o == null || StringSignature.class != o.getClass()) {
            return false;
        }

        StringSignature that = (StringSignature) o;

        return signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    @Override
    public String toString() {
        return "StringSignature{" + "signature='" + signature + '\'' + '}';
    }
}
