package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.key.CacheKey;

/**
 * Provides a {@link CacheKey} based on the application's version code.
 *
 * <p>The key is created once per package name and then cached. If the package info cannot be
 * read, a random key is used instead.
 */
public final class PackageVersionSignature {
    private static final ConcurrentHashMap<String, CacheKey> signatureCache =
            new ConcurrentHashMap<>();

    /**
     * Creates (if necessary) and returns a cache key for the given application.
     *
     * @param context The given context.
     */
    public static CacheKey getVersionSignature(Context context) {
        final String packageName = context.getPackageName();
        CacheKey signature = signatureCache.get(packageName);
        if (signature == null) {
            signature = createVersionSignature(context);

            // When two threads race, the key stored first wins and the other thread adopts it, so
            // every caller for one package name gets the same key.
            final CacheKey currentSignature = signatureCache.putIfAbsent(packageName, signature);
            if (currentSignature != null) {
                signature = currentSignature;
            }
        }

        return signature;
    }

    private static CacheKey createVersionSignature(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without package info, a random UUID is used instead. It is cached like any other key, so
        // it stays fixed for this process but differs on every new process.
        final String versionCode = null != packageInfo ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
        return new StringSignature(versionCode);
    }

}
