package app.device;

import java.io.File;

/**
 * Downloads one cloud file into targetFile on the calling thread and reports through the
 * callback. key, groupName and fileKey are only handed back to the callback.
 */
public interface Downloader {
    void start(String key, String accessToken, String fileId, String groupName, String fileKey, File targetFile, DownloadCallback callback);

    /** Time in ms of the last attempt start or progress report. */
    long getLastActivityTime();
}
