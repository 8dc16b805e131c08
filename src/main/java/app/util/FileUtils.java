package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;

/** File helpers that the app's screens and managers share; each member is the one its callers use. */
public class FileUtils {

    /**
     * Copies source over target, making target's directory when missing. Returns false on any
     * failure.
     */
    public static boolean copyFile(File source, File target) {
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            Files.copy(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One multipart/form-data part named File that carries the file's bytes, opened by the
     * boundary; the part that follows it writes the next boundary.
     */
    public static byte[] buildFilePart(File file, String boundary) throws IOException {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.write(("--" + boundary + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Disposition: form-data; name=File; filename=\"" + file.getName() + "\"\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8));
        part.write(Files.readAllBytes(file.toPath()));
        part.write("\r\n".getBytes(StandardCharsets.UTF_8));
        return part.toByteArray();
    }

    /** MIME type from the file name's extension; "application/octet-stream" when it is unknown. */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension == null || extension.isEmpty()) {
            int dot = path.lastIndexOf('.');
            extension = dot >= 0 ? path.substring(dot + 1) : "";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    /** True for a missing or empty file, and for an image whose size cannot be read. */
    public static boolean isInvalidFile(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return true;
        }
        if (getMimeType(file.getAbsolutePath()).startsWith("image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            return options.outWidth <= 0 || options.outHeight <= 0;
        }
        return false;
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** The last segment of a path or URL. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The text after the last '.' of the name, e.g. "jpg" for "a.b.jpg"; "" for a null name or one
     * without a '.'.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The whole file as UTF-8 text. */
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes text as UTF-8 over the file, making its directory when missing. */
    public static void writeText(String text, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** True for a UUID in its canonical 8-4-4-4-12 hex form. */
    public static boolean isValidUuid(String text) {
        try {
            return text != null && UUID.fromString(text).toString().equalsIgnoreCase(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The name's extension after the last dot, lower case; "" when there is none. */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** The type the file's analytics events carry: its MIME type. */
    public static String getFileType(String path) {
        return getMimeType(path);
    }

    /** The list icon for a MIME type: photo, video, music, pdf or any other file. */
    public static int getFileIconRes(String mimeType) {
        if (mimeType.startsWith("image")) {
            return R.drawable.item_icon_photo;
        } else if (mimeType.startsWith("video")) {
            return R.drawable.item_icon_video;
        } else if (mimeType.startsWith("audio")) {
            return R.drawable.item_icon_music;
        } else if (mimeType.equals("application/pdf")) {
            return R.drawable.item_icon_pdf;
        }
        return R.drawable.item_icon_file;
    }

    /**
     * True for a file inside one of the album's photo folders (the app's Pictures folder on a
     * volume), where the album screen shows it.
     */
    public static boolean isAlbumFile(File file) {
        return file.getAbsolutePath().contains("/" + Environment.DIRECTORY_PICTURES + "/");
    }

    /** The picture embedded in an audio file (album art), or null when it has none. */
    public static Bitmap getAudioCover(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Told by MultipleFileDownloader about one download: url is the task's key, dataType the
     * caller's tag for the kind of file.
     */
    public interface DownloadListener2 {
        void onAddToList(String url, int dataType);

        void onPrepared(String url, int dataType, long downloadId);

        void onProgress(String url, int dataType, float progress, long downloadedSize, long fileSize);

        void onComplete(String url, int dataType, String savedName);

        void onFailed(String url, int dataType);
    }

    public static boolean isUrl(String value) {
        return value != null && (value.regionMatches(true, 0, "http://", 0, 7) || value.regionMatches(true, 0, "https://", 0, 8));
    }

    /** Moves source to target (rename, else copy and delete); true when target then exists. */
    public static boolean moveFile(File source, File target) {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        if (source.renameTo(target)) {
            return true;
        }
        if (copyFile(source, target)) {
            source.delete();
            return target.exists();
        }
        return false;
    }

    /** Removes a download of the system's DownloadManager (and its file). */
    public static void removeDownload(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            manager.remove(downloadId);
        }
    }

    /** The name with the characters a file name can't hold replaced by '_'. */
    public static String buildSavedName(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /** True for an image file whose size the platform's decoder can't read. */
    public static boolean isUnsupportedImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth <= 0 || options.outHeight <= 0;
    }

    /** Asks whether the user wants to tell about a download that doesn't start; yes opens the feedback screen. */
    public static void showFeedbackPrompt(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.download_feedback_prompt)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(new Intent()
                        .setClassName(activity, "com.obtazo.swiftlink.mirror.tv.Activity.FeedBackActivity")))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Progress of a download started by downloadFile; called on the download's polling thread. */
    public interface DownloadListener {
        void onComplete();

        void onFailed();

        void onPaused();

        void onPending();

        void onProgress(int progress, long downloadedSize, long totalSize);
    }

    /** Id of the DownloadManager download that downloadFile started last; -1 when none runs. */
    private static volatile long currentDownloadId = -1;

    /** The last path segment of a URL without its query, e.g. "a.apk" for "https://h/x/a.apk?v=2". */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            path = url;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Downloads url through the system DownloadManager into the app's external files directory of
     * dirType, under the URL's last path segment, and reports its progress to listener every half
     * second until it succeeds or fails.
     */
    public static void downloadFile(final Context context, String url, String mimeType, String dirType, final DownloadListener listener) {
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.setDestinationInExternalFilesDir(context, dirType, getFileNameFromUrl(url));
        final long id = manager.enqueue(request);
        currentDownloadId = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean running = true;
                while (running) {
                    Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
                    if (cursor == null || !cursor.moveToFirst()) {
                        // removed by cancelDownload
                        if (cursor != null) {
                            cursor.close();
                        }
                        listener.onFailed();
                        return;
                    }
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    cursor.close();
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        running = false;
                        if (currentDownloadId == id) {
                            currentDownloadId = -1;
                        }
                        listener.onComplete();
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        running = false;
                        listener.onFailed();
                    } else if (status == DownloadManager.STATUS_PAUSED) {
                        listener.onPaused();
                    } else if (status == DownloadManager.STATUS_PENDING) {
                        listener.onPending();
                    } else {
                        listener.onProgress(total > 0 ? (int) (done * 100 / total) : 0, done, total);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    /** Removes the download that downloadFile started last, with its partial file. */
    public static void cancelDownload(Context context) {
        long id = currentDownloadId;
        if (id != -1 && context != null) {
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
            currentDownloadId = -1;
        }
    }

    /**
     * Hands the APK to the app that answers the given action (the file explorer installs it), as
     * a content URI of the app's file provider that it may read.
     */
    public static void installApk(Context context, File apkFile, String action) {
        Intent intent = new Intent(action);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
