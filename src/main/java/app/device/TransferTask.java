/*
 * Wraps one cloud file download: a task id, the item's CloudItemInfo, a local target path and a
 * provider-specific Downloader picked once at construction. Download state and byte counts live on
 * the info object, so getState, setState and setDownloadBytes read and write through to it.
 * Callers manage the public retry, running, savedElapsed and future fields.
 */
package app.device;

import app.cloud.OneDriveDownloader;
import app.cloud2.CloudItemInfo;
import app.util.TaskState;

import cloud.garritia.GoogleDriveDownloader;

import java.io.File;
import java.util.concurrent.Future;

public class TransferTask {
    private String taskId;
    private String localPath;
    private Downloader driver;
    private CloudItemInfo info;

    public long lastRetryTime = 0;
    public int retryCount = 0;

    public boolean running = false;
    public long savedElapsed = 0;

    public Future<?> future;

    public TransferTask(String taskId, CloudItemInfo info, String localPath) {
        this.taskId = taskId;
        this.info = info;
        this.localPath = localPath;

        // info and its provider must be non-null here, since createDriver calls equalsIgnoreCase
        // on the provider.
        this.driver = createDriver();
    }

    /**
     * Marks the item Canceled with zero bytes before cancelling the future, if one was set;
     * cancel(true) lets a running thread be interrupted.
     */
    public void cancel() {
        info.setDownloadBytes(0);
        info.setDownloadState(TaskState.Canceled);

        resetState();

        if (this.future != null) {
            this.future.cancel(true);
        }
    }

    public Downloader createDriver() {
        // Provider names are matched case-insensitively. Any other provider leaves the driver
        // null, and start then returns false.
        if (info.getProvider().equalsIgnoreCase("GoogleDrive")) {
            return new GoogleDriveDownloader();
        } else if (info.getProvider().equalsIgnoreCase("OneDrive")) {
            return new OneDriveDownloader();
        } else {
            return null;
        }
    }

    /**
     * True only means the driver's start was called with the item's identifier, group, key and
     * local file; it says nothing about how the download turns out.
     */
    public boolean start(String accessToken, DownloadCallback callback) {
        if (this.driver != null && this.info != null) {
            this.driver.start(this.taskId, accessToken, this.info.getIdentifier(), this.info.getGroup(), this.info.getKey(), new File(this.localPath), callback);
            return true;
        }
        return false;
    }

    public CloudItemInfo getInfo() {
        return this.info;
    }

    public TaskState getState() {
        return this.info.getDownloadState();
    }

    public long getSize() {
        return this.info.getFileSize();
    }

    public String getGroup() {
        return this.info.getGroup();
    }

    public String getKey() {
        return this.info.getKey();
    }

    /**
     * While the task is Running, the driver supplies the time; otherwise savedElapsed is returned,
     * which resetState sets to 0.
     */
    public long getLastActivityTime() {
        if (this.info != null && this.info.getDownloadState() == TaskState.Running) {
            return driver.getLastActivityTime();
        }

        return this.savedElapsed;
    }

    public long getRemainingBytes() {
        if (this.info != null) {
            return this.info.getRemainingBytes();
        }

        return 0L;
    }

    public String getMimeType() {
        return this.info.getMimeType();
    }

    public String getName() {
        return this.info.getName();
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public String getTaskId() {
        return this.taskId;
    }

    /**
     * A Running task with no bytes recorded yet is not active.
     */
    public boolean isActive() {
        return this.info != null && this.info.getDownloadState() == TaskState.Running && this.info.getDownloadBytes() > 0;
    }

    /**
     * Null arguments give false; the drive id is compared with the item key and the path with
     * localPath, both ignoring case.
     */
    public boolean matches(String driveId, String filePath) {
        return driveId != null && filePath != null && driveId.equalsIgnoreCase(getKey()) && filePath.equalsIgnoreCase(this.localPath);
    }

    public void resetState() {
        this.running = false;
        this.savedElapsed = 0;
    }

    public void setDownloadBytes(long byteCount) {
        this.info.setDownloadBytes(byteCount);
    }

    public void setState(TaskState value) {
        this.info.setDownloadState(value);
    }
}
