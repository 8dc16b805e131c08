/*
 * Holds one cloud file or folder: the metadata that the DAO stores, plus download state kept only
 * in memory. Fields marked @Expose are the ones Gson includes when it is set to honour that
 * annotation. setDownloadBytes and setDownloadState update progress and push it to an attached
 * DownloadListener, while checkAndInit sets the starting state from whether the cached file
 * exists. Equality and hash code rest on key alone, so key must be set before an item is compared
 * or put into a hash-based collection.
 */
package app.cloud2;

import com.google.gson.annotations.Expose;

import app.device.CloudItemManager;
import app.download.client.DownloadListener;
import app.util.DownloadState;
import app.util.FileUtils;
import app.util.TaskState;

import java.io.File;
import java.util.concurrent.ThreadLocalRandom;

public class CloudItemInfo {
    /**
     * Row id, left out of Gson. It is 0 until set, and the DAO's insert stores a 0 as NULL.
     */
    private int id;
    @Expose private String name;
    @Expose private String key;
    @Expose private String mimeType;
    @Expose private String provider;
    @Expose private String identifier;
    @Expose private String parentIdentifier;
    @Expose private long fileSize;
    @Expose private long modifiedDate;
    @Expose private long createdDate;
    @Expose private String thumbnailURL;
    @Expose private boolean isFolder;
    @Expose private int width;
    @Expose private int height;
    @Expose private int rotation;
    @Expose private long duration;

    /**
     * Value that getItemsByGroup filters on.
     */
    @Expose private String group;

    /**
     * Absolute path of the cached copy, set on every checkAndInit call. It is not one of the
     * stored columns.
     */
    private String localFileAbsolutePath;
    @Expose private String localFilePath;
    @Expose private String localThumbnailPath;
    /**
     * Whether the cached file was found on disk, as decided by checkAndInit.
     */
    private DownloadState fileState;
    /**
     * Task state used by getProgress and by the listener callbacks. It is null until checkAndInit
     * or setDownloadState sets it.
     */
    private TaskState downloadState;
    /**
     * Bytes received so far. Together with fileSize it drives the progress fraction and
     * getRemainingBytes.
     */
    private long downloadBytes;

    /**
     * Last progress value pushed to the listener, from 0 to 1. setListener reports it straight
     * away.
     */
    float progress = 0;
    /**
     * Receiver of progress and finish callbacks, keyed by getKey(). When it is null, the setters
     * only store their values.
     */
    DownloadListener listener = null;


    public CloudItemInfo() {
    }

    /**
     * Sets every stored field except id, which stays 0. Download state stays unset until
     * checkAndInit runs.
     */
    public CloudItemInfo(String name, String key, String mimeType, String provider, String identifier, String parentIdentifier, long fileSize, long modifiedDate, long createdDate, String thumbnailURL, boolean isFolder, int width, int height, int rotation, long duration, String group, String localFilePath, String localThumbnailPath) {
        this.name = name;
        this.key = key;
        this.mimeType = mimeType;
        this.provider = provider;
        this.identifier = identifier;
        this.parentIdentifier = parentIdentifier;
        this.fileSize = fileSize;
        this.modifiedDate = modifiedDate;
        this.createdDate = createdDate;
        this.thumbnailURL = thumbnailURL;
        this.isFolder = isFolder;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.duration = duration;

        this.group = group;
        this.localFilePath = localFilePath;
        this.localThumbnailPath = localThumbnailPath;
    }

    /**
     * Sets only name, identifier and the folder flag. key stays null, so setKey must come before
     * equals or hashCode.
     */
    public CloudItemInfo(String name, String identifier, boolean isFolder) {
        this.name = name;
        this.identifier = identifier;
        this.isFolder = isFolder;
    }


    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;

