/*
 * Queues cloud items for download into the current account's local cache directory and keeps at
 * most three submitted at a time on a fixed thread pool. Items enter pendingItems through
 * downloadFile2, called from downloadMultipleFiles or retryDownload. checkAndStartDownloads then
 * moves them into downloadingItems and submits them. doDownload checks the directory, free space,
 * access token and volume before calling TransferTask.start with this object as the callback.
 * Progress, completion and error callbacks find the task by file key and local path, and
 * processResult either resubmits it or removes it and then advances the queue or cancels its whole
 * group through handleError.
 */
package app.device;

import android.app.Activity;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.analytics.model.EventCloudItemDownloadInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.R;

import app.analytics.AnalyticsManager;
import app.cloud2.CloudItemInfo;
import app.util.FileUtil;
import app.util.TaskResult;
import app.util.TaskState;
import app.util.ToastUtil;
import app.volume.VolumeManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * A lazily created singleton that is also the DownloadCallback handed to TransferTask.start in
 * doDownload, so it receives the results of the downloads it launches.
 */
public class CloudFileDownloader implements DownloadCallback {
    /**
     * Caps downloadingItems in checkAndStartDownloads and sizes the thread pool, so queued tasks
     * wait in pendingItems once three are submitted.
     */
    private static final int MAX_DOWNLOAD_NUM = 3;
    /**
     * processResult retries a failed task only while retryCount is below this; a task at 4 is
     * retried and becomes 5, and its next failure ends it.
     */
    private static final int MAX_TRY_DOWNLOAD_COUNT = 5;
    // Space (100 MB) that must stay free on the volume besides the pending downloads
    private static final long MIN_SIZE_FOR_DOWNLOAD = 104857600L;

