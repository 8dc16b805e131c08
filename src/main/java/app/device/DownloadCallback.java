/*
 * Downloader implementations may call either the three abstract methods or the default aliases.
 * Each alias forwards its arguments unchanged, so an implementer only writes onProgress,
 * onDownloadComplete and onDownloadError.
 */
package app.device;

import java.io.File;

/**
 * Progress and result of one Downloader run; the first five arguments are those given to start.
 */
public interface DownloadCallback {
    void onProgress(String key, String groupName, String fileKey, String fileId, File file, long size);

    void onDownloadComplete(String key, String groupName, String fileKey, String fileId, File file);

    /**
     * e and type describe the failure to the implementer; file is the same target given to start.
     */
    void onDownloadError(String key, String groupName, String fileKey, String fileId, File file,
                         boolean isNeedRetry, Exception e, ErrorCode2 type);

    /**
     * Same event as onProgress, under another name.
     */
    default void onDownloadProgress(String key, String groupName, String fileKey, String fileId, File file, long size) {
        onProgress(key, groupName, fileKey, fileId, file, size);
    }

    default void onSuccess(String key, String groupName, String fileKey, String fileId, File file) {
        onDownloadComplete(key, groupName, fileKey, fileId, file);
    }

    /**
     * Both names reach the one onDownloadError handler.
     */
    default void onError(String key, String groupName, String fileKey, String fileId, File file,
                         boolean isNeedRetry, Exception e, ErrorCode2 type) {
        onDownloadError(key, groupName, fileKey, fileId, file, isNeedRetry, e, type);
    }
}
