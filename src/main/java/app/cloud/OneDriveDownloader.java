/*
 * Downloads one OneDrive item's content over Microsoft Graph into a local file and reports
 * progress, completion or failure to a DownloadCallback on the main thread. start stores the
 * identifiers and runs downloadWithRetry on the calling thread; each attempt streams the body into
 * a sibling ".part" file through downloadResponseBody and renames it over the target only after
 * the body is fully written. Failed attempts are classified by getErrorType and retried, except
 * for disk errors. Thread interruption ends the download at several checkpoints with no callback
 * and the ".part" file deleted.
 */
package app.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.device.CloudEndpoint;
import app.device.DownloadCallback;
import app.device.Downloader;
import app.device.ErrorCode2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.log4j.Logger;

import app.util.FileUtil;

public class OneDriveDownloader implements Downloader
{
    private String fileId;
    private String account;
    private String drive, owner;
    private File targetFile;
    private Logger logger = Logger.getLogger("OneDriveDownloader");
    /**
     * Callbacks are posted to the main looper, so they run on the UI thread whatever thread
     * performs the download.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bytes written in the current attempt; reset at the start of each attempt so a retry counts
     * from zero.
     */
    private long downloadedBytes = 0;
    /**
     * Time of the last progress post; the reset to 0 makes the first chunk of an attempt post at
     * once.
     */
    private long lastProgressTime = 0;
    /**
     * Refreshed at each attempt and each progress post, so getLastActivityTime shows when the
     * download last moved.
     */
    private long lastActivityTime = 0;

    /**
     * Appends the id and "content" as path segments, so id "ABC" yields .../items/ABC/content;
     * appendPath encodes any reserved characters in the id.
     */
    private String buildContentUrl(String itemId)
    {
        return Uri.parse(CloudEndpoint.url("https://graph.microsoft.com/v1.0/me/drive/items"))
                .buildUpon()
                .appendPath(itemId)
                .appendPath("content")
                .build()
                .toString();
    }

    /**
     * Requires more than 100 MiB (104857600 bytes) free on the file's volume, so 50 MiB free gives
     * a negative rest and false; a null file counts as enough.
     */
    private boolean hasEnoughSpace(File targetFile)
    {
        if (targetFile == null)
            return true;
        long rest = targetFile.getFreeSpace() - 100 * 1024 * 1024;
        return rest > 0;
    }