        // Progress is recomputed and sent only while a listener is attached. For example, 500 of
        // 1000 bytes gives 0.5 × 0.95 = 0.475. A fileSize of 0 counts as a ratio of 1, which gives
        // 0.95.
        if (listener != null) {
            // byte progress is scaled to 95%; a successful finish sets it to 1
            progress = (float) (((fileSize > 0) ? (float) downloadBytes / (float) fileSize : 1.0f) * 0.95);
            listener.onProgress(getKey(), progress);
        }
    }

    public void setDownloadState(TaskState downloadState) {
        this.downloadState = downloadState;

        // Only Pending, FinishWithError and FinishWithSuccess notify the listener. Any other state
        // is stored without a callback.
        if (listener != null) {
            // Pending starts a download from zero, so the listener sees 0.
            if (downloadState == TaskState.Pending) {
                ThreadLocalRandom.current().nextInt(1, 100);
                progress = 0;
                listener.onProgress(getKey(), progress);
            } else if (downloadState == TaskState.FinishWithError) {
                progress = 0;
                listener.onFinished(getKey(), false);
            } else if (downloadState == TaskState.FinishWithSuccess) {
                progress = 1;
                listener.onFinished(getKey(), true);
            }
        }
    }

    /**
     * The current progress is pushed at once, so a newly attached listener starts from the right
     * value. Passing null detaches the listener without any callback.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onProgress(getKey(), progress);
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLocalFileAbsolutePath(String localFileAbsolutePath) {
        this.localFileAbsolutePath = localFileAbsolutePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    /**
     * Builds the cache file from localCacheDir and getFileName(), then records its absolute path
     * in every case. The item counts as downloaded only when localFilePath is non-empty and that
     * file exists; it then gets Exist, FinishWithSuccess and progress 1. Otherwise it gets
     * NotExist and None, and progress and downloadBytes are left as they were. Each branch writes
     * a log line through CloudItemManager.
     */
    public void checkAndInit(File localCacheDir) {
        final File fileLocal = new File(localCacheDir, this.getFileName());
        setLocalFileAbsolutePath(fileLocal.getAbsolutePath());
        if (localFilePath != null && !localFilePath.isEmpty()) {
            if (fileLocal.exists()) {
                fileState = DownloadState.Exist;
                downloadState = TaskState.FinishWithSuccess;
                progress = 1;

                CloudItemManager.getInstance().addTempLog("Log_A1_4149: checkAndInit - 2; key = " + getKey());
            } else {
                fileState = DownloadState.NotExist;
                downloadState = TaskState.None;

                CloudItemManager.getInstance().addTempLog("Log_A1_4149: checkAndInit - 3; key = " + getKey());
            }
        } else {
            fileState = DownloadState.NotExist;
            downloadState = TaskState.None;

            CloudItemManager.getInstance().addTempLog("Log_A1_4149: checkAndInit - 1; key = " + getKey());
        }   // end of if-else
    }   // end of checkAndInit


    public long getCreatedDate() {
        return createdDate;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    /**
     * Recomputed from downloadBytes and fileSize each time instead of read from the progress
     * field. FinishWithSuccess forces 1. For example, 200 of 800 bytes gives 0.25 × 0.95 = 0.2375,
     * and a fileSize of 0 gives 0.95 even before any bytes arrive.
     */
    public float getProgress() {
        if (downloadState == TaskState.FinishWithSuccess) {
            return 1;
        }
        return (float) (((fileSize > 0) ? (float) downloadBytes / (float) fileSize : 1.0f) * 0.95);
    }

    public TaskState getDownloadState() {
        return downloadState;
    }

    /**
     * Only key is compared, so two objects with the same key are equal even when their ids, groups
     * or download states differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CloudItemInfo otherObj = (CloudItemInfo) o;
        return key.equals(otherObj.key);
    }

    public long getDuration() {
        return duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public DownloadState getFileState() {
        return fileState;
    }

    /**
     * Uses key, like equals, so equal objects always land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }


    public String getGroup() {
        return group;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public String getKey() {
        return key;
    }

    /**
     * Never negative. For example, a fileSize of 100 with 120 bytes counted gives 0, not -20.
     */
    public long getRemainingBytes() {
        return fileSize > downloadBytes ? fileSize - downloadBytes : 0;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    /**
     * Lists the in-memory download state next to the stored fields. progress and listener are not
     * included.
     */
    @Override
    public String toString() {
        return "CloudItemInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", key='" + key + '\'' +
                ", provider=" + provider +
                ", mimeType=" + mimeType +
                ", identifier=" + identifier +
                ", parentIdentifier=" + parentIdentifier +
                ", fileSize=" + fileSize +
                ", modifiedDate=" + modifiedDate +
                ", createdDate=" + createdDate +
                ", thumbnailURL=" + thumbnailURL +
                ", rotation=" + rotation +
                ", isFolder=" + isFolder +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                ", localThumbnailPath=" + localThumbnailPath +
                ", localFilePath=" + localFilePath +
                ", mFileState=" + fileState +
                ", mLocalFileAbsolutePath=" + localFileAbsolutePath +
                ", mDownloadState=" + downloadState +
                ", mDownloadBytes=" + downloadBytes +
                '}';
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public String getProvider() {
        return provider;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * The cache file name joins identifier and the extension that FileUtils takes from name. Two
     * items with the same identifier and extension therefore map to the same cache file.
     */
    public String getFileName() {
        return this.getIdentifier() + "." + FileUtils.getExtension(this.getName());
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public int getWidth() {
        return width;
    }
}
