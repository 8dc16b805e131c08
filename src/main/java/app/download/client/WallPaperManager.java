/*
 * Keeps the list of album themes shown to the user: six fixed local-album entries, followed by
 * wallpaper folders read from a JSON manifest cached in the app's files directory. init loads the
 * cached manifest and, once storage permission holds, fetches the server manifest on a background
 * thread. A newer server version triggers thumbnail zip downloads and blocks until they end; only
 * then is the manifest saved, the themes rebuilt and the listener told. Wallpaper files and zips
 * are queued through MultipleFileDownloader with this object as listener, and the callbacks route
 * by data type: 100 for thumbnail zips in thumbnailTasks, 101 for DownloadItem entries in
 * downloadItems.
 */
package app.download.client;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumItem;
import com.obtazo.swiftlink.mirror.tv.album.MultipleFileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.album.http.ApiClient;
import app.album.http.ResourceFolder;
import app.album.http.ResourceManifest;

import org.apache.log4j.Logger;

import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.LocaleUtils;
import app.util.PermissionUtil;
import app.util.TaskResult;
import app.util.ZipUtil;
import app.util.DownloadState;
import app.volume.VolumeManager;

public class WallPaperManager implements FileUtils.DownloadListener2 {
    /**
     * Volatile so the double-checked creation in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile WallPaperManager instance;
    /**
     * Told through onAlbumsChanged only after a newer server manifest has been saved and the
     * themes rebuilt.
     */
    private AlbumChangeListener listener;
    private Logger logger = Logger.getLogger("WallPaperManager");

    /**
     * Set by init or filled lazily by getContext from the application; init treats a non-null
     * value as already initialized.
     */
    Context context = null;
    /**
     * True once storage permission was seen and the server load started; retryInit uses it so that
     * load happens at most once.
     */
    boolean initialized = false;

    /**
     * Created once by getThemeItems; the first six entries are the fixed local albums and
     * everything after index 5 is rebuilt from the manifest.
     */
    List<ThemeItem> themeItems = null;
    ThemeItem allAlbumItem = null;
    ThemeItem photoAlbumItem = null;
    ThemeItem videoAlbumItem = null;
    ThemeItem photoFromFileItem = null;
    ThemeItem videoFromFileItem = null;
    ThemeItem musicFromFileItem = null;

    /**
     * Wallpaper downloads in flight, keyed by taskKey; copy-on-write, so the loops here walk a
     * snapshot and may remove entries while iterating.
     */
    List<DownloadItem> downloadItems = new CopyOnWriteArrayList<>();

    /**
     * Manifest read from wallpaper.json in the files directory, replaced by the server manifest
     * only after its thumbnails are all in place.
     */
    ResourceManifest localWallpaperList = null;
    /**
     * Last manifest fetched from the server, kept even when its version is not newer than the
     * local one.
     */
    ResourceManifest serverWallpaperList = null;

    /**
     * Thumbnail zip downloads still pending or waiting for a retry; an entry is removed only when
     * its zip has been moved and unzipped.
     */
    List<ThumbnailDownloadInfo> thumbnailTasks = new CopyOnWriteArrayList<>();

    /**
     * Maps a wallpaper download's taskKey to the reference id reported in onPrepared, so
     * stopDownload can remove that download later.
     */
    Map<String, Long> downloadIds = new ConcurrentHashMap<>();

    private WallPaperManager() {
    }

    public static WallPaperManager getInstance() {
        if (instance == null) {
            synchronized (WallPaperManager.class) {
                if (instance == null) {
                    instance = new WallPaperManager();
                }
            }
        }
        return instance;
    }

