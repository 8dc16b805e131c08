/*
 * Downloads one Google Drive file to a local path. It fetches the file's metadata first, then
 * either downloads the raw bytes or, for Workspace documents, exports them to an Office or PDF
 * format. The bytes stream into a ".part" file beside the target, which is renamed into place only
 * after the whole transfer succeeds. downloadWithRetry drives this flow on the caller's thread and
 * makes up to three retries, except when the error is classified as a full or unwritable volume.
 * Progress, success and error reach the callback through posts to the main looper, and
 * lastActivityTime lets a watcher see when the download last moved.
 */
package cloud.garritia;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.CloudEndpoint;
import app.device.DownloadCallback;
import app.device.Downloader;
import app.device.ErrorCode2;

import app.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class GoogleDriveDownloader implements Downloader {
    /**
     * Identifying values stored by start and passed back unchanged in every callback;
     * downloadWithRetry works from its own parameters, so calling it directly reports whatever the
     * last start stored.
     */
    String accountId,fileName,parentId,fileId;
    File targetFile;
    private Logger log = Logger.getLogger("GoogleDriveDownloader");
    /**
     * Time of the last progress post, kept across downloads on the same instance; it starts at 0,
     * so the first chunk of the first download is reported at once.
     */
    private long lastProgressTime = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshed at the start of each attempt and on every progress post, and exposed through
     * getLastActivityTime.
     */
    private long lastActivityTime = 0;

    @Override
    public void start(String accountId, String accessToken, String fileId, String name, String parentId, File targetFile, DownloadCallback callback) {
        this.accountId=accountId;
        this.fileName=name;
        this.parentId=parentId;
        this.fileId=fileId;
        this.targetFile=targetFile;

        // Runs the whole download synchronously on the caller's thread; only the callback
        // notifications are handed to the main thread.
        downloadWithRetry(accessToken, fileId, targetFile, callback);
    }

    @Override
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void downloadWithRetry(
            @NonNull String accessToken,
            @NonNull String fileId,
            @NonNull File targetFile,
            @NonNull DownloadCallback callback
    ) {
        // Allows four attempts in total: attempt 0 plus retries 1, 2 and 3, with no pause between
        // them.
        int maxRetry = 3;
        for (int attempt = 0; attempt <= maxRetry; attempt++) {
            lastActivityTime = System.currentTimeMillis();

            if (attempt > 0) {
                log.info("GoogleDrive retry download (" + attempt + "); fileId = "+fileId +"; name = "+targetFile.getName());
            }
            // A null callback cannot receive a posted error, so it is thrown to the caller
            // instead. The other argument checks post an error and return without retrying.
            if (callback == null) {
                throw new IllegalArgumentException("callback cannot be null");
            }
            if (TextUtils.isEmpty(accessToken)) {
                postError(callback, new IllegalArgumentException("accessToken cannot be empty"), ErrorCode2.TokenError);
                return;
            }
            if (TextUtils.isEmpty(fileId)) {
                postError(callback, new IllegalArgumentException("fileId cannot be empty"), ErrorCode2.UNKNOWN);
                return;
            }
            if (targetFile == null) {
                postError(callback, new IllegalArgumentException("targetFile cannot be null"), ErrorCode2.UNKNOWN);
                return;
            }
            // Made absolute so that getParentFile below yields the containing directory even when
            // a bare file name was passed.
            targetFile = targetFile.getAbsoluteFile();
            if (targetFile.isDirectory()) {
                postError(callback, new IllegalArgumentException("targetFile cannot be a directory"), ErrorCode2.UNKNOWN);
                return;
            }
            File tempFile = null;
            try {
                FileInfo fileInfo = fetchFileInfo(accessToken, fileId);
                // canDownload is a Boolean, so only an explicit false in the metadata stops here;
                // a missing capability (null) lets the download go on.
                if (Boolean.FALSE.equals(fileInfo.canDownload)) {
                    throw new IllegalStateException("当前账号没有下载该文件的权限");
                }
                String mimeType = fileInfo.mimeType;
                if (FOLDER_MIME_TYPE.equals(mimeType)) {
                    throw new IllegalArgumentException("fileId 指向的是文件夹，文件夹不能直接下载");
                }

                ExportFormat exportFormat = getExportFormat(mimeType);
                // Workspace types can only be fetched here through export, so any google-apps type
                // other than the five mapped in getExportFormat is refused; folders were already
                // rejected above.
                if (isGoogleAppsMimeType(mimeType) && exportFormat == null) {
                    throw new IllegalArgumentException("暂不支持下载该 Google Workspace 文件类型：" + mimeType);
                }

                File parent = targetFile.getParentFile();
                // The second exists check covers the directory being created by someone else
                // between the first check and mkdirs, in which case mkdirs returns false.
                if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
                    throw new IllegalStateException("无法创建下载目录：" + parent.getAbsolutePath());
                }

                // Bytes go to "<name>.part" next to the target, so a failed attempt leaves the
                // existing target untouched; a leftover part file is removed first.
                tempFile = new File(parent, targetFile.getName() + ".part");
                if (tempFile.exists() && !tempFile.delete()) {
                    throw new IllegalStateException("无法清理旧的临时文件：" + tempFile.getAbsolutePath());
                }

                // try-with-resources closes the stream before moveToTarget, so the buffered bytes
                // are written out and the file is no longer held open when it is renamed.
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                    String downloadUrl;
                    if (exportFormat != null) {
                        downloadUrl = buildExportUrl(fileId, exportFormat.mimeType);
                    } else {
                        downloadUrl = buildDownloadUrl(fileId);
                    }
                    downloadToStream(accessToken, downloadUrl, outputStream, tempFile, callback);
                    outputStream.flush();
                }

                moveToTarget(tempFile, targetFile);
                postSuccess(callback, targetFile);
                return;
            } catch (Exception ex) {
                // Classification inspects the disk through tempFile. If the failure came before
                // tempFile was assigned (metadata, permission or type checks), tempFile is null
                // and only socket errors are recognised.
                ErrorCode2 errorType=classifyError(tempFile,ex);
                log.error("GoogleDrive download failed; ErrorType = "+errorType+"; ex = "+ex.getMessage());

                // Removes the partial file on every failure, so each retry starts from an empty
                // part file.
                try {
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                boolean isEnoughSpace=(errorType==ErrorCode2.NotEnoughSpace);
                boolean isWritable=(errorType==ErrorCode2.FailedWriteToVolume);

                // Space and write failures stop at once, because another attempt would meet the
                // same disk state. Other errors are retried until the last attempt; for example,
                // four SocketTimeoutExceptions in a row post NetworkErrorInDownload after attempt
                // 3.
                if (attempt == maxRetry || isEnoughSpace || isWritable) {
                    postError(callback, ex,errorType);
                    return;
                }
            }
        }
    }

    /**
     * The checks run in order: file writability, directory, free space, then socket type. A
     * timeout on a volume with 50 MiB free is therefore reported as NotEnoughSpace. An exception
     * raised by the checks themselves falls through to UNKNOWN.
     */
    public ErrorCode2 classifyError(File tempFile, Exception ex) {
        try {
            if (tempFile == null) {
                return (ex instanceof SocketTimeoutException || ex instanceof SocketException)
                        ? ErrorCode2.NetworkErrorInDownload : ErrorCode2.UNKNOWN;
            }
            if (!FileUtil.isWritable(tempFile)) {
                return ErrorCode2.FailedWriteToVolume;
            }

            File dir = tempFile.getParentFile();
            if (dir == null || !dir.exists() || !FileUtil.canWriteDir(dir)) {
                return ErrorCode2.FailedWriteToVolume;
            }

            if (!hasEnoughSpace(tempFile)) {
                return ErrorCode2.NotEnoughSpace;
            }

            if (ex instanceof SocketTimeoutException ||
                    ex instanceof SocketException) {
                return ErrorCode2.NetworkErrorInDownload;
            }
        } catch (Exception e) {
                log.error("GoogleDrive getCloudErrorType failed; ex = "+e.getMessage());
        }

        return ErrorCode2.UNKNOWN;
    }

    private boolean hasEnoughSpace(File file) {
         if(file == null){
             return true;
         }
         // The threshold is 1024 * 1024 * 100 = 104,857,600 bytes, which fits in an int.
         // getFreeSpace reports the partition holding the file, so 80 MiB free counts as not
         // enough even for a small download.
         return file.getFreeSpace() > (1024 * 1024 * 100);
    }

    private void downloadToStream(
            @NonNull String accessToken,
            @NonNull String downloadUrl,
            @NonNull OutputStream outputStream,
            @NonNull File tempFile,
            @NonNull DownloadCallback callback
    ) throws IOException {
        // Accept is octet-stream for both media and export URLs; the connection is closed in the
        // finally block whatever happens.
        HttpURLConnection connection = openConnection(downloadUrl, accessToken, "application/octet-stream");
        try {
            checkResponse(connection);

            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                // Copies in 32 KiB chunks; downloadedBytes is a running total, not a per-chunk
                // count.
                byte[] buffer = new byte[32 * 1024];
                int readCount;
                long downloadedBytes = 0;
                while ((readCount = inputStream.read(buffer)) != -1) {
                    // Checked before each write, so a removed download folder ends the transfer
                    // with an IOException.
                    if(!tempFile.getParentFile().exists()){
                        throw new IOException("Download folder is not exist.");
                    }
                    outputStream.write(buffer, 0, readCount);
                    downloadedBytes += readCount;

                    //每500毫秒上报一次进度
                    if (System.currentTimeMillis() - lastProgressTime > 500) {
                        lastProgressTime = System.currentTimeMillis();
                        postProgress(callback, downloadedBytes);
                    }
                }
                // Gives the exact final total even when the last chunks fell inside the 500 ms
                // window. For example, with reads at t=1000 (reported) and t=1200 (skipped), this
                // call reports both chunks.
                postProgress(callback, downloadedBytes);
            }
        } catch (Exception ex) {
            Log.e("GoogleDriveDownloader", "Download failed", ex);
            // Rethrown unchanged after logging, so classifyError still sees the original
            // SocketException or SocketTimeoutException type.
            throw ex;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Turns any non-2xx status into an IOException such as "Google Drive API request failed (HTTP
     * 403): <message>". Since this is not a socket exception, it is classified by disk state or as
     * UNKNOWN and then retried.
     */
    private void checkResponse(@NonNull HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            return;
        }

        String errorBody = "";
        try (InputStream errorStream = connection.getErrorStream()) {
            if (errorStream != null) {
                errorBody = readStream(errorStream);
            }
        }

        String message = extractErrorMessage(errorBody);
        StringBuilder builder = new StringBuilder();
        builder.append("Google Drive API request failed (HTTP ").append(responseCode).append(')');
        if (!TextUtils.isEmpty(message)) {
            builder.append(": ").append(message);
        }
        throw new IOException(builder.toString());
    }

    private boolean isGoogleAppsMimeType(@Nullable String mimeType) {
        // The prefix also matches folders; downloadWithRetry rejects folders before it calls this.
        return mimeType != null && mimeType.startsWith(GOOGLE_APPS_MIME_ROOT);
    }

    /**
     * Maps the five supported Workspace types to an export format; returns null for any other
     * type, which for non-Workspace files means a direct media download.
     */
    @Nullable
    private ExportFormat getExportFormat(@Nullable String mimeType) {
        if (GOOGLE_DOC_MIME_TYPE.equals(mimeType)) {
            return new ExportFormat(DOCX_MIME_TYPE);
        }
        if (GOOGLE_SHEET_MIME_TYPE.equals(mimeType)) {
            return new ExportFormat(XLSX_MIME_TYPE);
        }
        if (GOOGLE_SLIDE_MIME_TYPE.equals(mimeType)) {
            return new ExportFormat(PPTX_MIME_TYPE);
        }
        if (GOOGLE_DRAWING_MIME_TYPE.equals(mimeType)) {
            return new ExportFormat(PDF_MIME_TYPE);
        }
        if (GOOGLE_SCRIPT_MIME_TYPE.equals(mimeType)) {
            return new ExportFormat(SCRIPT_JSON_MIME_TYPE);
        }
        return null;
    }

    /**
     * Prefers error.message from a JSON error body. A non-JSON body, or JSON without that message,
     * falls back to the trimmed body cut to 500 characters plus "...". An empty body gives null,
     * so checkResponse adds no detail.
     */
    @Nullable
    private String extractErrorMessage(@NonNull String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                String errorMessage = error.optString("message", null);
                if (!TextUtils.isEmpty(errorMessage)) {
                    return errorMessage;
                }
            }
        } catch (Exception ignored) {
            // Fallback to plain text message
        }
        String trimmed = body.trim();
        if (trimmed.length() > 500) {
            return trimmed.substring(0, 500) + "...";
        }
        return trimmed;
    }

    private void notifyProgress(@NonNull DownloadCallback callback, long downloadedBytes) {
        callback.onProgress(accountId,fileName,parentId,fileId,targetFile, downloadedBytes);
    }

    private void notifySuccess(@NonNull DownloadCallback callback, @NonNull File targetFile) {
        callback.onSuccess(accountId,fileName,parentId,fileId,targetFile);
    }

    private void notifyError(@NonNull DownloadCallback callback, @NonNull Exception exception, ErrorCode2 errorCode) {
        callback.onError(accountId,fileName,parentId,fileId,targetFile, false, exception, errorCode);
    }

    /**
     * Each post wraps the matching notify call in a main-thread post. Only progress refreshes
     * lastActivityTime.
     */
    private void postProgress(@NonNull DownloadCallback callback, long downloadedBytes) {
        lastActivityTime = System.currentTimeMillis();
        mainHandler.post(() -> notifyProgress(callback, downloadedBytes));
    }

    private void postSuccess(@NonNull DownloadCallback callback, @NonNull File targetFile) {
        mainHandler.post(() -> notifySuccess(callback, targetFile));
    }

    private void postError(@NonNull DownloadCallback callback, @NonNull Exception exception, ErrorCode2 errorCode) {
        mainHandler.post(() -> notifyError(callback, exception,errorCode));
    }

    /**
     * Shared prefix of every Workspace MIME type, used by isGoogleAppsMimeType.
     */
    private static final String GOOGLE_APPS_MIME_ROOT = "application/vnd.google-apps.";

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String GOOGLE_DOC_MIME_TYPE = "application/vnd.google-apps.document";
    private static final String GOOGLE_SHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";
    private static final String GOOGLE_SLIDE_MIME_TYPE = "application/vnd.google-apps.presentation";
    private static final String GOOGLE_DRAWING_MIME_TYPE = "application/vnd.google-apps.drawing";
    private static final String GOOGLE_SCRIPT_MIME_TYPE = "application/vnd.google-apps.script";

    private static final String DOCX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String PPTX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    private static final String PDF_MIME_TYPE = "application/pdf";
    private static final String SCRIPT_JSON_MIME_TYPE = "application/vnd.google-apps.script+json";

    /**
     * Requests only id, mimeType and capabilities(canDownload). A missing mimeType or unparseable
     * JSON becomes an IOException; IOExceptions thrown inside are rethrown as they are, not
     * wrapped a second time.
     */
    private FileInfo fetchFileInfo(
            @NonNull String accessToken,
            @NonNull String fileId
    ) throws IOException {
        String metadataUrl = buildMetadataUrl(fileId);
        HttpURLConnection connection = openConnection(metadataUrl, accessToken, "application/json");
        try {
            checkResponse(connection);

            String responseBody;
            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                responseBody = readStream(inputStream);
            }

            try {
                JSONObject json = new JSONObject(responseBody);
                String mimeType = json.optString("mimeType", null);
                if (TextUtils.isEmpty(mimeType)) {
                    throw new IOException("Google Drive API response does not contain mimeType");
                }

                Boolean canDownload = null;
                JSONObject capabilities = json.optJSONObject("capabilities");
                // Left null unless the capability is present and non-null, which is the case
                // downloadWithRetry lets through.
                if (capabilities != null && capabilities.has("canDownload") && !capabilities.isNull("canDownload")) {
                    canDownload = capabilities.optBoolean("canDownload");
                }
                return new FileInfo(mimeType, canDownload);
            } catch (IOException ioException) {
                throw ioException;
            } catch (Exception e) {
                throw new IOException("Unable to parse Google Drive API response", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * alt=media asks for the file content instead of its metadata, and supportsAllDrives lets
     * files in shared drives resolve. The base URL passes through CloudEndpoint.url.
     */
    private String buildDownloadUrl(@NonNull String fileId) {
        Uri uri = Uri.parse(CloudEndpoint.url("https://www.googleapis.com/drive/v3/files"))
                .buildUpon()
                .appendPath(fileId)
                .appendQueryParameter("alt", "media")
                .appendQueryParameter("supportsAllDrives", "true")
                .build();
        return uri.toString();
    }

    /**
     * Export URL: the Workspace file is converted on the server to targetMimeType, for example a
     * document to DOCX.
     */
    private String buildExportUrl(@NonNull String fileId, @NonNull String targetMimeType) {
        Uri uri = Uri.parse(CloudEndpoint.url("https://www.googleapis.com/drive/v3/files"))
                .buildUpon()
                .appendPath(fileId)
                .appendPath("export")
                .appendQueryParameter("mimeType", targetMimeType)
                .build();
        return uri.toString();
    }

    private String buildMetadataUrl(@NonNull String fileId) {
        Uri uri = Uri.parse(CloudEndpoint.url("https://www.googleapis.com/drive/v3/files"))
                .buildUpon()
                .appendPath(fileId)
                .appendQueryParameter("supportsAllDrives", "true")
                .appendQueryParameter("fields", "id,mimeType,capabilities(canDownload)")
                .build();
        return uri.toString();
    }

    /**
     * Only configures the request; it is sent when getResponseCode or getInputStream is first
     * called. A gap of more than 15 s between reads raises SocketTimeoutException, which is
     * classified as a network error and retried.
     */
    @NonNull
    private HttpURLConnection openConnection(
            @NonNull String downloadUrl,
            @NonNull String accessToken,
            @NonNull String accept) throws IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "GoogleDriveDownloader");
        return connection;
    }

    @NonNull
    private String readStream(@NonNull InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int len;
        while ((len = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, len);
        }
        return builder.toString();
    }

    /**
     * Metadata needed before downloading: the MIME type, which picks media or export, and the
     * optional download permission.
     */
    private static class FileInfo {
        private final String mimeType;
        @Nullable
        private final Boolean canDownload;

        private FileInfo(@NonNull String mimeType, @Nullable Boolean canDownload) {
            this.mimeType = mimeType;
            this.canDownload = canDownload;
        }
    }

    /**
     * Target MIME type for the export URL; a null ExportFormat means the raw bytes are fetched.
     */
    private static class ExportFormat {
        private final String mimeType;

        private ExportFormat(@NonNull String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /**
     * 用临时文件替换目标文件
     *
     * 已有目标文件时先备份为 .backup，替换成功后删除备份；
     * 替换失败时尝试用备份恢复原目标文件。
     */
    private void moveToTarget(@NonNull File tempFile, @NonNull File targetAbsoluteFile) {
        // With no existing target, a single rename is enough and no backup is made.
        if (!targetAbsoluteFile.exists()) {
            if (tempFile.renameTo(targetAbsoluteFile)) {
                return;
            }
            throw new IllegalStateException("下载完成，但临时文件重命名失败");
        }

        if (targetAbsoluteFile.isDirectory()) {
            throw new IllegalArgumentException("targetFile cannot be a directory");
        }

        File targetBackup = new File(targetAbsoluteFile.getParentFile(), targetAbsoluteFile.getName() + ".backup");
        // An existing .backup is not overwritten. The replace fails instead, and each retry fails
        // the same way while that file remains.
        if (targetBackup.exists()) {
            throw new IllegalStateException("目标文件的备份路径已存在：" + targetBackup.getAbsolutePath());
        }
        if (!targetAbsoluteFile.renameTo(targetBackup)) {
            throw new IllegalStateException("无法备份已有的目标文件：" + targetAbsoluteFile.getAbsolutePath());
        }
        if (tempFile.renameTo(targetAbsoluteFile)) {
            targetBackup.delete();
        } else {
            // The backup is renamed back so the original target survives; both branches still
            // throw, so the error path and retry logic run.
            if (!targetBackup.renameTo(targetAbsoluteFile)) {
                throw new IllegalStateException("临时文件重命名失败，且无法恢复原目标文件");
            }
            throw new IllegalStateException("下载完成，但临时文件重命名失败");
        }

    }
}
