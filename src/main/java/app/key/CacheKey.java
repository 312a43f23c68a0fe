package app.key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Identifies a cached item: equal keys must add the same bytes to a digest.
 */
public interface CacheKey {
    void updateDigest(MessageDigest messageDigest) throws UnsupportedEncodingException;
}