    /**
     * volatile so the unsynchronized first check in getInstance never sees a partly built
     * instance.
     */
    private static volatile CloudFileDownloader instance;
    private final Logger logger = Logger.getLogger("CloudFileDownloader");
    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_DOWNLOAD_NUM);
    /**
     * Tasks queued but not yet submitted, taken from the head in FIFO order. Copy-on-write lists
     * let pool threads and callers iterate while other threads add or remove, each iterator seeing
     * a snapshot.
     */
    private final List<TransferTask> pendingItems = new CopyOnWriteArrayList<>();
    /**
     * Tasks handed to the executor, including those resubmitted by processResult or retryDownload;
     * its size is the number of slots in use.
     */
    private final List<TransferTask> downloadingItems = new CopyOnWriteArrayList<>();
    /**
     * Time of the last not-enough-space analytics event, used by notifyNotEnoughSpace to send at
     * most one every 3000 ms.
     */
    long lastNotifyTime = 0;
    /**
     * Serializes checkAndStartDownloads, cancelAllDownloads and cancelDownloadByGroup; the other
     * methods change the lists without holding it.
     */
    private final Object lock = new Object();

    public static CloudFileDownloader getInstance() {
        // Double-checked locking: the common path skips the monitor once the instance exists, and
        // the second check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized(CloudFileDownloader.class) {
                if (instance == null) {
                    instance = new CloudFileDownloader();
                }
            }
        }
        return instance;
    }

    @Override
    public void onProgress(String key, String groupName, String fileKey, String fileId, File file, long size) {
        // key, groupName and fileId are ignored here; the task is found by fileKey and the file's
        // absolute path only.
        updateProgress(key, fileKey, file, size);
    }

    /**
     * Reported as a success with no retry, so processResult removes the task, starts the next
     * pending one and registers the local file.
     */
    @Override
    public void onDownloadComplete(String key, String groupName, String fileKey, String fileId, File file) {
        // 下载完成
        processResult(key, fileKey, file, true, false, ErrorCode2.Success);

    }

    @Override
    public void onDownloadError(String key, String groupName, String fileKey, String fileId, File file,
                                boolean isNeedRetry, Exception e, ErrorCode2 type) {
        logger.info("error on download: groupName = " + groupName
                +"; fileKey = "+ fileKey + "; fileId = " + fileId + "; localFile = " + file
                +"; needRetry = " + isNeedRetry + "; errorType = " + type + "; exception = " + e.getMessage());
        // Whether a failure is retried depends on both isNeedRetry from the task and the retry
        // count checked in processResult.
        processResult(key, fileKey, file, false, isNeedRetry, type);
    }

    /**
     * Only enqueues: the task stays in pendingItems until something calls checkAndStartDownloads.
     * It returns silently when the cache directory is missing, the item is null, the target path
     * escapes the directory or the same key and path are already queued or running. Any exception,
     * such as one from getCurrentAccount, is logged and swallowed.
     */
    public void downloadFile2(String groupName, CloudItemInfo cloudItemInfo) {
        try {
            File downloadDir = CloudAccountStorage.getInstance().getCurrentAccount().getLocalCacheDir();
            if (downloadDir == null || !downloadDir.exists()) {
                return;
            } else if (cloudItemInfo == null) {
                return;
            }
            // The file name comes from the cloud item, so it may contain path segments such as
            // "..", which the next check must reject.
            File localFile = new File(downloadDir, cloudItemInfo.getFileName());
            if (!isInsideDir(downloadDir, localFile)) {
                logger.error("downloadFile: local path of item(" + cloudItemInfo.getKey() + ") is outside the download folder. return;");
                return;
            }
            // Duplicate detection spans both lists, so calling this again for an item that is
            // running or queued adds nothing.
            TransferTask item = findItem(cloudItemInfo.getKey(), localFile.getAbsolutePath());
            if (item != null) {
                logger.info("Downloading item(" + cloudItemInfo.getKey() + ", " + localFile.getAbsolutePath() + ") is exist. return;");
                return;
            }
            item = new TransferTask(groupName, cloudItemInfo, localFile.getAbsolutePath());
            // retryDownload measures its 3 s throttle from lastRetryTime, which starts at the
            // queue time.
            item.lastRetryTime = System.currentTimeMillis();
            item.setState(TaskState.Pending);
            pendingItems.add(item);
        } catch (Exception ex) {
            logger.error("Exception on downloadFile; ex = " + ex.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling from matching, e.g. base "/data/cache" becomes "/data/cache/", so
     * "/data/cache2/a" fails while "/data/cache/a" passes. getCanonicalPath can throw IOException,
     * which downloadFile2's catch turns into a logged no-op.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Searches running tasks first, then queued ones, using TransferTask.matches with the id and
     * absolute path; callers pass the callback's fileKey as the id.
     */
    private TransferTask findItem(String fileId, String localFile) {
        for (TransferTask info : downloadingItems) {
            if (info.matches(fileId, localFile)) return info;
        }
        for (TransferTask info : pendingItems) {
            if (info.matches(fileId, localFile)) return info;
        }
        return null;
    }

    /**
     * Progress for a null file, or for a task no longer listed, is dropped. Otherwise size becomes
     * the task's downloaded byte count.
     */
    private void updateProgress(String key, String fileKey, File file, long size) {
        if (file == null) return;
        try {
            TransferTask item = findItem(fileKey, file.getAbsolutePath());
            if (item != null) {
                item.setDownloadBytes(size);
            }
        } catch (Exception ex) {
            logger.error("Exception on processResult, ex = " + ex);
        }
    }

    /**
     * Decides a task's fate after a download attempt: resubmit it, end it and move the queue on,
     * or end it and cancel its group. A result for a task no longer listed, such as one already
     * removed by a cancel, is ignored.
     */
    private void processResult(String key, String fileKey, File file, boolean isSuccess, boolean isNeedRetry, ErrorCode2 errorType) {
        if (file == null) return;
        try {
            TransferTask item = findItem(fileKey, file.getAbsolutePath());
            if (item == null) {
                logger.info("processResult - return; item is NULL");
                return;
            }
            logger.info("processResult; isSuccess = " + isSuccess
                    + "; fileKey = "+ fileKey + "; isNeedRetry = " + isNeedRetry + "; localFile = " + file.getName()
                    + "; item.tryCount = " + item.retryCount+ "; errorType = " + errorType);
            // A retry needs all three: a failure, retryCount below 5 and the task asking for one.
            // A success, a non-retryable error or a spent count all take the else branch.
            if (!isSuccess && item.retryCount < MAX_TRY_DOWNLOAD_COUNT && isNeedRetry) {
                logger.info("processResult - retry; item.tryCount = " + item.retryCount);
                ++ item.retryCount;
                item.resetState();
                item.setState(TaskState.Pending);
                // The retry goes straight to the executor instead of back into pendingItems, and
                // the task keeps its slot in downloadingItems.
                submitDownload(item);
            } else {
                // Freeing the slot first lets checkAndStartDownloads below start a pending task in
                // its place.
                downloadingItems.remove(item);
                if (item.getInfo().getDownloadState() == TaskState.Canceled) {
                    item.running = false;
                }
                // A success also reaches this branch, since the retry condition needs a failure;
                // its errorType is Success, so the queue advances.
                item.setState(TaskState.FinishWithError);
                // These errors cancel every task sharing this item's getGroup() and show a
                // message, without starting the next pending task. Any other failure just moves
                // the queue on.
                if (errorType == ErrorCode2.TokenError
                        || errorType == ErrorCode2.NetworkErrorInDownload
                        || errorType == ErrorCode2.NetworkError
                        || errorType == ErrorCode2.NotEnoughSpace
                        || errorType == ErrorCode2.FailedWriteToVolume) {
                    handleError(item.getGroup(), errorType, "process result from download, errorType is " + errorType, true);
                } else {
                    checkAndStartDownloads();
                }
            }

            // For a success the task is already removed and the next download started above; the
            // FinishWithError just set is overwritten before the file is reported to
            // CloudItemManager.
            if (isSuccess) {
                item.setState(TaskState.FinishWithSuccess);
                CloudItemManager.getInstance().onLocalFileAdded(key, item.getInfo(), file.getAbsolutePath());
            }
        } catch (Exception ex) {
            logger.error("Exception on processResult, ex = " + ex);
        }
    }

    /**
     * Reports Finished when both lists are empty, then fills free slots from the head of
     * pendingItems. Example: with 1 running and 5 pending, two tasks move and are submitted,
     * leaving 3 running and 3 pending.
     */
    private void checkAndStartDownloads() {
        synchronized(lock) {
            try {
                if (pendingItems.isEmpty() && downloadingItems.isEmpty()) {
                    logger.info("checkAndDownload: download task is finished");
                    CloudItemManager.getInstance().setWorkType(DownloadState.Finished);
                } else {
                    logger.info("checkAndDownload: mListBackgroundItems.size() = " + pendingItems.size()
                            + "; mListDownloadingItems.size() = " + downloadingItems.size());
                }
                // With three or more running, the loop below does nothing and the queue waits for
                // a slot to be freed.
                int index = downloadingItems.size();
                if (index < MAX_DOWNLOAD_NUM) {
                    if (pendingItems.isEmpty()) return;
                }
                while (index < MAX_DOWNLOAD_NUM && !pendingItems.isEmpty()) {
                    // Removing from index 0 keeps queue order, so the newest-first order from
                    // downloadMultipleFiles decides which files download first.
                    TransferTask item = pendingItems.remove(0);
                    downloadingItems.add(item);
                    submitDownload(item);
                    ++index;
                }
            } catch (Exception ex) {
                logger.error("Exception on checkAndDownload, ex = " + ex.getMessage());
            }
        }
    }

    /**
     * Sends the volume info as an analytics event, throttled to one per 3000 ms. lastNotifyTime
     * changes only when an event is actually queued.
     */
    private void notifyNotEnoughSpace() {
        String info = VolumeManager.getInstance().getVolumeInfoJson();
        if (info != null && !info.isEmpty()) {
            if ((System.currentTimeMillis() - lastNotifyTime) > 3000) {
                lastNotifyTime = System.currentTimeMillis();
                AnalyticsManager.getInstance().queueEvent(info, NeroMessage.EVENT_FAILED_DOWNLOAD_FILE_WITH_NOT_ENOUGH_SPACE);
            }
        }

    }

    /**
     * Every submission marks the work type Downloading again. The Future is kept on the task so
     * checkAndStopDownload can interrupt it.
     */
    private void submitDownload(TransferTask downloadItem) {
        logger.info("submitDownload: key = " + downloadItem.getKey() + "; name = " + downloadItem.getName());
        CloudItemManager.getInstance().setWorkType(DownloadState.Downloading);
        downloadItem.future = executor.submit(() -> runDownload(downloadItem));
    }

    private void runDownload(TransferTask task) {
        doDownload(task);
    }

    /**
     * Runs on a pool thread and checks, in order, that the directory is writable, space is free,
     * the grandparent folder exists, a token is available, the task is not cancelled and the
     * volume matches. Most failures mark the task FinishWithError and call handleError, which
     * cancels its whole group; only the last step calls start.
     */
    private void doDownload(TransferTask downloadItem) {
        try {
            if (downloadItem == null) {
                logger.info("Start to download: CloudItemDownloadInfo is null; return;");
                return;
            }
            try {
                EventCloudItemDownloadInfo info = new EventCloudItemDownloadInfo(downloadItem.getMimeType(),
                        downloadItem.getName(), downloadItem.getSize());
                AnalyticsManager.getInstance().queueEvent(info.toJson(), NeroMessage.EVENT_DOWNLOAD_FILE_FOR_DIGITAL_SIGNAGE);
            } catch (Exception ex) {
                logger.error("Start to download: Failed collect download info, ex = " + ex.getMessage());
            }
            // The parent of the local path is the account cache directory that downloadFile2
            // resolved the file against.
            File directory = new File(downloadItem.getLocalPath()).getParentFile();
            if (!FileUtil.canWriteDir(directory)) {
                downloadItem.setState(TaskState.FinishWithError);
                logger.error("doDownload return; check before download item: Failed to write on volume");
                handleError(downloadItem.getGroup(), ErrorCode2.FailedWriteToVolume, "check before download item: Failed to write on volume", true);
                return;
            }
            // Free space must cover the remaining bytes of every running task plus 100 MB.
            // Example: 500 MB free, 300 MB remaining and 100 MB reserve leaves 100 MB, so the
            // download goes ahead; with 350 MB free the result is -50 MB and it fails. A task
            // submitted from this class is already in downloadingItems, so its own remaining bytes
            // are counted.
            long freeSpace = directory.getFreeSpace();
            long needDownloadSize = calculateNeedDownloadSize();
            if ((freeSpace - needDownloadSize - MIN_SIZE_FOR_DOWNLOAD) < 0) {
                downloadItem.setState(TaskState.FinishWithError);
                logger.error("doDownload return; check before download item: Not enough space(" + freeSpace + "," + needDownloadSize + ")");
                handleError(downloadItem.getGroup(), ErrorCode2.NotEnoughSpace, "check before download item: Not enough space(" + freeSpace + "," + needDownloadSize + ")", true);
                return;
            }
            // Checks the cache directory's parent, one level above the directory already tested
            // for writing.
            if (!directory.getParentFile().exists()) {
                downloadItem.setState(TaskState.FinishWithError);
                logger.error("Start to download: The folder is not exist; return;");
                handleError(downloadItem.getGroup(), ErrorCode2.FailedWriteToVolume, "check before download item: The folder is not exist;", true);
                return;
            }
            logger.info("Start to download: " + downloadItem.getKey() + "; name = "
                    + downloadItem.getName() + "; needDownloadSize = " + needDownloadSize + "; freeSpace = " + freeSpace);
            // A token is requested for each task, just before it starts, for whichever account is
            // current at that moment.
            Pair<ErrorCode2, String> ret = AccessTokenProvider.getInstance().getValidAccessToken(
                    CloudAccountStorage.getInstance().getCurrentAccount());
            // Only a NetworkError is reported (as NetworkErrorInDownload) and cancels the group.
            // Any other token failure marks this task failed, with no message, and moves the queue on.
            if (ret.first != ErrorCode2.Success) {
                logger.error("doDownload return; Error on getValidAccessToken.");
                downloadItem.setState(TaskState.FinishWithError);
                if (ret.first == ErrorCode2.NetworkError) {
                    handleError(downloadItem.getGroup(), ErrorCode2.NetworkErrorInDownload, "check before download item: Failed on getValidAccessToken;", true);
                } else {
                    downloadingItems.remove(downloadItem);
                    checkAndStartDownloads();
                }
                return;
            }
            String accessToken = ret.second;
            if (accessToken == null || accessToken.isEmpty()) {
                logger.error("doDownload return; Failed to get token.");
                downloadItem.setState(TaskState.FinishWithError);
                handleError(downloadItem.getGroup(), ErrorCode2.NetworkErrorInDownload, "check before download item: The accessToken is empty;", true);
                return;
            }
            // This is checked after the token request, so a task whose state became Canceled by
            // now never starts; it reports CANCELLED and cancels its group.
            if (downloadItem.getState() == TaskState.Canceled) {
                logger.error("doDownload return; Download item is canceled.");
                handleError(downloadItem.getGroup(), ErrorCode2.CANCELLED, "doDownload return; Download item is canceled.", true);
                return;
            }
            // start runs only when the task's getTaskId() equals the current volume UUID;
            // otherwise the task fails with VolumeChanged.
            String taskId = downloadItem.getTaskId();
            if (taskId != null && taskId.equals(VolumeManager.getInstance().getVolumeUuid())) {
                downloadItem.setState(TaskState.Running);
                // Restarting the clock here makes retryDownload refuse a retry within 3000 ms of a
                // start.
                downloadItem.lastRetryTime = System.currentTimeMillis();
                // Results come back through onProgress, onDownloadComplete and onDownloadError on
                // this object.
                downloadItem.start(accessToken, this);
            } else {
                downloadItem.setState(TaskState.FinishWithError);
                logger.error("doDownload return; Volume is changed.");
                handleError(downloadItem.getGroup(), ErrorCode2.VolumeChanged, "check before download item: The volume is changed;", true);
            }
        } catch (Exception ex) {
            // No null check is needed here, since a null task returns before anything in the try
            // can throw.
            downloadItem.setState(TaskState.FinishWithError);
            logger.error("Exception on doDownload, ex = " + ex.getMessage());
            handleError(downloadItem.getGroup(), ErrorCode2.UNKNOWN, "check before download item, ex = " + ex.getMessage(), true);
        }
    }

    /**
     * Sums getRemainingBytes() over a copy of downloadingItems, and doDownload treats the total as
     * space already claimed. On an exception it logs and returns the partial sum.
     */
    private long calculateNeedDownloadSize() {
        long result = 0;
        try {
            if (downloadingItems != null) {
                // Iterating a snapshot keeps the sum fixed even if tasks are added or removed
                // while it is computed.
                List<TransferTask> items = new ArrayList<>(downloadingItems);
                if (!items.isEmpty()) {
                    for (TransferTask downloadItem : items) {
                        result += downloadItem.getRemainingBytes();
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on calculateNeedDownloadSize: ex = " + ex.getMessage());
        }
        return result;
    }

    /**
     * cancelDownloadByGroup matches on getGroup(), and callers pass the failing item's getGroup().
     * So every queued or running task in that same group is cancelled.
     */
    private void handleError(String groupName, ErrorCode2 errorType, String desc, boolean toCancelAllDownloadTask) {
        // Cancelling happens before the message, so the group's tasks are off the lists by the
        // time CloudItemManager is told. No next task is started here.
        if (toCancelAllDownloadTask) {
            cancelDownloadByGroup(groupName);
        }
        // Only a space failure also sends the throttled analytics event; every error type produces
        // the error message below.
        if (errorType == ErrorCode2.NotEnoughSpace) {
            notifyNotEnoughSpace();
        }
        CloudItemManager.getInstance().notifyShowErrorMessage(groupName, errorType, desc, toCancelAllDownloadTask);
    }

    /**
     * Marks the work type None, drops every queued task without calling cancel on it and cancels
     * each running one. It walks backwards so removing index i never shifts an entry not yet
     * visited.
     */
    public void cancelAllDownloads() {
        synchronized(lock) {
            try {
                CloudItemManager.getInstance().setWorkType(DownloadState.None);
                if (!pendingItems.isEmpty()) {
                    pendingItems.clear();
                }
                if (!downloadingItems.isEmpty()) {
                    for (int i = downloadingItems.size() - 1; i >= 0; --i) {
                        TransferTask item = downloadingItems.get(i);
                        if (item != null) {
                            logger.info("cancelAllDownloadTask(" + i + "): " + item.getKey());
                            cancelTask(item);
                            downloadingItems.remove(i);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception on cancelAllDownloadTask, ex = " + ex.getMessage());
            }
        }
    }

    private void cancelTask(TransferTask task) {
        logger.info("cancelTask: key = " + task.getKey());
        task.cancel();
    }

    /**
     * Queued tasks in the group are cancelled and removed. Running ones are removed from
     * downloadingItems before cancel is called, so any callback they send afterwards finds nothing
     * in findItem and processResult ignores it.
     */
    public void cancelDownloadByGroup(String key) {
        synchronized(lock) {
            try {
                List<TransferTask> l = new ArrayList<>();
                for (TransferTask item : pendingItems) {
                    if (item.getGroup().equals(key)) {
                        cancelTask(item);
                        l.add(item);
                    }
                }
                pendingItems.removeAll(l);
                // The two counts are only used for the log line.
                int pendingSize = l.size();
                l.clear();
                for (TransferTask item : downloadingItems) {
                    if (item.getGroup().equals(key)) {
                        l.add(item);
                    }
                }
                int downloadingSize = l.size();
                logger.info("cancelDownloadTaskByKey; groupName = " + key + "; pendingCount = " + pendingSize
                        + "; downloadingCount = " + downloadingSize);
                downloadingItems.removeAll(l);
                for (TransferTask item : l) {
                    if (item != null) {
                        cancelTask(item);
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception on cancelDownloadTaskByKey; groupName = " + key +";  ex = " + ex.getMessage());
            }
        }
    }

    // 取消下载，带条件
    public boolean checkAndStopDownload(String data) {
        // Drops every task whose local path starts with the given prefix: queued ones are removed,
        // and running ones get future.cancel(true), which interrupts their pool thread, and are
        // removed. It holds no lock and sets the work type None even when nothing matched. Returns
        // true if at least one task matched.
        boolean success = false;
        try {
            CloudItemManager.getInstance().setWorkType(DownloadState.None);
            if (!pendingItems.isEmpty()) {
                for (int i = pendingItems.size() - 1; i >= 0; --i) {
                    TransferTask item = pendingItems.get(i);
                    if (item.getLocalPath().startsWith(data)) {
                        success = true;
                        pendingItems.remove(i);
                    }
                }
            }
            if (!downloadingItems.isEmpty()) {
                for (int i = downloadingItems.size() - 1; i >= 0; --i) {
                    TransferTask item = downloadingItems.get(i);
                    if (item.getLocalPath().startsWith(data)) {
                        success = true;
                        item.future.cancel(true);
                        downloadingItems.remove(i);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on checkAndStopDownload, ex = " + ex.getMessage());
        }
        return success;
    }

    /**
     * Sorts the caller's list in place, newest first, and checks each item against the stored
     * database record to decide whether to queue it. The queue is started once at the end rather
     * than per item. Any exception resets the work type to None.
     */
    public void downloadMultipleFiles(String groupName, List<CloudItemInfo> cloudItemInfos) {
        try {
            CloudItemManager.getInstance().setWorkType(DownloadState.Downloading);
            Collections.sort(cloudItemInfos, new Comparator<CloudItemInfo>() {
                @Override
                public int compare(CloudItemInfo item1, CloudItemInfo item2) {
                    // Arguments are swapped for descending order: modified dates 100 and 200 put
                    // the 200 item first.
                    int result = Long.compare(item2.getModifiedDate(), item1.getModifiedDate());
                    return result;
                }
            });
            boolean isNeedDownload = false;
            for (int i = 0, count = cloudItemInfos.size(); i < count; ++i) {
                CloudItemInfo cloudItemInfo = cloudItemInfos.get(i);
                logger.info("Add download item(" + i + "): " + cloudItemInfo.getName() + "; " + cloudItemInfo.getModifiedDate());
                // findCloudItem returns the stored record with the same key or, with no match, the
                // incoming item itself, so tmp is non-null for any non-null entry.
                CloudItemInfo tmp = findCloudItem(groupName, cloudItemInfo);
                if (tmp != null) {
                    TaskState st = tmp.getDownloadState();
                    // Failed or cancelled items are queued again from their stored record.
                    if (st == TaskState.FinishWithError || st == TaskState.Canceled) downloadFile2(groupName, tmp);
                    else {
                        // Any state other than None means the item was handled before: it is
                        // skipped when its size and modified date are unchanged. Otherwise the
                        // incoming copy is reset to None and queued.
                        if (st != TaskState.None) {
                            if (cloudItemInfo.getFileSize() == tmp.getFileSize() && cloudItemInfo.getModifiedDate() == tmp.getModifiedDate()) {
                                logger.info("downloadFile ignore(" + cloudItemInfo.getKey() + ", " + cloudItemInfo.getName() + ") state = " + st + "; "
                                        + cloudItemInfo.getFileSize() + "; " + tmp.getFileSize() + "; "
                                        + cloudItemInfo.getModifiedDate() + "; " + tmp.getModifiedDate());
                                continue;
                            }
                            logger.info("The cloud file is changed, start to downloadFile(" + cloudItemInfo.getKey() + ", " + cloudItemInfo.getName() + ") state = " + st + "; "
                                    + cloudItemInfo.getFileSize() + "; " + tmp.getFileSize() + "; "
                                    + cloudItemInfo.getModifiedDate() + "; " + tmp.getModifiedDate());
                            cloudItemInfo.setDownloadState(TaskState.None);
                            downloadFile2(groupName, cloudItemInfo);
                        } else {
                            // With state None the stored record is queued as it is.
                            downloadFile2(groupName, tmp);
                        }
                    }
                    // Set even when downloadFile2 declined to queue, such as a duplicate, so
                    // checkAndStartDownloads still runs and can report Finished.
                    isNeedDownload = true;
                }
            }
            if (isNeedDownload) checkAndStartDownloads();
            else {
                logger.info("downloadMultipleFiles: no item need to download.");
                // Reached only when every item was skipped as unchanged, so nothing new was
                // queued.
                CloudItemManager.getInstance().setWorkType(DownloadState.Finished);
            }
        } catch (Exception ex) {
            logger.error("Exception on downloadMultipleFile-List; ex = " + ex.getMessage());
            CloudItemManager.getInstance().setWorkType(DownloadState.None);
        }
    }

    /**
     * Linear search over the group's stored items by key; it returns the argument unchanged when
     * none matches.
     */
    public CloudItemInfo findCloudItem(String groupName, CloudItemInfo value) {
        List<CloudItemInfo> cloudItemInfos = CloudItemManager.getInstance().getDbItems(groupName);
        String index = value != null ? value.getKey() : "";
        for (CloudItemInfo item : cloudItemInfos) {
            if (item.getKey().equals(index)) {
                return item;
            }
        }
        return value;
    }

    /**
     * Looks the key up among running tasks, then queued ones, and otherwise queues a new download.
     * A retry within 3000 ms of the last retry, queue time or start returns FrequentRetry. An
     * empty or null key, a missing item or an exception returns Failed.
     */
    public TaskResult retryDownload(String key, CloudItemInfo cloudItemInfo) {
        try {
            logger.info("retryDownload; key = " + key);
            if (key != null && !key.isEmpty()) {
                TransferTask info = null;
                for (TransferTask item : downloadingItems) {
                    if (item.getKey().equals(key)) {
                        info = item;
                        break;
                    }
                }
                if (info != null) {
                    // lastRetryTime is also set when the task is queued or started, so a retry
                    // within 3 s of any of these returns FrequentRetry.
                    if ((System.currentTimeMillis() - info.lastRetryTime) <= 3000) {
                        logger.info("retryDownload failed: The key = " + key + " retries too frequently.");
                        return TaskResult.FrequentRetry;
                    }
                    info.lastRetryTime = System.currentTimeMillis();
                    // An inactive running task is cancelled and resubmitted at once, keeping its
                    // slot in downloadingItems.
                    if (!info.isActive()) {
                        logger.info("retryDownload success: key = " + key);
                        cancelTask(info);
                        info.setState(TaskState.Pending);
                        submitDownload(info);
                        return TaskResult.Success;
                    } else {
                        // Less than 3 s since the last activity counts as still progressing, so the
                        // running task is left alone.
                        long updateTime = info.getLastActivityTime();
                        // Example: last activity 2000 ms ago returns Downloaded; 5000 ms ago
                        // cancels and resubmits the task.
                        long time = System.currentTimeMillis() - info.getLastActivityTime();
                        if (time < 3000) {
                            logger.info("retryDownload failed: The key = " + key + " is already being downloaded, The download speed might be slow. mDownloadUpdateTime = " + updateTime + "; time = " + time);
                            return TaskResult.Downloaded;
                        }
                        logger.info("retryDownload success: key = " + key + "; mDownloadUpdateTime = " + updateTime);
                        cancelTask(info);
                        info.setState(TaskState.Pending);
                        submitDownload(info);
                        return TaskResult.Success;
                    }
                }
                // A queued task cannot be moved forward: the call only updates the throttle time
                // and reports OnPending.
                for (TransferTask item : pendingItems) {
                    if (item.getKey().equals(key)) {
                        info = item;
                        break;
                    }
                }
                if (info != null) {
                    if ((System.currentTimeMillis() - info.lastRetryTime) <= 3000) {
                        logger.info("retryDownload failed: The key = " + key + " retries too frequently.");
                        return TaskResult.FrequentRetry;
                    }
                    info.lastRetryTime = System.currentTimeMillis();
                    logger.info("retryDownload failed: The key = " + key + " is on pending, you need to wait a moment.");
                    return TaskResult.OnPending;
                }

                if (cloudItemInfo == null) {
                    logger.info("retryDownload failed: The key = " + key + "; cloudItemInfo == null");
                    return TaskResult.Failed;
                }
                // A new item is queued with the current volume UUID as its group, so a group
                // cancel for that UUID also covers it.
                String volumeUuid = VolumeManager.getInstance().getVolumeUuid();
                downloadFile2(volumeUuid, cloudItemInfo);
                checkAndStartDownloads();
                logger.info("retryDownload success: The key = " + key);
                return TaskResult.Success;
            }
        } catch (Exception ex) {
            logger.error("Exception on retryDownload, ex = " + ex.getMessage());
        }
        return TaskResult.Failed;
    }

    /**
     * Maps a retry result to a string and shows it as a keyed toast, so a later message under the
     * same key goes through that shared toast. stringId stays -1 for any result without a case,
     * and no toast is shown.
     */
    public void showRetryToast(Activity activity, TaskResult retryResult) {
        if (activity == null) return;
        logger.info("showRetryDownloadToast: result = " + retryResult);
        int stringId = -1;
        switch (retryResult) {
            case Success:
                stringId = R.string.retry_download_success;
                break;
            case OnPending:
                stringId = R.string.retry_download_on_pending;
                break;
            case Failed:
                stringId = R.string.retry_download_failed;
                break;
            case Downloaded:
                stringId = R.string.retry_download_is_started;
                break;
            case FrequentRetry:
                stringId = R.string.retry_download_too_frequently;
                break;
        }
        if (stringId > 0) {
            ToastUtil.getInstance().showKeyedToast("KEY_TOAST_DOWNLOAD_MESSAGE", stringId, activity);
        }
    }
}
