/*
 * Wraps one CloudItemInfo and passes its metadata through getters, while the local file is the
 * only field that can change after construction. Download status comes from two places:
 * getFileState checks the file on disk, and getDownloadState and getProgress read the task state
 * kept on the item. getLocalFile and getFile return the same value, as do getFileSize and getSize.
 */
package app.device;

import app.cloud2.CloudItemInfo;
import app.download.client.DownloadListener;
import app.util.DownloadState;
import app.util.TaskState;

import java.io.File;

/**
 * One cloud item of the current volume together with its downloaded file (null while there is
 * none), as the signage grid and the player show it.
 */
public class CloudFolder {
    /**
     * Every getter except the local-file ones calls into this item, so a null item makes them
     * throw.
     */
    private final CloudItemInfo itemInfo;
    private File localFile;

    public CloudFolder(CloudItemInfo itemInfo, File localFile) {
        this.itemInfo = itemInfo;
        this.localFile = localFile;
    }

    public CloudItemInfo getItemInfo() {
        return itemInfo;
    }

    public File getLocalFile() {
        return localFile;
    }

    /**
     * Only the reference changes here; isDownloaded checks the disk again on each call.
     */
    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public File getFile() {
        return localFile;
    }

    public String getKey() {
        return itemInfo.getKey();
    }

    public String getName() {
        return itemInfo.getName();
    }

    public String getFileName() {
        return itemInfo.getFileName();
    }

    public String getMimeType() {
        return itemInfo.getMimeType();
    }

    public long getFileSize() {
        return itemInfo.getFileSize();
    }

    public long getSize() {
        return itemInfo.getFileSize();
    }

    public int getWidth() {
        return itemInfo.getWidth();
    }

    public int getHeight() {
        return itemInfo.getHeight();
    }

    public long getDuration() {
        return itemInfo.getDuration();
    }

    public String getThumbnailUrl() {
        return itemInfo.getThumbnailURL();
    }

    public boolean isVideo() {
        // The check ignores case, so "Video/MP4" counts as video, and a null MIME type gives
        // false.
        return itemInfo.getMimeType() != null && itemInfo.getMimeType().toLowerCase().startsWith("video/");
    }

    /** True once the item's file is on the volume. */
    public boolean isDownloaded() {
        // The file's existence is read on every call, so a file deleted after setLocalFile reports
        // false again.
        return localFile != null && localFile.exists();
    }

    public DownloadState getFileState() {
        return isDownloaded() ? DownloadState.Exist : DownloadState.NotExist;
    }

    public TaskState getDownloadState() {
        return itemInfo.getDownloadState();
    }

    public float getProgress() {
        return itemInfo.getProgress();
    }

    public void setListener(DownloadListener listener) {
        // The listener is set on the wrapped item, not on this object.
        itemInfo.setListener(listener);
    }
}
