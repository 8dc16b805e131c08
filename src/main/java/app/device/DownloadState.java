/*
 * Stages of a cloud download run, from idle through folder search to finished.
 */
package app.device;

public enum DownloadState {
    None(),
    Finding1001TVsFolder(),
    ListFilesIn1001TVsFolder(),
    SaveFilesToDB(),
    Downloading(),
    Finished();
}
