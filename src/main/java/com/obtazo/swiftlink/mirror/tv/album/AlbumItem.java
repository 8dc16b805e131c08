/*
 * Wraps one album entry and lazily fills in its pixel size and, for videos, its duration. The
 * entry is either a local file or a DownloadItem from a remote source. When a DownloadItem is
 * present it takes over: getFile, isExists and getFileState all read from it, and the local file
 * and exists flag are used only otherwise. Video size comes from VideoDataManager's cached
 * metadata, and photo size from decoding only the bitmap bounds. getWidth and getHeight retry this
 * on every call while the value is still zero, and download calls are passed to the DownloadItem
 * and do nothing for local entries.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.graphics.BitmapFactory;

import app.device.CloudFolder;
import app.download.client.DownloadItem;
import app.download.client.DownloadListener;
import app.util.DownloadState;
import app.util.FileUtils;
import app.util.TaskResult;

import java.io.File;

import org.apache.log4j.Logger;

public class AlbumItem {

    private Logger logger = Logger.getLogger("FileItem");
    File file;
    DownloadItem serverItem;
    int width = 0;
    int height = 0;
    /**
     * Set once at construction from the disk and changed only through setExists; server entries
     * ignore it and ask the DownloadItem instead.
     */
    private boolean exists;
    AlbumFileManager.MediaType mediaType;
    VideoTimeInfo videoInfo = null;
    private CloudFolder mediaExtra = null;

    public AlbumItem(File file, AlbumFileManager.MediaType mediaType) {
        this(file, mediaType, true);
    }

    public AlbumItem(File file, AlbumFileManager.MediaType mediaType, boolean autoInit) {
        this(file, mediaType, autoInit, null);
    }

    /**
     * autoInit governs only video probing; a photo is measured whenever its file exists, whatever
     * autoInit says, and an Other type is left unmeasured until a getter asks.
     */
    public AlbumItem(File file, AlbumFileManager.MediaType mediaType, boolean autoInit, CloudFolder mediaExtra) {
        this.file = file;
        this.mediaType = mediaType;
        exists = file != null && file.exists();
        this.mediaExtra = mediaExtra;
        if (this.file != null) {
            if (file.exists()) {
                if (autoInit) {
                    if (this.mediaType == AlbumFileManager.MediaType.Video) {
                        initVideoData();
                    }
                }
                if (this.mediaType == AlbumFileManager.MediaType.Photo) {
                    initPhotoData();
                }
            }
        }
    }

    /**
     * No file is read here: the type follows isResumable (resumable gives Video, otherwise Photo),
     * and the file and size are resolved later through the DownloadItem.
     */
    public AlbumItem(DownloadItem serverItem) {
        this.serverItem = serverItem;
        mediaType = serverItem.isResumable() ? AlbumFileManager.MediaType.Video : AlbumFileManager.MediaType.Photo;
    }

    private void initMediaData() {
        File file = getFile();
        if (file != null && file.exists()) {
            // Only the Other type is resolved again from the MIME type and file name; a known
            // Photo or Video type is used as it stands.
            AlbumFileManager.MediaType type = mediaType == AlbumFileManager.MediaType.Other ?
                    AlbumFileManager.MediaType.fromMimeType((FileUtils.getMimeType(file.getAbsolutePath())), file.getName()) : mediaType;
            if (type == AlbumFileManager.MediaType.Video) {
                initVideoData();
            }
            if (type == AlbumFileManager.MediaType.Photo) {
                initPhotoData();
            }
        }
    }

    private void initPhotoData() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight from the file
            // header without holding the pixels in memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFile().getAbsolutePath(), options);
            width = options.outWidth;
            height = options.outHeight;
        } catch (Exception ex) {
            logger.error("Exception on initPhotoData ex = " + ex);
        }

    }

    /**
     * A null argument, or any exception such as a null File on either side, counts as changed.
     * Server entries also count as changed when their downloaded state differs. Local entries
     * count as changed only when their paths differ, so two items for the same path, one existing
     * and one not, give false.
     */
    public boolean isFileChanged(AlbumItem fileItem) {
        if (fileItem == null) {
            return true;
        }
        try {
            File file1 = getFile();
            File file2 = fileItem.getFile();
            if (isFromServer()) {
                if (!file1.getAbsolutePath().equals(file2.getAbsolutePath())
                        || (isExists() != fileItem.isExists())) {
                    return true;
                }
                return false;
            }
            if (!file1.getAbsolutePath().equals(file2.getAbsolutePath())) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    public boolean isExists() {
        if (isFromServer()) {
            return serverItem.isDownloaded();
        }
        return exists;
    }

    public File getFile() {
        if (isFromServer()) {
            return serverItem.getFile();
        }
        return file;
    }

    /**
     * Local entries always report Exist, whether or not the file is still on disk.
     */
    public DownloadState getFileState() {
        if (serverItem != null) {
            return serverItem.status;
        }
        return DownloadState.Exist;
    }

    public int getHeight() {
        // Zero means not measured yet, so a file that yields no size is probed again on every
        // call.
        if (height == 0) {
            initMediaData();
        }
        return height;
    }

    public CloudFolder getMediaExtra() {
        return mediaExtra;
    }

    public DownloadItem getServerItem() {
        return serverItem;
    }

    public AlbumFileManager.MediaType getMediaType() {
        return mediaType;
    }

    public VideoTimeInfo getVideoInfo() {
        return videoInfo;
    }

    public int getWidth() {
        if (width == 0) {
            initMediaData();
        }
        return width;
    }

    public void initVideoData() {
        // videoInfo is replaced with a new object even when no metadata is found, which leaves its
        // width, height and duration at 0 and the item's own width and height unchanged.
        VideoMetadata metadata = VideoDataManager.getInstance().getVideoMetadata(getFile());
        try {
            videoInfo = new VideoTimeInfo();
            if (metadata != null) {
                try {
                    int width_c = metadata.getWidth();
                    int height_c = metadata.getHeight();
                    int rotation = metadata.getRotation();
                    int vW = width_c;
                    int vH = height_c;
                    if (rotation == 90 || rotation == 270) {
                        vW = height_c;
                        vH = width_c;
                    }
                    // Both the VideoTimeInfo and the item's own width and height are set, so
                    // getWidth and getHeight stop probing once a video reports a non-zero size.
                    videoInfo.width = vW;
                    width = vW;
                    videoInfo.height = vH;
                    height = vH;
                    videoInfo.duration = metadata.getDuration();
                } catch (Exception ex) {
                    logger.error("Exception on initVideoData: " + ex);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isFromServer() {
        return serverItem != null;
    }

    /**
     * The DownloadItem's task is returned only while the state is Downloading. Every other state,
     * and any local entry, is logged and gives Failed.
     */
    public TaskResult retryDownload() {
        if (serverItem != null) {
            DownloadItem fileItem = serverItem;
            DownloadState fileState = getFileState();
            if (fileState == DownloadState.Downloading) {
                return fileItem.getTask();
            }
        }
        logger.info("retryDownload failed; mServerFileItemInfo is null or getFileState() = " + getFileState());
        return TaskResult.Failed;
    }

    public void setDownloadListener(DownloadListener listener) {
        if (serverItem != null) {
            serverItem.setListener(listener);
        }
    }

    public void setExists(boolean value) {
        exists = value;
    }

    /**
     * A download starts only from NotExist, so calling this again while a download runs or after
     * it ends does not restart it.
     */
    public void downloadIfMissing() {
        if (serverItem != null && getFileState() == DownloadState.NotExist) {
            serverItem.startDownload();
        }
    }

}
