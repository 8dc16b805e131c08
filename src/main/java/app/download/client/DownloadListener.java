/*
 * Callback contract for a file's progress updates and its final success flag.
 */
package app.download.client;

public interface DownloadListener {

    void onProgress(String fileName, float progress);

    void onFinished(String fileName, boolean success);
}