    /**
     * Non-2xx status throws before anything is written. Interruption is checked only right after a
     * progress post and returns normally instead of throwing, so the caller must test the
     * interrupt flag again.
     */
    private void downloadResponseBody(String fileId, String accessToken, OutputStream os, DownloadCallback callback)
            throws IOException
    {
        String sUrl = buildContentUrl(fileId);
        HttpURLConnection conn = createConnection(sUrl, accessToken);
        try
        {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("OneDrive download failed http=" + code);
            try (InputStream is = new BufferedInputStream(conn.getInputStream())) {
                byte[] buf = new byte[32 * 1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);

                    downloadedBytes += len;
                    // Throttles progress posts to at most one per 500 ms, since each post queues
                    // work on the main thread.
                    if (System.currentTimeMillis() - lastProgressTime > 500) {
                        lastProgressTime = System.currentTimeMillis();
                        postProgress(callback, downloadedBytes);
                        if (Thread.currentThread().isInterrupted())
                        {
                            logger.info("OneDrive downloadResponseBody quit; isInterrupted = true.");
                            return;
                        }
                    }
                }
                // Posts the final total, which the throttle may have skipped for the last chunks.
                postProgress(callback, downloadedBytes);
            }
        }
        finally
        {
            // Disconnects on every exit, including a non-2xx throw and an interrupt return.
            conn.disconnect();
        }
    }

    /**
     * Walks the cause chain, so an interrupt wrapped inside another exception is still recognised;
     * any error during the walk yields false.
     */
    private boolean isCausedByInterrupt(Throwable e)
    {
        try {
            while (e != null) {
                if (e instanceof InterruptedException) {
                    logger.error("isCausedByInterrupt - InterruptedException, ex = " + e);
                    return true;
                } else if (e instanceof InterruptedIOException
                        && !(e instanceof SocketTimeoutException)) {
                    logger.error("isCausedByInterrupt - InterruptedIOException, ex = " + e);
                    return true;
                } else if (e.getMessage() != null
                        && e.getMessage().toLowerCase().contains("interrupt")) {
                    logger.error("isCausedByInterrupt - getMessage, ex = " + e.getMessage());
                    return true;
                }
                e = e.getCause();
            }
        }
        catch( Exception ex )
        {
            logger.error("Exception on isCausedByInterrupt; ex = " + ex.getMessage());
        }
        return false;
    }

    /**
     * Only configures the request; the connection opens when the caller first asks for the
     * response code.
     */
    private HttpURLConnection createConnection(String sUrl, String accessToken)
            throws IOException
    {
        URL url = new URL(sUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10 * 1000);
        // A stalled read longer than 15 s raises SocketTimeoutException, which getErrorType maps
        // to NetworkErrorInDownload.
        conn.setReadTimeout(15 * 1000);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);

        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Accept", "application/octet-stream");
        conn.setRequestProperty("User-Agent", "OneDriveDownloader");

        return conn;
    }

    private void postError(DownloadCallback callback, Exception e, ErrorCode2 errorType)
    {
        // Field values are copied into finals so the posted lambda reports the values current at
        // posting time, even if the fields change before it runs.
        final String a = account, d = drive, o = owner, id = fileId;
        final File t = targetFile;
        mainHandler.post(() -> callback.onDownloadError(a, d, o, id, t, false, e, errorType));
    }

    private void postProgress(DownloadCallback callback, long downloaded)
    {
        lastActivityTime = System.currentTimeMillis();
        final String a = account, d = drive, o = owner, id = fileId;
        final File t = targetFile;
        mainHandler.post(() -> callback.onDownloadProgress(a, d, o, id, t, downloaded));
    }

    private void postComplete(DownloadCallback callback, File targetFile)
    {
        final String a = account, d = drive, o = owner, id = fileId;
        mainHandler.post(() -> callback.onDownloadComplete(a, d, o, id, targetFile));
    }

    private void renameFile(File srcFile, File targetFile) {
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if (!srcFile.renameTo(targetFile)) {
            throw new IllegalStateException("rename failed");
        }
    }

    /**
     * Runs synchronously; drive takes title and owner takes remoteParentId, and these are only
     * echoed back through the callbacks.
     */
    @Override
    public void start(String account, String tokenOrInfo,
                              String fileId, String title,
                              String remoteParentId, File targetFile,
                              DownloadCallback callback)
    {
        this.account = account;
        this.drive = title;
        this.owner = remoteParentId;
        this.fileId = fileId;
        this.targetFile = targetFile;
        downloadWithRetry(tokenOrInfo, fileId, targetFile, callback);
    }

    @Override
    public long getLastActivityTime()
    {
        return lastActivityTime;
    }

    private static final int  MAX_RETRY = 3;

    /**
     * Makes up to MAX_RETRY + 1 = 4 attempts, one after another with no wait between them; each
     * attempt starts with a fresh ".part" file and a zeroed byte count.
     */
    public void downloadWithRetry(String accessToken, String fileId, File targetFile,
                                  DownloadCallback callback) {
        for (int retry = 0; retry <= MAX_RETRY; retry++) {
            File part = null;
            lastActivityTime = System.currentTimeMillis();
            if (retry > 0)
            {
                logger.info("OneDrive retry download (" + retry + "); " +
                        "fileId = " + fileId + "; name = " + targetFile.getName());
            }
            // Thrown to the caller rather than posted, since there is no callback to report to.
            if (callback == null) {
                throw new IllegalArgumentException("callback cannot be null");
            }

            if (Thread.currentThread().isInterrupted())
            {
                logger.info("OneDrive download(" + fileId + ")-1 quit; isInterrupted = true.");
                return;
            }

            // Invalid input is reported once and ends the loop without retrying.
            if (TextUtils.isEmpty(accessToken)) {
                postError(callback,
                        new IllegalArgumentException("accessToken empty"),
                        ErrorCode2.TokenError);
                return;
            }

            if (TextUtils.isEmpty(fileId)) {
                postError(callback,
                        new IllegalArgumentException("fileId empty"),
                        ErrorCode2.UNKNOWN);
                return;
            }
            try {
                if (targetFile == null) {
                    throw new IllegalArgumentException("targetFile null");
                }

                File target = targetFile.getAbsoluteFile();
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs() && !parent.exists()) {
                        throw new IOException("cannot create folder");
                    }
                }

                // Writing to a sibling ".part" file keeps the target absent or unchanged until the
                // download is complete.
                part = new File(target.getParentFile(), target.getName() + ".part");

                // Removes a leftover from an earlier failed run so the new attempt does not append
                // to stale bytes.
                if (part.exists()) {
                    part.delete();
                }

                downloadedBytes = 0;
                lastProgressTime = 0;

                // Closing the stream here flushes and releases the file before the rename below.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(part))) {
                    downloadResponseBody(fileId, accessToken, os, callback);
                    os.flush();
                } catch (Exception e) {
                    logger.error("Exception on OneDrive downloadResponseBody, " +
                            "ex = " + e.getMessage());
                    throw e;
                }

                // downloadResponseBody returns normally on interruption, so a partial file reaches
                // this point and must be discarded rather than renamed.
                if (Thread.currentThread().isInterrupted())
                {
                    logger.info("OneDrive download(" + fileId + ")-4 quit; isInterrupted = true.");
                    if (part.exists())
                        part.delete();
                    return;
                }

                // Completion is posted only after the rename succeeds; a failed rename throws and
                // goes through the retry handling.
                renameFile(part, target);
                postComplete(callback, target);
                return;

            } catch (Exception e) {
                try {
                    // Interruption, direct or wrapped, exits quietly with no error callback.
                    if (isCausedByInterrupt(e))
                    {
                        logger.info("OneDrive download(" + fileId + ")-2 quit; isInterrupted = true.");
                        if (part != null && part.exists())
                            part.delete();
                        return;
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        logger.info("OneDrive download(" + fileId + ")-3 quit; isInterrupted = true.");
                        if (part != null && part.exists())
                            part.delete();
                        return;
                    }
                    // Classified while the ".part" file still exists, since getErrorType inspects
                    // its writability and its volume's free space.
                    ErrorCode2 errorType = getErrorType(part, e);
                    logger.error("OneDrive download failed; "
                            + "ErrorType = " + errorType + "; ex = " + e.getMessage());

                    if (part != null && part.exists()) {
                        part.delete();
                    }

                    // Disk errors stop at once since a retry cannot help; other errors are posted
                    // only on the last attempt and otherwise fall through to the next loop pass.
                    if (retry == MAX_RETRY
                            || errorType == ErrorCode2.NotEnoughSpace
                            || errorType == ErrorCode2.FailedWriteToVolume) {
                        postError(callback, e, errorType);
                        return;
                    }
                }
                catch( Exception ex )
                {
                    logger.error("Exception on OneDrive download; ex = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Checks run in order and the first match wins: file or folder not writable, then low space,
     * then socket errors; anything else, or an exception during the checks, gives UNKNOWN.
     */
    public ErrorCode2 getErrorType(File part, Exception e) {
        try {
            if (!FileUtil.isWritable(part)) {
                return ErrorCode2.FailedWriteToVolume;
            }

            File parent = part.getParentFile();

            if (parent == null
                    || !parent.exists()
                    || !FileUtil.canWriteDir(parent)) {
                return ErrorCode2.FailedWriteToVolume;
            }

            if( !hasEnoughSpace(part) )
            {
                return ErrorCode2.NotEnoughSpace;
            }

            if (e instanceof SocketTimeoutException
                    || e instanceof SocketException)
            {
                return ErrorCode2.NetworkErrorInDownload;
            }
        }
        catch (Exception ex) {
            logger.error("OneDrive getCloudErrorType failed; ex = " + ex.getMessage());
        }
        return ErrorCode2.UNKNOWN;
    }

}
