/*
 * Tracks one wallpaper file's download: its target path under rootDir/subDir, its on-disk status
 * and a progress fraction pushed to an optional listener. startDownload sets a small random
 * progress and hands the item to WallPaperManager, and setPercentProgress maps reported
 * percentages into a narrower band. moveFromDownloads copies the finished temp file into place,
 * re-reads disk state and reports the outcome.
 */
package app.download.client;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ThreadLocalRandom;

import app.util.DownloadState;
import app.util.FileUtils;
import app.util.TaskResult;
import app.util.TaskState;

public class DownloadItem {

    public DownloadState status;

    public String subDir;

    public String fileName;

    public String taskKey;

    public TaskState mode;

    String rootDir;

    boolean resumable;

    public String tag;

    float progress = 0f;

    private File file;

    public String downloadFileName;

    DownloadListener listener = null;

    public DownloadItem(String rootDir, String subDir, String fileName, String taskKey, boolean resumable, String tag) {
        this.rootDir = rootDir;
        this.subDir = subDir;
        this.fileName = fileName;
        this.taskKey = taskKey;
        mode = TaskState.None;
        this.resumable = resumable;
        this.tag = tag;

        refreshFileState();
    }

    /**
     * Rebuilds the target File and derives status and progress from whether it exists: 1 when
     * present, 0 when not. It updates only when no File is held yet or the new path matches the
     * current one ignoring case; a different path leaves file, status and progress untouched.
     */
    private void refreshFileState() {
        if (rootDir == null || rootDir.isEmpty()) {
            this.file = null;
        }
        File newFile = new File(this.rootDir, subDir + "/" + fileName);
        if (this.file == null || this.file.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath()) == true) {
            this.file = newFile;
            if (this.file.exists()) {
                this.status = DownloadState.Exist;
                this.progress = 1f;
            } else {
                this.status = DownloadState.NotExist;
                this.progress = 0f;
            }
        }
    }

    public float getProgress() {
        return progress;
    }

    public File getFile() {
        return this.file;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * Re-checks the disk because status can be stale if the file was deleted after the last
     * refresh.
     */
    public boolean isDownloaded() {
        return (this.status == DownloadState.Exist && this.file != null && this.file.exists());
    }

    public boolean isResumable() {
        return this.resumable;
    }

    /**
     * A dot file (such as the ones an archive carries along) is no album item.
     */
    public boolean isHidden() {
        return fileName != null && fileName.startsWith(".");
    }

    public void refresh() {
        refreshFileState();
    }

    /**
     * Any listener is notified on every call, including the one made from startDownload.
     */
    public void setProgress(float p) {
        this.progress = p;
        if (listener != null) {
            listener.onProgress(fileName, progress);
        }
    }

    /**
     * Only status changes; progress and file keep their values until the next refresh.
     */
    public void reset() {
        this.status = DownloadState.NotExist;
    }

    /**
     * Delegates to WallPaperManager with this item, so a retry reuses the same key and paths.
     */
    public TaskResult getTask() {
        return WallPaperManager.getInstance().retryDownload(this);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Example: 50 percent gives 0.5 * 0.95 + 0.02 = 0.495.
     */
    public void setPercentProgress(float progress) {
        // maps 0..100 percent onto 0.02..0.97
        setProgress((float) (progress / 100f * 0.95 + 0.02));
    }

    /**
     * The move counts as succeeded only if finished is true, context is non-null, the temp file
     * named downloadFileName exists in the app's external Downloads folder and the copy to
     * rootDir/subDir/fileName reports success with the target present. Any exception counts as
     * failure.
     */
    public void moveFromDownloads(Context context, boolean finished) {
        boolean isSucceeded = finished;
        if (isSucceeded) {
            isSucceeded = false;
            if (context != null) {
                try {
                    File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadFileName);
                    if (tempFile.exists() == true) {
                        File file = new File(rootDir, subDir);
                        if (file.exists() == false) {
                            file.mkdirs();
                        }
                        File newFile = new File(file, this.fileName);
                        if (FileUtils.copyFile(tempFile, newFile) && newFile.exists()) {
                            isSucceeded = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Runs even on failure, so status and progress always match the disk before the listener
        // is told.
        refreshFileState();
        if (listener != null) {
            listener.onFinished(this.fileName, isSucceeded);
        }

    }

    public void startDownload() {
        this.status = DownloadState.Downloading;

        // The random value is 1 to 99, so the initial progress is about 0.0002 to 0.0198. For
        // example, 50 gives 0.01, just below the 0.02 floor that setPercentProgress uses.
        int progress = ThreadLocalRandom.current().nextInt(1, 100);
        setProgress((float) (0.02 * (progress / 100.0)));

        WallPaperManager.getInstance().addDownload(this);
    }

    public void cancel() {
        // Stops the work by taskKey only; status and progress are left as they were.
        WallPaperManager.getInstance().stopDownload(this.taskKey);
    }
}
