/*
 * Queues HTTP downloads into the app's external files directory and runs at most three at once on
 * a pool of three threads. addDownloadTask appends a task to pendingTasks, and startNextTask moves
 * it to downloadingTasks and submits it. doDownload streams the body to a temporary file and
 * reports through the task's callbacks, whose processResult frees the slot, resubmits failures and
 * starts the next pending task. Both lists are copy-on-write, so cancelDownloadTaskByKey and
 * retryDownload can scan them while workers change them. A running transfer is told to stop by its
 * canceled flag and by interrupting its Future.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Activity;
import android.content.Context;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import app.util.FileUtils;
import app.util.TaskResult;
import app.util.TaskState;
import app.util.ToastUtil;

public class MultipleFileDownloader {
    private final Logger logger = Logger.getLogger("MultipleFileDownloader");
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile MultipleFileDownloader sInstance;
    /**
     * Three threads match the cap in startNextTask; resubmissions from processResult and
     * restartTask go straight here and keep the slot their task already holds.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * FIFO queue of tasks waiting for a slot; startNextTask always takes index 0.
     */
    private final List<DownloadTask> pendingTasks = new CopyOnWriteArrayList<>();
    /**
     * Tasks holding one of the three slots, including ones waiting in the executor for a
     * resubmitted attempt.
     */
    private final List<DownloadTask> downloadingTasks = new CopyOnWriteArrayList<>();


    /**
     * Inner, non-static class so its callbacks can reach the outer processResult; the worker
     * thread calls them while UI-side methods read the same public fields.
     */
    public class DownloadTask {
        public Context context;
        public String url;
        public String title;
        public String dirType;
        public String fileName;
        public int taskIndex;
        public FileUtils.DownloadListener2 listener;
        /**
         * Set from System.nanoTime in onPrepared and reused as the temp file prefix; retryDownload
         * treats a value above 0 as proof that an attempt has begun.
         */
        public long downloadId;
        /**
         * Set when added, at the start of each attempt in doDownload and by retryDownload;
         * retryDownload's 3000 ms throttle is measured from it.
         */
        public long lastStartTime;
        /**
         * Replaced on every submit; cancelTask interrupts whichever attempt it holds.
         */
        public Future<?> future;
        public String logInfo = "";
        public int tryCount = 0;
        public boolean canceled = false;
        public boolean hasReceivedData = false;
        public long lastBytes = 0;
        public long lastProgressTime = 0;
        public String groupName = "None";

        /**
         * Package-private; processResult reads it to choose between resubmitting and releasing the
         * slot.
         */
        TaskState state = TaskState.None;

        /**
         * Grows on every callback, including each progress report, and restartTask carries it into
         * the replacement task.
         */
        public void appendLog(String s) {
            logInfo += getTimestamp() + ": " + s + "\r\n";
        }

        /**
         * A new SimpleDateFormat per call, because that class is not thread-safe and callbacks run
         * on pool threads.
         */
        String getTimestamp() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date());
        }

        /**
         * The listener hears nothing on cancel; only processResult runs, freeing the slot and
         * starting the next pending task.
         */
        public void onCanceled(String tempName) {
            appendLog("onCanceled" + "; tempName = " + tempName);

            state = TaskState.Canceled;

            processResult(this);
        }

        /**
         * tempName is the file left in the task's directory; the listener runs before
         * processResult, so it sees the result before the next pending task is started.
         */
        public void onComplete(String tempName) {
            appendLog("onComplete" + ", tempName = " + tempName);
            state = TaskState.FinishWithSuccess;
            if (listener != null) {
                listener.onComplete(url, taskIndex, tempName);
            }

            processResult(this);
        }

        /**
         * The listener is told about every failed attempt, including the ones processResult will
         * resubmit; doDownload always passes -1 as reason.
         */
        public void onFailed(String tempName, int reason) {
            appendLog("onFailed" + "; reason = " + reason + "; tempName = " + tempName);
            state = TaskState.FinishWithError;
            if (listener != null) {
                listener.onFailed(url, taskIndex);
            }

            processResult(this);
        }

        /**
         * Called first in each attempt, so the listener gets one onPrepared per attempt with a new
         * downloadId each time.
         */
        public void onPrepared(long downloadId) {
            this.downloadId = downloadId;
            this.state = TaskState.Pending;
            appendLog("onPrepared" + "; mdownloadId = " + this.downloadId + "; tryCount = " + tryCount + "; uri = " + url);
            if (listener != null) {
                listener.onPrepared(url, taskIndex, downloadId);
            }
        }

        /**
         * doDownload calls this at most once per 500 ms, so state becomes Running only after the
         * first chunk arrives.
         */
        public void onProgress(float progress, long downloadedBytes, long totalBytes) {
            appendLog("onProgress" + "; [" + downloadedBytes + "/" + totalBytes + "]");
            state = TaskState.Running;

            if (downloadedBytes > 0) {
                hasReceivedData = true;
            }
            // Once any bytes have arrived, each report whose count differs from lastBytes stamps
            // lastProgressTime, which retryDownload compares with the clock to judge a stall.
            if (hasReceivedData) {
                if (downloadedBytes != lastBytes) {
                    lastProgressTime = System.currentTimeMillis();
                }
            }
            if (listener != null) {
                listener.onProgress(url, taskIndex, progress, downloadedBytes, totalBytes);
            }
        }

        /**
         * Clears the cancel flag and stall tracking before a resubmission; logInfo, tryCount and
         * downloadId survive.
         */
        public void reset() {
            appendLog("reset");
            canceled = false;
            hasReceivedData = false;
            lastBytes = 0;
            lastProgressTime = 0;
        }
    }

    /**
     * A fresh object lets the interrupted old worker finish reporting into the old task while the
     * new attempt gets its own flag and Future; tryCount and the log carry over, while state,
     * downloadId and progress fields start at defaults.
     */
    private void restartTask(DownloadTask oldTask) {
        DownloadTask task = new DownloadTask();
        task.context = oldTask.context;
        task.url = oldTask.url;
        task.title = oldTask.title;
        task.dirType = oldTask.dirType;
        task.fileName = oldTask.fileName;
        task.groupName = oldTask.groupName;
        task.taskIndex = oldTask.taskIndex;
        task.listener = oldTask.listener;
        task.lastStartTime = oldTask.lastStartTime;
        task.tryCount = oldTask.tryCount;
        task.logInfo = oldTask.logInfo;
        // Adding before removing means the slot count never dips, so a concurrent startNextTask
        // cannot hand this slot to a pending task.
        downloadingTasks.add(task);
        downloadingTasks.remove(oldTask);
        submitDownload(task);
    }

    /**
     * Only signals the worker; it does not touch either list, and the worker later reports through
     * onCanceled.
     */
    private void cancelTask(DownloadTask task) {
        logger.info("cancelTask: item = " + task.url + "; mDownloadId = " + task.downloadId);
        task.canceled = true;
        if (task.future != null) {
            task.future.cancel(true);
        }
    }

    /**
     * Synchronized so an add on one thread and a finishing worker on another cannot both see two
     * slots used and start two tasks; each call starts at most one task.
     */
    private synchronized void startNextTask() {
        if (downloadingTasks.size() >= 3) {
            // Already downloading the max number of tasks. Wait for one to finish.
            return;
        }

        if (pendingTasks.isEmpty()) {
            // No more tasks
            return;
        }

        DownloadTask nextTask = pendingTasks.remove(0);
        downloadingTasks.add(nextTask);
        submitDownload(nextTask);
    }

    /**
     * Runs on a pool thread, one attempt per call; each attempt writes a new temp file, e.g.
     * downloadId 123456789 and fileName photo.jpg give 123456789_photo.jpg.
     */
    private void doDownload(DownloadTask downloadTask) {
        long downloadId = System.nanoTime();
        String tmpFileName = downloadId + "_" + downloadTask.fileName;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File outputFile = null;
        try {
            downloadTask.onPrepared(downloadId);

            logger.info("onPrepared" + ": item = " + downloadTask.url + "; tempName = " + tmpFileName);

            downloadTask.lastStartTime = System.currentTimeMillis();
            // Connect and read timeouts of 10 s make a silent server throw, which the catch turns
            // into onFailed and so a retry.
            connection = (HttpURLConnection) new URL(downloadTask.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            // -1 when the server sends no length; progress then stays 0 while total still counts
            // bytes.
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();

            // getExternalFilesDir can return null when external storage is unavailable, so mkdirs
            // runs only for a real directory.
            File fileDir = downloadTask.context.getExternalFilesDir(downloadTask.dirType);
            if (fileDir != null) {
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            }
            outputFile = new File(fileDir, tmpFileName);
            outputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            long total = 0;
            long lastTime = 0;
            // The stop check runs after each read returns and before writing, so the chunk read at
            // the moment of cancellation is dropped.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted() || downloadTask.canceled) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
                total += bytesRead;
                // Percentage, not fraction: 4096 of 16384 bytes gives 25.0.
                float progress = fileLength > 0 ? (total * 100f / fileLength) : 0;

                // lastTime starts at 0, so the first chunk always reports; later reports are at
                // least 500 ms apart, and the last chunk may go unreported before onComplete.
                if (System.currentTimeMillis() - lastTime > 500) {
                    lastTime = System.currentTimeMillis();
                    downloadTask.onProgress(progress, total, fileLength);
                }
            }

            outputStream.flush();

            // A canceled transfer's partial file is deleted; a finished one is kept under its temp
            // name.
            if (Thread.currentThread().isInterrupted() || downloadTask.canceled) {
                logger.info("Task canceled" + ": item = " + downloadTask.url + "; mDownloadId = " + downloadTask.downloadId);
                outputFile.delete();
                downloadTask.onCanceled(tmpFileName);
            } else {
                logger.info("Task Complete" + ": item = " + downloadTask.url + "; mDownloadId = " + downloadTask.downloadId);

                downloadTask.onComplete(tmpFileName);
            }
        } catch (Exception e) {
            if (outputFile != null) {
                outputFile.delete();
            }
            if (Thread.currentThread().isInterrupted() || downloadTask.canceled) {
                logger.info("Task canceled on exception" + ": item = " + downloadTask.url + "; mDownloadId = " + downloadTask.downloadId);
                downloadTask.onCanceled(tmpFileName);
            } else {
                logger.error("Download failed: " + e.getMessage() + "; item = " + downloadTask.url);
                downloadTask.onFailed(tmpFileName, -1);
            }
        } finally {
            // Each stream is closed in its own try so a failing close cannot skip the other or the
            // disconnect.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lazily creates the shared instance; the second null check under the lock stops two threads
     * from each creating one.
     */
    public static MultipleFileDownloader getInstance() {
        if (sInstance == null) {
            synchronized (MultipleFileDownloader.class) {
                if (sInstance == null)
                    sInstance = new MultipleFileDownloader();
            }
        }
        return sInstance;
    }

    private void runDownload(DownloadTask downloadTask) {
        doDownload(downloadTask);
    }

    /**
     * Runs on the worker thread through the task callbacks. A task that is not resubmitted is removed
     * so its slot counts as free. A failed task is resubmitted at most 5 times (tryCount 0 to 4), which is up
     * to 6 attempts in all. The early return skips startNextTask.
     */
    private void processResult(DownloadTask task) {
        try {
            if (task.state == TaskState.FinishWithError) {
                if (task.tryCount < 5) {
                    task.tryCount += 1;
                    task.reset();
                    // The task stays in downloadingTasks, so startNextTask is not called.
                    submitDownload(task);
                    return;
                }
            }
            // A no-op when cancelDownloadTaskByKey or restartTask already removed the task, but
            // startNextTask still runs to fill a free slot.
            downloadingTasks.remove(task);
            if (task.state == TaskState.Canceled) {
                // Clears the flag on the finished object so its state no longer reads as a pending
                // cancel.
                task.canceled = false;
            }
            startNextTask();
        } catch (Exception e) {
            logger.error("Exception on processResult, ex = " + e);
        }
    }

    private void submitDownload(DownloadTask downloadTask) {
        logger.info("submitDownload" + ": item = " + downloadTask.url);
        // Storing the Future lets cancelTask interrupt this attempt.
        downloadTask.future = executor.submit(() -> {
            runDownload(downloadTask);
        });
    }


    /**
     * Pending matches are dropped without any listener callback; running matches leave
     * downloadingTasks first and are then interrupted, and their workers later report onCanceled,
     * which starts the next pending task.
     */
    public void cancelDownloadTaskByKey(String groupName) {
        try {
            List<DownloadTask> delPendingTasks = new ArrayList<>();
            for (DownloadTask task : pendingTasks) {
                if (task.groupName.equals(groupName)) {
                    delPendingTasks.add(task);
                }
            }
            pendingTasks.removeAll(delPendingTasks);
            int pendingTasksCount = delPendingTasks.size();

            List<DownloadTask> delRunningTasks = new ArrayList<>();
            for (DownloadTask task : downloadingTasks) {
                if (task.groupName.equals(groupName)) {
                    delRunningTasks.add(task);
                }
            }
            int runningTasksCount = delRunningTasks.size();
            logger.info("cancelDownloadTaskByKey; groupName = " + groupName + "; pendingCount = " + pendingTasksCount + "; downloadingCount = " + runningTasksCount);

            // Removed here rather than in processResult, so retryDownload no longer finds these
            // tasks once cancelled.
            downloadingTasks.removeAll(delRunningTasks);

            for (DownloadTask task : delRunningTasks) {
                if (task != null) {
                    cancelTask(task);
                }
            }
        } catch (Exception e) {
            logger.error("Exception on cancelDownloadTaskByKey; groupName = " + groupName + ";  ex = " + e.getMessage());
        }
    }

    /**
     * lastStartTime is stamped now, so a retryDownload within 3000 ms of adding returns
     * FrequentRetry.
     */
    public void addDownloadTask(Context context, String uri, String title, String dirType, String fileName, String groupName, int taskIndex, FileUtils.DownloadListener2 downloadListener) {
        DownloadTask item = new DownloadTask();
        item.context = context;
        item.url = uri;
        item.title = title;
        item.dirType = dirType;
        item.fileName = fileName;
        item.groupName = groupName;
        item.taskIndex = taskIndex;
        item.listener = downloadListener;
        item.lastStartTime = System.currentTimeMillis();


        pendingTasks.add(item);

        // Called before startNextTask, so onAddToList precedes this task's onPrepared.
        if (downloadListener != null) {
            downloadListener.onAddToList(uri, taskIndex);
        }

        // Start the next task if less than 3 tasks are currently downloading
        startNextTask();

    }

    /**
     * Matches the first task whose url equals uri, searching running slots before the pending
     * queue; every found task is throttled, e.g. a start 2000 ms ago returns FrequentRetry while
     * 3500 ms ago restamps and continues.
     */
    public TaskResult retryDownload(String uri) {
        logger.info("retryDownload" + "; url = " + uri);

        DownloadTask findItem = null;
        for (DownloadTask item : downloadingTasks) {
            if (item.url.equals(uri)) {
                findItem = item;
                break;
            }
        }
        if (findItem != null) {
            if (System.currentTimeMillis() - findItem.lastStartTime > 3000) {
                findItem.lastStartTime = System.currentTimeMillis();
            } else {
                logger.info("retryDownload failed" + ": The url = " + uri + " retries too frequently.");
                return TaskResult.FrequentRetry;
            }
            // Progress within the last 3 s means the transfer is still moving and is left alone.
            // Otherwise the old attempt is interrupted and a new task object takes its slot.
            if (findItem.hasReceivedData) {
                long time = System.currentTimeMillis() - findItem.lastProgressTime;
                if (time < 3000) {
                    logger.info("retryDownload failed" + ": The url = " + uri + " is already being downloaded, The download speed might be slow. mDownloadUpdateTime = " + findItem.lastProgressTime + ";" + " time = " + time);
                    return TaskResult.Downloaded;
                } else {
                    logger.info("retryDownload success" + ": url = " + uri + "; " + "mDownloadUpdateTime = " + findItem.lastProgressTime + "findItem.logInfo = " + findItem.logInfo);
                    cancelTask(findItem);
                    restartTask(findItem);
                    return TaskResult.Success;
                }
            } else {
                // With no data yet, a restart is allowed only once the attempt reached onPrepared,
                // since downloadId stays 0 until then.
                if (findItem.context != null && findItem.downloadId > 0) {
                    logger.info("retryDownload success" + ": url = " + uri);
                    cancelTask(findItem);
                    restartTask(findItem);
                    return TaskResult.Success;
                } else {
                    logger.info("retryDownload failed" + ": The url = " + uri + "; " + "mDownloadId = " + findItem.downloadId + "; findItem.context is null ? " + (findItem.context == null));
                    return TaskResult.Failed;
                }
            }
        }
        // A pending task is never restarted; the call only restamps its throttle time and reports
        // OnPending.
        findItem = null;
        for (DownloadTask item : pendingTasks) {
            if (item.url.equals(uri)) {
                findItem = item;
                break;
            }
        }

        if (findItem != null) {
            if (System.currentTimeMillis() - findItem.lastStartTime > 3000) {
                findItem.lastStartTime = System.currentTimeMillis();
            } else {
                logger.info("retryDownload failed" + ": The url = " + uri + " retries too frequently.");
                return TaskResult.FrequentRetry;
            }
            logger.info("retryDownload failed" + ": The url = " + uri + " is on pending, you need to wait a moment.");
            return TaskResult.OnPending;
        }
        logger.info("retryDownload failed" + ": The url = " + uri + " is not found on background thread.");
        return TaskResult.Failed;
    }

    /**
     * Any result without a case leaves msg at -1, and since resource IDs are positive the msg > 0
     * check then skips the toast.
     */
    public void showRetryDownloadToast(Activity activity, TaskResult result) {
        if (activity == null) {
            return;
        }
        logger.info("showRetryDownloadToast" + ": result = " + result);
        int msg = -1;
        switch (result) {
            case Success:
                msg = R.string.retry_download_success;
                break;
            case Failed:
                msg = R.string.retry_download_failed;
                break;
            case OnPending:
                msg = R.string.retry_download_on_pending;
                break;
            case Downloaded:
                msg = R.string.retry_download_is_started;
                break;
            case FrequentRetry:
                msg = R.string.retry_download_too_frequently;
                break;
        }
        if (msg > 0) {
            ToastUtil.getInstance().showKeyedToast("KEY_TOAST_DOWNLOAD_MESSAGE", msg, activity);
        }
    }
}
