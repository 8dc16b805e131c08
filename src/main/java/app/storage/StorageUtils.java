package app.storage;

import java.io.File;

/**
 * Where the receiver keeps the files it downloads for display: the service sets the cache directory once,
 * the image screen asks for the cache file of each URL there.
 */
public class StorageUtils {
    private static String cacheDir;

    public static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /** The file in the cache directory for this URL (its last path segment, query dropped); null without a directory. */
    public static String getCacheFile(String url) {
        if (cacheDir == null || url == null) {
            return null;
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            name = Integer.toHexString(url.hashCode());
        }
        return cacheDir + File.separator + name;
    }
}