    /**
     * Android 13 and later count as permitted without a check; older versions need
     * WRITE_EXTERNAL_STORAGE to be granted.
     */
    private boolean hasStoragePermission() {
        return (AlbumFileManager.isAndroid13OrLater() ||
                PermissionUtil.checkPermissionGranted(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE"));
    }

    /**
     * Only the file name is URL-encoded, not the folder; for folder "nature" and file "sea
     * view.jpg" the result is the base URL plus "nature/sea%20view.jpg".
     */
    public String buildDownloadUrl(final String folderName, final String fileName) {
        return getBaseUrl() + folderName + "/" + Uri.encode(fileName);
    }

    /**
     * Resolves the local thumbnail for a wallpaper file:
     * wallpaper/thumbnail/<version>/<folder>/<name with its extension changed to .jpg>. For
     * version "3", folder "nature" and "sea.png" it looks for thumbnail/3/nature/sea.jpg. Returns
     * that path when it exists, also when the folder cannot be listed; otherwise it scans the
     * folder for a case-insensitive match and returns null when none matches or there is no
     * context.
     */
    public String getThumbnailPath(final String version, final String folder, final String fileName) {

        File wallPaperDir = getAndCreateRootFolder();
        if (wallPaperDir != null) {
            String ext = FileUtils.getExtension(fileName);
            String realName = fileName;
            if (ext != null && !ext.isEmpty()) {
                // String.replace swaps every occurrence of ".<ext>" in the name, not only the
                // trailing one.
                realName = fileName.replace("." + ext, ".jpg");
            }

            File fileImage = new File(wallPaperDir, "thumbnail/" + version + "/" + folder + "/" + realName);
            if (fileImage.exists()) {
                return fileImage.getAbsolutePath();
            }

            // listFiles gives null when the folder is missing or unreadable, so the expected path
            // is returned even though no file exists there.
            File[] fileList = new File(wallPaperDir, "thumbnail/" + version + "/" + folder).listFiles();
            if (fileList == null) {
                return fileImage.getAbsolutePath();
            }

            for (File f : fileList) {
                // Comparing whole absolute paths ignoring case finds "SEA.JPG" when "sea.jpg" was
                // asked for.
                if (f.getAbsolutePath().equalsIgnoreCase(fileImage.getAbsolutePath())) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Name under which a thumbnail zip is saved, e.g. "nature" gives "nature.zip".
     */
    public String getZipName(final String folder) {
        return folder + ".zip";
    }

    /**
     * Thumbnail zips sit under a "thumbnail/" folder of the base URL, e.g. "nature" gives base +
     * "thumbnail/nature.zip".
     */
    public String getZipUrl(final String folder) {
        return getBaseUrl() + "thumbnail/" + folder + ".zip";
    }

    /**
     * The wallpaper server: the setting "wallpaper.base.url" (a system property) points it
     * elsewhere, e.g. at the stand-in on this machine (stubs/java/stubs/server/ResourceServer).
     */
    String getBaseUrl() {
        Context context = getContext();
        if (context == null) {
            // Without a context the same property lookup is made, so the result matches the path
            // below.
            return System.getProperty("wallpaper.base.url", "https://www.tv-resources.example/resource/wallpaper/");
        }
        LocaleUtils.getLanguage(context);

        return System.getProperty("wallpaper.base.url", "https://www.tv-resources.example/resource/wallpaper/");
    }

    /**
     * Loads the cached manifest first, so themes can show before the network answers, then starts
     * the server check only when storage permission holds; without it, retryInit must be called
     * later. Exceptions are logged and swallowed.
     */
    public void init(Context context) {
        try {
            // Returns at once when context is already set, including when getContext filled it
            // lazily, so repeated calls load nothing twice.
            if (this.context != null) {
                return;
            }
            this.context = context;
            loadDataFromLocal();
            if (hasStoragePermission()) {
                this.initialized = true;
                loadDataFromServerAsync();
                // Builds the six fixed theme entries and the cached wallpaper themes.
                getThemeItems();
            } else {
                logger.info("WallPaperManager init: No Write Permission");
            }
        } catch (Exception e) {
            logger.info("WallPaperManager - init, exception  = " + e);
        }
    }

    /**
     * Second chance for the server load after permission is granted; does nothing once initialized
     * is true or while permission is still missing.
     */
    public void retryInit() {
        if (!this.initialized && hasStoragePermission()) {
            this.initialized = true;
            loadDataFromServerAsync();
            getThemeItems();
        }
    }

    /**
     * Queues one wallpaper download unless an item with the same taskKey (compared ignoring case)
     * is already in flight; null items and empty keys are ignored. The item is tracked before the
     * download starts so the type-101 callbacks can find it by URL.
     */
    public void addDownload(DownloadItem itemInfo) {
        if (itemInfo == null) {
            return;
        }
        String uri = itemInfo.taskKey;
        if (uri == null || uri.isEmpty()) {
            return;
        }
        DownloadItem item = findDownloadItem(uri);
        if (item != null) {
            return;
        }
        downloadItems.add(itemInfo);
        String fileName = itemInfo.fileName;

        // The item's subDir is the downloader's directory name, and type 101 routes progress and
        // completion back to this item.
        downloadFile(itemInfo.taskKey, fileName, itemInfo.subDir, 101);
    }

    public void cancelDownload(String uri) {
        MultipleFileDownloader.getInstance().cancelDownloadTaskByKey(uri);
    }

    /**
     * Returns Failed for a null item or empty key; otherwise the downloader's own result for that
     * key.
     */
    public TaskResult retryDownload(DownloadItem downloadItem) {
        if (downloadItem == null) {
            logger.info("retryDownload failed, the itemInfo is null");
            return TaskResult.Failed;
        }
        String uri = downloadItem.taskKey;
        if (uri == null || uri.isEmpty()) {
            logger.info("retryDownload failed, the uri is null");
            return TaskResult.Failed;
        }
        return MultipleFileDownloader.getInstance().retryDownload(uri);
    }

    /**
     * Drops every in-flight item whose subDir equals the album key after refreshing it; matches
     * are collected first and removed in one call.
     */
    public void refreshAfterDelete(String albumKey) {
        try {
            if (downloadItems != null && downloadItems.size() > 0) {
                List<DownloadItem> removeItems = new ArrayList<>();
                for (DownloadItem item : downloadItems) {
                    if (item.subDir.equals(albumKey)) {
                        removeItems.add(item);
                        item.refresh();
                    }
                }
                if (removeItems.size() > 0) {
                    downloadItems.removeAll(removeItems);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on refreshAfterDelete, ex = " + ex.getMessage());
        }
    }

    /**
     * Runs refreshAfterDelete for each folder of the cached manifest; does nothing when there is
     * no manifest or it is empty.
     */
    public void refreshAllAfterDelete() {
        try {
            if (localWallpaperList == null || localWallpaperList.contents == null || localWallpaperList.contents.size() <= 0) {
                return;
            }
            for (ResourceFolder folder : localWallpaperList.contents) {
                refreshAfterDelete(folder.folder);
            }
        } catch (Exception ex) {
            logger.error("Exception on refreshAfterDelete, ex = " + ex.getMessage());
        }
    }

    /**
     * Returns filesDir/wallpaper, creating it if needed, or null without a context; a failed
     * mkdirs is not reported here.
     */
    private File getAndCreateRootFolder() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        File wallPaperFolder = new File(context.getFilesDir(), "wallpaper");
        if (!wallPaperFolder.exists()) {
            wallPaperFolder.mkdirs();
        }
        return wallPaperFolder;
    }

    /**
     * Reads wallpaper.json line by line and parses it into localWallpaperList. A missing file
     * leaves the field unchanged; read or parse errors are logged and leave it as the parser left
     * it.
     */
    public void loadDataFromLocal() {
        logger.info("LoadDataFromLocal start");
        Context context = getContext();
        if (context == null) {
            return;
        }
        File wallPaperFolder = new File(getAndCreateRootFolder(), "wallpaper.json");
        if (wallPaperFolder.exists()) {
            try {
                FileInputStream fis = null;
                fis = new FileInputStream(wallPaperFolder);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder builder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped while joining, which JSON parsing does not need.
                    builder.append(line);
                }
                reader.close();
                localWallpaperList = JsonUtils.fromJson(builder.toString(), ResourceManifest.class);
                if (localWallpaperList != null) {
                    int version = localWallpaperList.version;
                    // Logged count stays -1 when the manifest has no contents list.
                    int count = -1;
                    if (localWallpaperList.contents != null) {
                        count = localWallpaperList.contents.size();
                    }
                    logger.info("WallPaper local version: " + localWallpaperList.version + "; count = " + count);
                }
            } catch (Exception ex) {
                logger.error("Exception on LoadDataFromLocal, ex = " + ex);
            }

        } else {
            logger.info("WallPaper file is not exist");
        }
    }

    /**
     * Runs loadDataFromServer on a new thread, since that method waits for network fetches and
     * polls thumbnail downloads with sleeps.
     */
    public void loadDataFromServerAsync() {
        logger.info("LoadDataFromServer start");
        Context context = getContext();
        if (context == null) {
            return;
        }
        new Thread(()->{
            loadDataFromServer();
        }).start();
    }

    /**
     * Fetches the server manifest and, when its version is newer than the cached one, downloads
     * the thumbnails into thumbnail/<version>. For local 3 and server 3 nothing more happens; for
     * server 4 thumbnails go to thumbnail/4. The manifest is written to disk only after every
     * thumbnail zip is in place, so a failed run keeps the old version and the next run tries
     * again.
     */
    private void loadDataFromServer() {
        try {
            String jsonUrl = getBaseUrl() + "wallpaper.json";
            logger.info("LoadDataFromServer check url = " + jsonUrl);
            ResourceManifest manifest = ApiClient.fetchResourceManifest(jsonUrl, "*/*");
            // An empty or unreadable server answer leaves both manifests untouched.
            if (manifest == null || manifest.contents == null || manifest.contents.size() <= 0) {
                logger.info("LoadDataFromServer: Get nothing from server.");
                return;
            }
            serverWallpaperList = manifest;
            int version = serverWallpaperList.version;
            int count = -1;
            if (serverWallpaperList.contents != null) {
                count = serverWallpaperList.contents.size();
            }
            logger.info("WallPaper from server, version = " + version + "; count = " + count);
            // With no cached manifest any server version counts as newer.
            if (localWallpaperList != null && localWallpaperList.version >= serverWallpaperList.version) {
                return;
            }
            logger.info("WallPaper will update to version(" + version + ")");

            // Serialized before the downloads so the exact fetched manifest is what gets saved
            // later.
            String strParam = JsonUtils.toJson(serverWallpaperList);
            File wallPaperFolder = getAndCreateRootFolder();
            if (wallPaperFolder == null) {
                logger.error("The wallPaperDir from getAndCreateRootFolder is null; return;");
                return;
            }
            File thumbnailDir = new File(wallPaperFolder, "thumbnail/" + version);
            if (!thumbnailDir.exists()) {
                thumbnailDir.mkdirs();
            }
            // Checked again because mkdirs can fail without throwing.
            if (!thumbnailDir.exists()) {
                logger.error("The thumbnailVersionDir(" + thumbnailDir.getAbsolutePath() + ") is not exist, return;");
                return;
            }

            // Blocks this thread until every thumbnail zip has finished or run out of retries.
            boolean isSuccess = downloadThumbnails(serverWallpaperList, thumbnailDir.getAbsolutePath());
            logger.debug("downloadThumbnails: isSuccess = " + isSuccess);
            if (isSuccess) {
                File file = new File(wallPaperFolder, "wallpaper.json");
                FileOutputStream out = new FileOutputStream(file);
                out.write(strParam.getBytes());
                out.close();
                logger.debug("WallPaper save to: " + file.getAbsolutePath());
                // Swapped in only after the file write, so the in-memory manifest never runs ahead
                // of the one on disk.
                localWallpaperList = serverWallpaperList;
                updateBackgroundWallPaperInfo();
                if (listener != null) {
                    listener.onAlbumsChanged();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateBackgroundWallPaperInfo() {
        logger.debug("updateBackgroundWallPaperInfo: The new version is " + localWallpaperList.version);
        reloadAlbumThemes();
    }

    /**
     * Rebuilds the wallpaper theme entries after the six fixed ones. Without a usable manifest it
     * adds a single LOADING_THEME placeholder. Otherwise each folder is kept when the device is
     * portrait and the folder is horizontal, or the device is landscape and the folder is not
     * horizontal, and gets the thumbnails of its first two files as top and bottom previews.
     * Errors, including a themeItems list not yet created, are logged and swallowed.
     */
    private void reloadAlbumThemes() {
        try {
            MirrorApplication mirrorApplication = MirrorApplication.getInstance();
            boolean isPortrait = mirrorApplication.isPortrait();
            if (localWallpaperList == null || localWallpaperList.contents == null || localWallpaperList.contents.size() <= 0) {
                // Removing index 6 until the size is 6 leaves exactly the fixed album entries.
                while (themeItems.size() > 6) {
                    themeItems.remove(6);
                }

                Context context = getContext();
                String text_Loading = (context != null) ? context.getString(R.string.wallpaper) : "Wallpaper";

                ThemeItem item = new ThemeItem("LOADING_THEME", text_Loading, "", "", false);
                themeItems.add(item);
                return;
            }

            // Keep the six built-in album entries and rebuild the wallpaper themes after them
            while (themeItems.size() > 6) {
                themeItems.remove(6);
            }
            for (ResourceFolder item : localWallpaperList.contents) {
                // Equivalent to keeping an item only when isPortrait equals item.isHorizontal().
                if (!((isPortrait && item.isHorizontal()) || (!isPortrait && !item.isHorizontal()))) {
                    continue;
                }
                String thumbnailTop = "";
                String thumbnailBottom = "";
                if (item.files != null && item.files.size() > 0) {
                    thumbnailTop = getThumbnailPath("" + localWallpaperList.version, item.thumbnailFolder, FileUtils.getFileName(item.files.get(0)));

                    if (item.files.size() > 1) {
                        thumbnailBottom = getThumbnailPath("" + localWallpaperList.version, item.thumbnailFolder, FileUtils.getFileName(item.files.get(1)));
                    }
                }
                // The folder's display name comes from its translation for the current context.
                String name = item.translation.localize(getContext());
                ThemeItem themeItem = new ThemeItem(item.folder, name, thumbnailTop, thumbnailBottom, item.isVideo());
                themeItems.add(themeItem);
            }

        } catch (Exception ex) {
            logger.error("reloadAlbumThemes Exception: " + ex);
        }
    }

    /**
     * Queues one zip per distinct thumbnailFolder whose folder lacks any of the listed files, then
     * polls the pending tasks once a second. Returns true when nothing needed downloading or every
     * queued zip was unpacked, false when any task is left after its retries.
     */
    private boolean downloadThumbnails(ResourceManifest manifest, String wallPaperVersionFolder) {
        boolean isSuccess = true;
        if (manifest == null || manifest.contents == null || manifest.contents.size() <= 0) {
            return isSuccess;
        }

        int bodyCount = manifest.contents.size();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bodyCount; i++) {
            ResourceFolder item = manifest.contents.get(i);
            if (item == null) {
                continue;
            }
            // Several manifest folders can share one thumbnail folder; it is checked and
            // downloaded only once.
            if (names.contains(item.thumbnailFolder)) {
                continue;
            }
            names.add(item.thumbnailFolder);

            File thumbnailFolder = new File(wallPaperVersionFolder, item.thumbnailFolder);
            if (!thumbnailFolder.exists()) {
                thumbnailFolder.mkdirs();
            }

            boolean needDownload = false;
            if (item.files != null && item.files.size() > 0) {
                for (String img : item.files) {
                    File fileImage = new File(thumbnailFolder, FileUtils.getFileName(img));
                    // Presence is tested with the file's own name; one missing file fetches the
                    // whole zip for that folder.
                    if (!fileImage.exists()) {
                        needDownload = true;
                        break;
                    }
                }
            }
            if (needDownload) {
                String uri = getZipUrl(item.thumbnailFolder);
                String zipFileName = getZipName(item.thumbnailFolder);
                ThumbnailDownloadInfo downloadInfo = new ThumbnailDownloadInfo(uri, zipFileName, thumbnailFolder.getAbsolutePath());
                // The task is listed before the download starts so onComplete and onFailed can
                // find it by URL.
                thumbnailTasks.add(downloadInfo);
                downloadFile(uri, zipFileName, "Thumbnail", 100);
            }
        }
        // Wait until every thumbnail task is finished, retrying failed ones up to four times
        while (thumbnailTasks != null && thumbnailTasks.size() > 0) {
            boolean hasTask = false;
            boolean hasFailedTask = false;
            for (ThumbnailDownloadInfo task : thumbnailTasks) {
                if (!task.done) {
                    hasTask = true;
                }
                // failCount rises on each failed result, so a task gets its first try plus at most
                // three retries: after the fourth failure failCount is 4 and it is left alone.
                if (task.done && task.state == DownloadState.NotExist && task.failCount < 4) {
                    task.done = false;
                    downloadFile(task.uri, task.fileName, "Thumbnail", 100);
                    hasFailedTask = true;
                }
            }
            // While any task is not done, sleep a second and poll again.
            if (hasTask) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (Exception ex2) {
                }
            }
            // With nothing running and nothing restarted, the remaining tasks have used up their
            // retries.
            if (!hasFailedTask) {
                break;
            }
        }
        // Successful tasks are removed in onComplete, so any entry left here means a failure.
        if (thumbnailTasks.size() > 0) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Queues a download into the Downloads directory with this object as listener; the MIME type
     * comes from the lower-cased file name and dataType selects how the callbacks treat the
     * result.
     */
    private void downloadFile(final String uri, final String fileName, final String dirName, int dataType) {
        String extName = FileUtils.getMimeType(fileName.toLowerCase());
        MultipleFileDownloader.getInstance().addDownloadTask(
                getContext(),
                uri,
                extName,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
                dirName,
                dataType,
                this
        );
    }

    /**
     * Case-insensitive URL match against pending thumbnail tasks; null when none matches.
     */
    public ThumbnailDownloadInfo findThumbnailTask(String uri) {
        for (ThumbnailDownloadInfo task : thumbnailTasks) {
            if (task.uri.equalsIgnoreCase(uri)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Case-insensitive match on taskKey; null when the list is empty or nothing matches.
     */
    private DownloadItem findDownloadItem(String uri) {
        if (downloadItems != null && downloadItems.size() > 0) {
            for (DownloadItem downloadItem : downloadItems) {
                if (downloadItem.taskKey.equalsIgnoreCase(uri)) {
                    return downloadItem;
                }
            }
        }
        return null;
    }

    @Override
    public void onProgress(String uri, int dataItemType, float percent, long currentSize, long totalSize) {
        // Only wallpaper downloads report progress; thumbnail zips are tracked by completion
        // alone.
        if (dataItemType == 101) {
            DownloadItem downloadItem = findDownloadItem(uri);
            if (downloadItem != null) {
                downloadItem.setPercentProgress(percent);
            }
        }
    }

    @Override
    public void onComplete(String uri, int dataItemType, String savedName) {
        logger.info("WallPaperManager onComplete, url = " + uri + "; dataType = " + dataItemType + "; savedName = " + savedName);
        // A completed thumbnail zip is moved and unzipped by setResult; the task is dropped only
        // if that worked, otherwise it stays for the retry loop in downloadThumbnails.
        if (dataItemType == 100) {
            ThumbnailDownloadInfo downloadInfo = null;
            if (thumbnailTasks != null && thumbnailTasks.size() > 0) {
                downloadInfo = findThumbnailTask(uri);
            }
            if (downloadInfo != null) {
                downloadInfo.savedName = savedName;
                downloadInfo.setResult(true);
                if (downloadInfo.state == DownloadState.Exist) {
                    thumbnailTasks.remove(downloadInfo);
                }
            }
        } else if (dataItemType == 101) {
            // A finished wallpaper takes the saved name, is moved out of Downloads with success,
            // then stops being tracked along with its reference id.
            DownloadItem downloadItem = findDownloadItem(uri);
            if (downloadItem != null) {
                downloadItem.downloadFileName = savedName;
                downloadItem.moveFromDownloads(getContext(), true);
                downloadItems.remove(downloadItem);
            }
            removeDownloadId(uri);
        }
    }

    @Override
    public void onPrepared(String uri, int dataItemType, long refId) {
        logger.info("WallPaperManager onPrepared, url = " + uri + "; dataType = " + dataItemType + "; downloadId = " + refId);
        // Keeps the reference id of wallpaper downloads only, for stopDownload.
        if (dataItemType == 101) {
            try {
                downloadIds.put(uri, refId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onAddToList(String uri, int dataItemType) {
        logger.info("WallPaperManager onAddToList, url = " + uri + "; dataType = " + dataItemType);
    }

    @Override
    public void onFailed(String uri, int dataItemType) {
        logger.info("WallPaperManager onFailed, url = " + uri + "; dataType = " + dataItemType);
        // A failed thumbnail zip is marked done with NotExist and counted, which lets
        // downloadThumbnails retry it.
        if (dataItemType == 100) {
            ThumbnailDownloadInfo downloadInfo = null;
            if (thumbnailTasks != null && thumbnailTasks.size() > 0) {
                downloadInfo = findThumbnailTask(uri);
            }
            if (downloadInfo != null) {
                downloadInfo.setResult(false);
            }

        } else if (dataItemType == 101) {
            // A failed wallpaper is handed to moveFromDownloads with false and then forgotten,
            // like a completed one.
            DownloadItem downloadItem = findDownloadItem(uri);
            if (downloadItem != null) {
                downloadItem.moveFromDownloads(getContext(), false);
                downloadItems.remove(downloadItem);
            }
            removeDownloadId(uri);
        }
    }

    /**
     * Returns null without a context when the list was never built. The six fixed album entries
     * are created once, in this order, and must stay first because reloadAlbumThemes keeps exactly
     * the first six. Previews of the fixed entries are refreshed on every call.
     */
    public List<ThemeItem> getThemeItems() {
        Context context = getContext();
        if (context == null) {
            return themeItems;
        }

        if (themeItems == null) {
            themeItems = new CopyOnWriteArrayList<>();
            allAlbumItem = new ThemeItem("MY_ALBUM_ALL", context.getString(R.string.my_album_all), "", "", false);
            themeItems.add(allAlbumItem);

            photoAlbumItem = new ThemeItem("MY_ALBUM_PHOTO", context.getString(R.string.my_album_photo), "", "", false);
            themeItems.add(photoAlbumItem);

            videoAlbumItem = new ThemeItem("MY_ALBUM_VIDEO", context.getString(R.string.my_album_video), "", "", true);
            themeItems.add(videoAlbumItem);

            photoFromFileItem = new ThemeItem("MY_ALBUM_FROM_FILE_PHOTO", context.getString(R.string.my_photo_from_file), "", "", false);
            themeItems.add(photoFromFileItem);

            videoFromFileItem = new ThemeItem("MY_ALBUM_FROM_FILE_VIDEO", context.getString(R.string.my_video_from_file), "", "", true);
            themeItems.add(videoFromFileItem);

            musicFromFileItem = new ThemeItem("MY_ALBUM_FROM_FILE_MUSIC", context.getString(R.string.my_music_from_file), "", "", false);
            themeItems.add(musicFromFileItem);

            reloadAlbumThemes();
        }

        reloadDefaultTheme();

        return themeItems;
    }

    /**
     * Refreshes the preview of each fixed album from its current files: the first two files give
     * top and bottom previews. Photo-type albums store file paths, video albums only set video
     * flags, and the from-file albums also record whether they have any files.
     */
    private void reloadDefaultTheme() {
        try {
            if (allAlbumItem != null) {
                List<File> fileList = AlbumFileManager.getInstance().getFileList("MY_ALBUM_ALL", true);
                allAlbumItem.setTopThumbnail("");
                allAlbumItem.setBottomThumbnail("");
                allAlbumItem.setTopVideo(false);
                allAlbumItem.setBottomVideo(false);
                if (fileList != null && fileList.size() > 0) {
                    // Counted as an image when the MIME type starts with "image" or the extension
                    // maps to Photo; anything else is shown as a video preview.
                    boolean top = FileUtils.getMimeType(fileList.get(0).getAbsolutePath()).startsWith("image")
                            || AlbumFileManager.MediaType.getMimeTypeByExtension(fileList.get(0).getAbsolutePath()) == AlbumFileManager.MediaType.Photo
                    ;
                    if (top) {
                        allAlbumItem.setTopThumbnail(fileList.get(0).getAbsolutePath());
                    } else {
                        allAlbumItem.setTopVideo(true);
                    }

                    if (fileList.size() > 1) {
                        boolean bottom = FileUtils.getMimeType(fileList.get(1).getAbsolutePath()).startsWith("image")
                                || AlbumFileManager.MediaType.getMimeTypeByExtension(fileList.get(1).getAbsolutePath()) == AlbumFileManager.MediaType.Photo
                        ;
                        if (bottom) {
                            allAlbumItem.setBottomThumbnail(fileList.get(1).getAbsolutePath());
                        } else {
                            allAlbumItem.setBottomVideo(true);
                        }
                    }
                }
            }
            if (photoAlbumItem != null) {
                List<File> fileList = AlbumFileManager.getInstance().getFileList("MY_ALBUM_PHOTO", true);
                photoAlbumItem.setTopThumbnail("");
                photoAlbumItem.setBottomThumbnail("");
                if (fileList != null && fileList.size() > 0) {
                    photoAlbumItem.setTopThumbnail(fileList.get(0).getAbsolutePath());
                    if (fileList.size() > 1) {
                        photoAlbumItem.setBottomThumbnail(fileList.get(1).getAbsolutePath());
                    }
                }
            }
            if (videoAlbumItem != null) {
                List<File> fileList = AlbumFileManager.getInstance().getFileList("MY_ALBUM_VIDEO", true);
                videoAlbumItem.setTopVideo(false);
                videoAlbumItem.setBottomVideo(false);
                // count is the list size, or 0 for a null or empty list.
                int count = ((fileList == null ? 0 : fileList.size()) > 0) ? fileList.size() : 0;
                if (count > 0) {
                    videoAlbumItem.setTopVideo(true);
                    if (count > 1) {
                        videoAlbumItem.setBottomVideo(true);
                    }
                }
            }
            if (photoFromFileItem != null) {
                List<File> fileList = AlbumFileManager.getInstance().getFileList("MY_ALBUM_FROM_FILE_PHOTO", true);
                photoFromFileItem.setTopThumbnail("");
                photoFromFileItem.setBottomThumbnail("");
                if (fileList != null && fileList.size() > 0) {
                    photoFromFileItem.setHasFiles(true);
                    photoFromFileItem.setTopThumbnail(fileList.get(0).getAbsolutePath());
                    if (fileList.size() > 1) {
                        photoFromFileItem.setBottomThumbnail(fileList.get(1).getAbsolutePath());
                    }
                } else {
                    photoFromFileItem.setHasFiles(false);
                }
            }
            if (videoFromFileItem != null) {
                List<File> fileList = AlbumFileManager.getInstance().getFileList("MY_ALBUM_FROM_FILE_VIDEO", true);
                videoFromFileItem.setTopVideo(false);
                videoFromFileItem.setBottomVideo(false);
                int count = ((fileList == null ? 0 : fileList.size()) > 0) ? fileList.size() : 0;
                if (count > 0) {
                    videoFromFileItem.setHasFiles(true);
                    videoFromFileItem.setTopVideo(true);
                    if (count > 1) {
                        videoFromFileItem.setBottomVideo(true);
                    }
                } else {
                    videoFromFileItem.setHasFiles(false);
                }
            }
        } catch (Exception ex) {
            logger.error("reloadDefaultTheme Exception: " + ex);
        }
        // This block runs outside the try above, so exceptions from it reach the caller of
        // getThemeItems.
        if (musicFromFileItem != null) {
            List<File> fileList = AlbumFileManager.getInstance().getMusicFiles("MY_ALBUM_FROM_FILE_MUSIC");
            musicFromFileItem.setTopThumbnail("");
            musicFromFileItem.setBottomThumbnail("");
            int count = (fileList != null && fileList.size() > 0) ? fileList.size() : 0;
            if (count > 0) {
                musicFromFileItem.setHasFiles(true);
                musicFromFileItem.setTopThumbnail(fileList.get(0).getAbsolutePath());
                if (fileList.size() > 1) {
                    musicFromFileItem.setBottomThumbnail(fileList.get(1).getAbsolutePath());
                }
            } else {
                musicFromFileItem.setHasFiles(false);
            }
        }
    }

    /**
     * Case-insensitive test for the key of the all-albums entry.
     */
    public static boolean isAllAlbumKey(String value) {
        return "MY_ALBUM_ALL".equalsIgnoreCase(value);
    }

    /**
     * Lists the files of the wallpaper folder whose name matches theme, ignoring case. Relative
     * entries become URLs through buildDownloadUrl; an in-flight DownloadItem for that URL is
     * reused so its progress shows, otherwise a new one is made under the wallpaper volume
     * directory with the local thumbnail path. With filterOnDownloaded only downloaded items are
     * returned; errors give the items gathered so far.
     */
    public List<AlbumItem> getAlbumFileItems(String theme, boolean filterOnDownloaded) {
        List<AlbumItem> results = new ArrayList<>();
        try {
            ResourceFolder wallpaperItem = findWallpaperItem(theme);
            if (wallpaperItem != null) {
                for (String uri : wallpaperItem.files) {
                    String fileName = FileUtils.getFileName(uri);
                    if (!FileUtils.isUrl(uri)) {
                        uri = buildDownloadUrl(theme, fileName);
                    }
                    DownloadItem item = findDownloadItem(uri);
                    if (item == null) {
                        String rootDir = VolumeManager.getInstance().getWallpaperDir().getAbsolutePath();
                        item = new DownloadItem(
                                rootDir,
                                theme,
                                fileName,
                                uri,
                                wallpaperItem.isVideo(),
                                getThumbnailPath("" + localWallpaperList.version, wallpaperItem.thumbnailFolder, fileName)
                        );
                    }
                    AlbumItem albumItem = new AlbumItem(
                            item
                    );

                    if (!filterOnDownloaded || item.isDownloaded()) {
                        results.add(albumItem);
                    }
                }
            }

        } catch (Exception ex) {
            logger.error("getAlbumFileItems Exception: " + ex);
        }
        return results;
    }

    /**
     * Looks up a manifest folder by its folder name ignoring case; null when there is no manifest
     * or no match.
     */
    private ResourceFolder findWallpaperItem(String uri) {
        if (localWallpaperList != null && localWallpaperList.contents != null && localWallpaperList.contents.size() > 0) {
            for (ResourceFolder item : localWallpaperList.contents) {
                if (item.folder.equalsIgnoreCase(uri)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void setListener(AlbumChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Falls back to the application context when init has not set one, so later init calls see a
     * context and return early.
     */
    public Context getContext() {
        if (context == null) {
            context = MirrorApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    /**
     * Inner class so it can use the manager's logger and context. done means the last attempt has
     * ended; state and failCount record how it ended.
     */
    public class ThumbnailDownloadInfo {
        public String uri;
        public String fileName;
        public String savedName;
        public String folderPath;
        public int failCount;
        public boolean done;
        public DownloadState state;

        public ThumbnailDownloadInfo(final String uri, final String fileName, final String folderPath) {
            this.uri = uri;
            this.fileName = fileName;
            this.folderPath = folderPath;
            failCount = 0;
            done = false;
            state = DownloadState.NotExist;
        }

        /**
         * On success, looks for savedName in the app's external Downloads folder, moves it to
         * folderPath/fileName and unzips it there; success needs the move and at least one
         * unzipped file. Any other outcome sets NotExist and adds one to failCount. done is set
         * last so the polling loop sees a finished state.
         */
        public void setResult(boolean isSuccess) {
            logger.debug("ThumbnailDownloadInfo - setResult, isSuccess = " + isSuccess + "; mUri = " + uri);

            boolean success = false;
            if (isSuccess) {
                Context context = getContext();
                if (context != null) {
                    File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadFolder, savedName);
                    if (file.exists()) {
                        File thumbnailZipFile = new File(folderPath, fileName);
                        boolean isMoved = FileUtils.moveFile(file, thumbnailZipFile);

                        logger.info("ThumbnailDownloadInfo - moveFile, result = " + isMoved + "; mUri:" + uri + "; exist = " + thumbnailZipFile.exists());

                        if (isMoved && thumbnailZipFile.exists()) {
                            try {

                                ArrayList<File> fileList = ZipUtil.unzip(thumbnailZipFile, folderPath);
                                success = (fileList != null && fileList.size() > 0);

                                logger.info("ThumbnailDownloadInfo - unzipAllToCurrentFolder, isSuccess = " + success + "; mUri:" + uri);

                            } catch (Exception ex) {
                                logger.error("Exception on upZipSelectedFile, ex = " + ex + "; mUri:" + uri);
                            }
                        }
                    }
                }
            }

            if (success) {
                state = DownloadState.Exist;
            } else {
                state = DownloadState.NotExist;
                failCount += 1;
            }
            done = true;
        }
    }

    /**
     * Removes the download whose reference id was recorded in onPrepared; keys without a recorded
     * id are ignored.
     */
    public void stopDownload(String taskKey) {
        if (downloadIds.containsKey(taskKey)) {
            try {
                long downloadId = downloadIds.get(taskKey);
                FileUtils.removeDownload(getContext(), downloadId);
            } catch (Exception e) {
                logger.error("Error on stopDownload; ex = " + e);
            }
        }
    }

    /**
     * Forgets the reference id once a wallpaper download has completed or failed.
     */
    private void removeDownloadId(String taskKey) {
        try {
            logger.info("Remove Download Item url = " + taskKey);
            downloadIds.remove(taskKey);
        } catch (Exception e) {
            logger.error("Error on remove download item, ex=" + e);
        }
    }

    /**
     * Asks the downloader to cancel tasks keyed by each folder name of the cached manifest;
     * nothing happens without one.
     */
    public void cancelThemeDownload() {
        logger.info("cancelThemeDownload");
        if (localWallpaperList == null || localWallpaperList.contents == null || localWallpaperList.contents.size() <= 0) {
            return;
        }

        for (ResourceFolder item : localWallpaperList.contents) {
            cancelDownload(item.folder);
        }
    }

    /**
     * Cancels and drops every in-flight item whose rootDir starts with prefix, returning whether
     * any matched.
     */
    public boolean removeItemsByPrefix(String prefix) {
        List<DownloadItem> removedList = new ArrayList<>();
        boolean isRemoved = false;
        if (downloadItems != null && downloadItems.size() > 0) {
            for (DownloadItem downloadItem : downloadItems) {
                if (downloadItem.rootDir.startsWith(prefix)) {
                    isRemoved = true;
                    downloadItem.cancel();
                    removedList.add(downloadItem);
                }
            }
        }
        if (removedList.size() > 0) {
            downloadItems.removeAll(removedList);
        }
        return isRemoved;
    }
}
