/*
 * Manages the background-music catalogue: a MusicList read from music.json in the app's "music"
 * folder, replaced by the server's list when its version is higher. It is turned into
 * FileTransferInfo rows with a "None" row at index 0. Missing tracks are fetched through
 * MultipleFileDownloader, with this object as the download listener. Each callback finds the
 * DownloadTask for its URL and updates the task and its row; on success the downloaded file is
 * copied into the music folder. It also resolves the music key stored in MirrorApplication to a
 * file or a display name. init must come first so that the context is set.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.album.http.ApiClient;
import app.album.http.MusicFile;
import app.album.http.MusicList;
import app.util.DownloadState;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.LocaleUtils;
import app.util.TaskResult;
import app.util.TaskState;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class MusicSelecterManager implements FileUtils.DownloadListener2 {
    private Logger logger = Logger.getLogger("MusicSelecterManager");

    Context context = null;
    /**
     * The list most recently loaded from disk or accepted from the server; rows are always built
     * from this one.
     */
    volatile MusicList localMusicList = null;
    volatile MusicList serverMusicList = null;
    /**
     * Null until first built; once set, it is replaced as a whole by loadMusicItems or
     * refreshMusicItems rather than edited.
     */
    volatile List<FileTransferInfo> musicItems = null;

    /**
     * One task per URL, because downloadMusic adds a task only when none exists. The copy-on-write
     * list lets downloader callbacks read it while other threads add or remove tasks.
     */
    List<DownloadTask> downloadTasks = new CopyOnWriteArrayList<>();

    private static volatile MusicSelecterManager instance;

    /**
     * Links one download URL to its catalogue row (possibly null) and forwards progress and state
     * to that row.
     */
    public class DownloadTask {
        public String savedName;
        FileTransferInfo item;
        public String url;
        public TaskState state;
        public float progress;

        public DownloadTask(FileTransferInfo item, String url) {
            this.item = item;
            this.url = url;
            this.state = TaskState.None;
            this.progress = 0;
        }

        public void setProgress(float progress) {
            this.progress = progress;
            if (this.item != null) {
                this.item.setProgress(progress);
            }
        }

        /**
         * Running, Pending and Paused show the row as Downloading. An error shows NotExist.
         * Success shows Exist only if savedName is found in the external downloads folder and
         * copying it to the row's absolutePath inside the music folder produced a file; otherwise
         * the row shows NotExist. Other states leave the row unchanged.
         */
        public void setState(TaskState state) {
            this.state = state;
            if (this.item != null) {
                DownloadState downloadState = DownloadState.NotExist;
                switch (state) {
                    case Running:
                    case Pending:
                    case Paused:
                        downloadState = DownloadState.Downloading;
                        this.item.setState(downloadState, state);
                        return;
                    case FinishWithError:
                        downloadState = DownloadState.NotExist;
                        break;
                    case FinishWithSuccess:
                        // Without a context the row keeps its previous state.
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }

                        File download_folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        File file = new File(download_folder, savedName);
                        if (file.exists()) {
                            File music_folder = getMusicFolder();
                            File item_file = new File(music_folder, this.item.absolutePath);
                            FileUtils.copyFile(file, item_file);
                            if (item_file.exists()) {
                                this.item.setState(DownloadState.Exist, state);
                                return;
                            }
                        }
                        break;
                    default:
                        return;
                }
                this.item.setState(downloadState, state);
            }
        }
    }

    /**
     * Runs on a worker thread from fetchMusicListAsync. A null or empty server list is ignored,
     * and any exception is only printed.
     */
    private void fetchMusicList() {
        try {
            String url = getMusicBaseUrl() + "music.json";
            MusicList musicList = ApiClient.fetchData(url);
            if (musicList != null && musicList.musicFiles != null && musicList.musicFiles.size() > 0) {
                serverMusicList = musicList;

                int version = serverMusicList.version;
                int count = -1;
                if (serverMusicList.musicFiles != null) {
                    count = serverMusicList.musicFiles.size();
                }
                logger.info("MusicList from server, version = " + version + "; count = " + count);

                // Replaced only when nothing is loaded or the server is newer. For example, local
                // 3 and server 4 saves the new list, while local 4 and server 4 keeps the local
                // one.
                if (localMusicList == null || localMusicList.version < serverMusicList.version) {
                    String json = JsonUtils.toJson(serverMusicList);
                    localMusicList = serverMusicList;

                    File dir = getMusicDirectory();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, "music.json");
                    FileOutputStream fos = new FileOutputStream(file);
                    // Saved so the next loadLocalMusicList starts from this version without the
                    // network.
                    fos.write(json.getBytes());
                    fos.close();
                    logger.info("MusicList save to: " + file.getAbsolutePath());

                    // 替换列表中对应记录
                    refreshMusicItems();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the first task whose URL matches key, ignoring case; removing during the loop is
     * allowed because the list is copy-on-write.
     */
    private void removeDownloadTask(String key) {
        if (downloadTasks != null && downloadTasks.size() > 0) {
            for (DownloadTask task : downloadTasks) {
                if (task.url.equalsIgnoreCase(key)) {
                    downloadTasks.remove(task);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds rows only when they were already built once, so callers of getMusicItems see the
     * new catalogue on their next call.
     */
    private void refreshMusicItems() {
        logger.debug("updateBackgroundMusicInfo: The new version is " + (localMusicList != null ? String.valueOf(localMusicList.version) : "none"));
        if (musicItems == null) {
            return;
        }

        List<FileTransferInfo> listNew = buildMusicItems();
        for (FileTransferInfo item : listNew) {
            // Forgets tasks for tracks that are still missing, so the next downloadMusic for that
            // URL starts a new download instead of retrying.
            if (item != null && item.state == DownloadState.NotExist) {
                removeDownloadTask(item.key);
            }
        }

        // 添加空记录
        FileTransferInfo noneItem = new FileTransferInfo();
        // Uses the context field directly, so it relies on init or getContext having set it.
        noneItem.fileName = context.getString(R.string.music_select_none);
        noneItem.absolutePath = "None";
        noneItem.key = "";
        noneItem.path = "";
        noneItem.state = DownloadState.NotExist;
        noneItem.failReason = TaskState.None;
        listNew.add(0, noneItem); // 插入到首位置

        musicItems = listNew;
    }

    private File getMusicDirectory() {
        Context context = getContext();
        if (context == null) {
           return null;
        }
        File dir = new File(context.getFilesDir(), "music");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private MusicSelecterManager() {
    }

    public static MusicSelecterManager getInstance() {
        if (instance == null) {
            synchronized (MusicSelecterManager.class) {
                if (instance == null) {
                    instance = new MusicSelecterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates one row per catalogue entry. absolutePath is the file name inside the music folder,
     * and key is the URL used for downloading and for findMusicItemByUrl. If an exception occurs,
     * the rows built so far are returned.
     */
    private List<FileTransferInfo> buildMusicItems() {
        List<FileTransferInfo> list = new ArrayList<>();
        if (localMusicList == null || localMusicList.musicFiles == null || localMusicList.musicFiles.size() <= 0) {
            return list;
        }

        try {
            File music_folder = getMusicFolder();
            for (MusicFile mf : localMusicList.musicFiles) {
                FileTransferInfo e = new FileTransferInfo();
                e.absolutePath = mf.getFileName();
                e.fileName = mf.localize(this.getContext());
                // For entries that are not present, the path is URL-encoded onto the base URL, so
                // "a b.mp3" becomes base plus "a%20b.mp3".
                e.key = mf.isPresent() ? mf.filePath : getMusicBaseUrl() + Uri.encode(mf.filePath);

                File exist_file = new File(music_folder, e.absolutePath);
                e.path = exist_file.getAbsolutePath();
                // A row is Exist only if its file is already in the music folder.
                e.state = exist_file.exists() ? DownloadState.Exist : DownloadState.NotExist;
                e.failReason = TaskState.None;

                list.add(e);
            }
        } catch (Exception ex) {
            logger.error("Exception on getListBackgroundMusicInfo, ex = " + ex);
        }

        return list;
    }

    public void reloadMusicItems(){
        // 更新空记录
        refreshMusicItems();
    }

    /**
     * Every progress report also sets Running, which moves a Pending row to Downloading.
     */
    @Override
    public void onProgress(String url, int dataType, float progress, long fileSize, long downloadedSize) {
        DownloadTask task = findDownloadTask(url);
        if (task == null) {
            return;
        }
        task.setState(TaskState.Running);
        task.setProgress(progress);
    }

    /**
     * name is the download URL, which is used to find the task that downloadMusic registered.
     */
    @Override
    public void onAddToList(String name, int dataType) {
        logger.info("MusicSelecterManager onAddToList, url = " + name + "; dataType = " + dataType);
        DownloadTask task = findDownloadTask(name);
        task.setState(TaskState.Pending);
    }

    @Override
    public void onComplete(String url, int dataType, String savedName) {
        logger.info("MusicSelecterManager onComplete, url = " + url + "; dataType = " + dataType + "; savedName = " + savedName);

        DownloadTask task = findDownloadTask(url);
        if (task == null) {
            return;
        }
        // Must be set before the state change, because the success branch of setState reads
        // savedName to locate the downloaded file.
        task.savedName = savedName;
        task.setState(TaskState.FinishWithSuccess);
    }

    @Override
    public void onPrepared(String url, int dataType, long downloadId) {
        logger.info("MusicSelecterManager onPrepared, url = " + url + "; dataType = " + dataType + "; downloadId = " + downloadId);
    }

    @Override
    public void onFailed(String url, int dataType) {
        logger.info("MusicSelecterManager onFailed, url = " + url + "; dataType = " + dataType);

        DownloadTask task = findDownloadTask(url);
        if (task == null) {
            return;
        }
        task.setState(TaskState.FinishWithError);
    }

    /**
     * Lines are joined without separators, which suits the JSON written by fetchMusicList. If the
     * file is missing, localMusicList keeps its current value.
     */
    public void loadLocalMusicList() {
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        File file = new File(getMusicDirectory(), "music.json");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                localMusicList = JsonUtils.fromJson(sb.toString(), MusicList.class);

                if (localMusicList != null) {
                    int version = localMusicList.version;
                    int count = -1;
                    if (localMusicList.musicFiles != null) {
                        count = localMusicList.musicFiles.size();
                    }
                    logger.info("MusicList local version: " + localMusicList.version + "; count = " + count);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            logger.info("MusicList file is not exist");
        }
    }

    public void fetchMusicListAsync() {
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        new Thread(() -> {
            fetchMusicList();
        }).start();
    }

    public void cancelMusicDownload() {
        logger.info("cancelMusicDownload");
        // "Music" is the group key that downloadMusic passes to addDownloadTask, so this cancels
        // music downloads only.
        MultipleFileDownloader.getInstance().cancelDownloadTaskByKey("Music");
    }

    /**
     * A key that names a catalogue file is reset to "None" when that file is not in the music
     * folder. Any other key is treated as a file path and is reset when no such file exists.
     */
    public void checkSelectedMusic() {
        String name = MirrorApplication.getInstance().getMusicSelectKey();
        if (localMusicList != null && localMusicList.musicFiles != null && localMusicList.musicFiles.size() > 0) {
            for (MusicFile mf : localMusicList.musicFiles) {
                if (name.equalsIgnoreCase(mf.getFileName())) {
                    File file = new File(getMusicFolder(), name);
                    if (!file.exists()) {
                        MirrorApplication.getInstance().setMusicSelectKey("None");
                    }
                    return;
                }
            }
        }
        try {
            File selected_file = new File(name);
            if (selected_file.exists()) {
                return;
            }
        } catch (Exception ex) {
            logger.error("Exception on getSelectedMusicFile, ex = " + ex);
        }
        MirrorApplication.getInstance().setMusicSelectKey("None");
    }

    /**
     * A URL that already has a task is retried through the downloader. Otherwise the task is
     * registered before the download is queued, so the first callback can find it.
     */
    public void downloadMusic(Activity activity, String url, String musicName) {
        try {
            if (isDownloading(url)) {
                logger.info("downloadMultipleFileByManager retry download, uri = " + url + "; name = " + musicName);
                TaskResult taskResult = MultipleFileDownloader.getInstance().retryDownload(url);
                MultipleFileDownloader.getInstance().showRetryDownloadToast(activity, taskResult);
            } else {
                FileTransferInfo item = findMusicItemByUrl(url);
                DownloadTask task = new DownloadTask(item, url);
                this.downloadTasks.add(task);
                logger.info("downloadMultipleFileByManager start download, uri = " + url + "; name = " + musicName);
                // The saved name comes from the lower-cased musicName, which setState later looks
                // up in the downloads folder.
                String fixedName = FileUtils.buildSavedName(musicName.toLowerCase());
                MultipleFileDownloader.getInstance().addDownloadTask(context, url, fixedName, Environment.DIRECTORY_DOWNLOADS, musicName, "Music", 0, this);
            }
        } catch (Exception ex) {
            logger.error("Music download Exception, ex = " + ex);
        }
    }

    /**
     * Matches rows by download URL, ignoring case. musicItems must already be built; the "None"
     * row has an empty key.
     */
    public FileTransferInfo findMusicItemByUrl(String url) {
        for (FileTransferInfo e : musicItems) {
            if (e.key.equalsIgnoreCase(url)) {
                return e;
            }
        }
        return null;
    }

    public DownloadTask findDownloadTask(String url) {
        for (DownloadTask t : downloadTasks) {
            if (t.url.equalsIgnoreCase(url)) {
                return t;
            }
        }
        return null;
    }

    public File getMusicDirectoryPublic() {
        return getMusicDirectory();
    }

    /**
     * Lazily falls back to the application context and caches it in the field.
     */
    public Context getContext() {
        if (context == null) {
            context = MirrorApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    public List<FileTransferInfo> getMusicItems() {
        return loadMusicItems(false);
    }

    /**
     * Returns the cached rows unless reload is set or none exist. A rebuild always puts the "None"
     * row at index 0, ahead of the catalogue rows.
     */
    public List<FileTransferInfo> loadMusicItems(boolean reload) {
        if (musicItems == null || reload) {
            musicItems = buildMusicItems();

            // 添加空记录
            FileTransferInfo noneItem = new FileTransferInfo();
            noneItem.fileName = context.getString(R.string.music_select_none);
            noneItem.absolutePath = "None";
            noneItem.key = "";
            noneItem.path = "";
            noneItem.state = DownloadState.NotExist;
            noneItem.failReason = TaskState.None;
            musicItems.add(0, noneItem); // 插入到首位置
        }
        return musicItems;
    }

    /**
     * Resolves the same "music" folder as getMusicDirectory, but logs exceptions and returns null.
     */
    public File getMusicFolder() {
        try {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            File dir = new File(context.getFilesDir(), "music");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } catch (Exception ex) {
            logger.error("getMusicFolder Exception, ex = " + ex);
        }
        return null;
    }

    /**
     * The music server: the setting "music.base.url" (a system property) points it elsewhere,
     * e.g. at the stand-in on this machine (stubs/java/stubs/server/ResourceServer).
     */
    String getMusicBaseUrl() {
        // The "music.base.url" system property overrides the server. Without it, the
        // simplified-Chinese region gets one host and every other region gets the default.
        Context context = getContext();
        if (context == null) {
            return System.getProperty("music.base.url", "https://www.media-site.example/resource/music/");
        }

        return System.getProperty("music.base.url", LocaleUtils.isSimplifiedChineseRegion(context) ? "https://cn.media-site.example/resource/music/" : "https://www.media-site.example/resource/music/");
    }

    /**
     * Tries the key as a full path first, then as a file name inside the music folder. It returns
     * null for "None", for missing files or on an exception.
     */
    public File getSelectedMusicFile() {
        try {
            String name = MirrorApplication.getInstance().getMusicSelectKey();
            if (!"None".equalsIgnoreCase(name)) {
                File selected_file = new File(name);
                if (selected_file.exists()) {
                    return selected_file;
                }
                selected_file = new File(getMusicFolder(), name);
                if (selected_file.exists()) {
                    return selected_file;
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on getSelectedMusicFile, ex = " + ex);
        }
        return null;
    }

    /**
     * Returns the localized title for a downloaded catalogue entry, or the file name for an
     * existing path. Otherwise it resets the key to "None" and returns the localized "none" text;
     * if something throws, the plain string "None" is returned.
     */
    public String getSelectedMusicName() {
        String result = "None";
        try {
            String name = MirrorApplication.getInstance().getMusicSelectKey();
            if (localMusicList != null && localMusicList.musicFiles != null && localMusicList.musicFiles.size() > 0) {
                for (MusicFile mf : localMusicList.musicFiles) {
                    if (name.equalsIgnoreCase(mf.getFileName())) {
                        File file = new File(getMusicFolder(), name);
                        if (file.exists()) {
                            return mf.localize(this.getContext());
                        }
                        MirrorApplication.getInstance().setMusicSelectKey("None");
                        return this.context.getString(R.string.music_select_none);
                    }
                }
            }
            try {
                File selected_file = new File(name);
                if (selected_file.exists()) {
                    return selected_file.getName();
                }
            } catch (Exception ex) {
                logger.error("Exception on getSelectedMusicFile, ex = " + ex);
            }
            MirrorApplication.getInstance().setMusicSelectKey("None");
            result = this.context.getString(R.string.music_select_none);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Only the first call that finds no context does anything. The local list is loaded before the
     * fetch starts, so the version check compares against it. Rows are built from the local list,
     * and if the fetch later accepts a newer list it rebuilds them.
     */
    public void init(Context context) {
        try {
            if (this.context == null) {
                this.context = context;

                // 加载本地歌单
                loadLocalMusicList();

                // 异步获取服务器歌单
                fetchMusicListAsync();

                // 歌单中的歌曲纪录
                getMusicItems();
            }
        } catch (Exception ex) {
            logger.error("Exception on MusicSelecterManager - init, ex = " + ex);
        }
    }

    /**
     * Stays true after a download finishes or fails, until refreshMusicItems removes the task.
     */
    public boolean isDownloading(String url) {
        return findDownloadTask(url) != null;
    }
}
