/*
 * Callback that receives each new DownloadState as a run changes stage.
 */
package app.device;

public interface DownloadStateListener {
    void onStateChanged(DownloadState newState);
}
