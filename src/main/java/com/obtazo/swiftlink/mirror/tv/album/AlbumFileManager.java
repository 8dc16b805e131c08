/*
 * Manages the files that paired devices send to this TV and serves them back through an HTTP API
 * and a raw socket protocol. Requests are routed by URI prefix to upload, list, delete and
 * thumbnail handlers. An upload takes two steps: an init call reserves a temp file under an upload
 * id kept in uploadInfoMap, then chunk calls append byte ranges until the last chunk hands the
 * file to a two-thread executor that compresses or renames it and triggers media scanning. Files
 * live in per-device folders, named after the device, under each volume's photo, video, music and
 * other roots. The query methods list those folders through shared filters and newest-first
 * comparators, while FileObservers on the same folders report changes to registered listeners.
 * init connects the media scanner and refreshes the volume list that every folder lookup reads.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import app.analytics.AnalyticsFacade;
import app.cloud2.Device2;
import app.album.http.AlbumHttpServer;
import app.album.http.ApiResult;
import httpd.HttpServer;
import app.status.ResultCode;
import app.util.AppConstants;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.MediaUtils;
import app.util.PermissionUtil;
import app.volume.VolumeInfo;
import app.volume.VolumeManager;
import app.download.client.WallPaperManager;

/**
 * Process-wide singleton. It listens for device list changes so it can re-point its folder
 * observers. It is also its own media scanner client, so finished uploads and deletions can be
 * scanned directly once the connection is up.
 */
public class AlbumFileManager implements AlbumDeviceManager.DeviceListener, MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AlbumFileManager instance;
    /**
     * Set only by the first init call; getContext falls back to the application context while this
     * is null.
     */
    private Context context;
    private Logger logger = Logger.getLogger("AlbumFileManager");

    /**
     * Keyed by absolute folder path (a root plus the device name). updateFileObservers rebuilds it
     * so each watched folder has one live observer.
     */
    private Map<String, AlbumFileObserver> fileObservers;
    /**
     * Copy-on-write set, so notifyFileChanged iterates a snapshot while listeners are added or
     * removed from other threads. Adding the same listener again keeps one entry.
     */
    private CopyOnWriteArraySet<OnFileChangeListener> fileChangeListeners = new CopyOnWriteArraySet<>();
    String tag = "AlbumFileManager";
    /**
     * Pending uploads keyed by the upload_id handed out by uploadInit. Chunk requests look up
     * their entry here. An entry is removed only after its file is finalized successfully, so
     * abandoned or failed uploads stay in the map.
     */
    private Map<String, UploadInfo> uploadInfoMap = Collections.synchronizedMap(new HashMap<String, UploadInfo>());
    private MediaScannerConnection mediaScannerConnection;
    /**
     * Set true by onMediaScannerConnected. Before that, finished uploads and deletions are
     * announced only by the scan broadcast, and scanFile is never called.
     */
    private AtomicBoolean mediaScannerConnected = new AtomicBoolean(false);

    /**
     * Two fixed threads with an unbounded queue run the finalize step of completed uploads. At
     * most two files are compressed or renamed at once, and further completions wait in submission
     * order.
     */
    public final ExecutorService uploadExecutor = new ThreadPoolExecutor(
            2, 2,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Private, so instances come only from getInstance.
     */
    private AlbumFileManager() {
        fileObservers = new ConcurrentHashMap<>();
    }

    /**
     * Lazily creates the singleton. The second null check inside the lock stops two racing callers
     * from each building one.
     */
    public static AlbumFileManager getInstance() {
        if (instance == null) {
            synchronized (AlbumFileManager.class) {
                if (instance == null) {
                    instance = new AlbumFileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call, made while no context is stored, does anything; later calls are
     * ignored. Order matters: the scanner connection starts asynchronously, then reloadData
     * refreshes the volume list before scanAllMediaAsync reads it, and finally this object
     * registers for device changes. Folder observers are not created here but on the first
     * onDevicesChanged or refreshData. An exception is logged and leaves whatever fields were
     * already set in place.
     */
    public void init(Context context) {
        try {
            if (this.context == null) {
                this.context = context;
                mediaScannerConnection = new MediaScannerConnection(this.context, this);
                mediaScannerConnection.connect();
                reloadData();
                scanAllMediaAsync();
                AlbumDeviceManager.getInstance().addListener(this);
            }
        } catch (Exception e) {
            logger.error("AlbumFileManager - init Exception:" + e);
        }
    }

    /**
     * Routes an HTTP API request by URI prefix. Below Android 13 each route first checks the
     * permission it needs: write for upload and delete, read for list and thumbnail. A failed
     * check answers with the matching no-permission code and also sends a permission request
     * broadcast. From Android 13 the check is skipped. Unknown prefixes answer Function_Not_Exist.
     */
    public HttpServer.ApiResponse handleHttpRequest(HttpServer.ApiRequest request) {
        String uri = request.getUri();
        if (uri.startsWith("/file/upload/init")) {
            if (!isAndroid13OrLater()) {
                if (!checkWritePermission()) {
                    return ApiResult.codeAndMessage(ResultCode.No_Write_Permission.getNumber(), "No write permission:" + uri);
                }
            }
            String body = AlbumHttpServer.readBody(request);
            // The header name is looked up in lower case. The device id selects the per-device
            // destination folder and the analytics fields in uploadInit.
            String deviceId = request.getHeaders().get("Device-Id".toLowerCase());
            return uploadInit(body, deviceId);
        } else if (uri.startsWith("/file/upload/chunk")) {
            if (!isAndroid13OrLater()) {
                if (!checkWritePermission()) {
                    return ApiResult.codeAndMessage(ResultCode.No_Write_Permission.getNumber(), "No write permission:" + uri);
                }

            }
            // upload_id is the value returned by the init call. Content-Range and Content-Length
            // describe this chunk and are validated in uploadChunk.
            String uuid = request.getParams().get("upload_id");
            String contentRange = request.getHeaders().get("Content-Range".toLowerCase());
            String contentLength = request.getHeaders().get("Content-Length".toLowerCase());
            InputStream body = request.getBody();
            return uploadChunk(uuid, contentRange, contentLength, body);
        } else if (uri.startsWith("/file/list")) {
            if (!isAndroid13OrLater()) {
                if (!checkReadPermission()) {
                    return ApiResult.codeAndMessage(ResultCode.No_Read_Permission.getNumber(), "No read permission:" + uri);
                }
            }
            // Query parameters type, index, count and id go straight to listMediaByMap.
            return listMediaByMap(request.getParams());
        } else if (uri.startsWith("/file/delete")) {
            if (!isAndroid13OrLater()) {
                if (!checkWritePermission()) {
                    return ApiResult.codeAndMessage(ResultCode.No_Write_Permission.getNumber(), "No write permission:" + uri);
                }
            }
            String body = AlbumHttpServer.readBody(request);
            return deleteFiles(body);
        } else if (uri.startsWith("/file/thumbnail")) {
            if (!isAndroid13OrLater()) {
                if (!checkReadPermission()) {
                    return ApiResult.codeAndMessage(ResultCode.No_Read_Permission.getNumber(), "No read permission:" + uri);
                }
            }
            String encodedValue = request.getParams().get("path");
            // The value is decoded once and then again, and both forms go to getThumbnail, which
            // uses whichever lies inside the album folders. For example, %252Fmnt%252Fa.jpg
            // decodes to %2Fmnt%2Fa.jpg and then to /mnt/a.jpg.
            String path = Uri.decode(encodedValue);
            String path2 = Uri.decode(path);
            return getThumbnail(path, path2);
        } else {
            return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + uri);

        }
    }

    /**
     * Handles the same API over a raw socket. uriInfo holds the request line and allMessage the
     * whole header block plus any inline body. Routes are found by slicing text rather than
     * through an HTTP parser. Any unexpected exception ends in a Function_Not_Exist answer from
     * the outer catch.
     */
    public HttpServer.ApiResponse processSocketRequest(String uriInfo, String allMessage, InputStream stream) {
        try {
            // The id is pulled out of the raw message text; an empty id answers code 3.
            String clientId = AlbumSettingManager.getDeviceId(allMessage);
            Log.d(tag, "processFromSocket6001, DeviceId: "+clientId + "; url info: " + uriInfo);
            if (TextUtils.isEmpty(clientId)) {
                return ApiResult.codeAndMessage(3, "Device id is null");
            }

            // Pairing is checked before routing, so even an unknown path from an unpaired device
            // gets UnPairedClient.
            if (!AlbumDeviceManager.getInstance().hasDevice(clientId)) {
                return ApiResult.codeAndMessage(ResultCode.UnPairedClient.getNumber(), "Unpaired Device");
            }
            // Example: for "POST /file/upload/chunk?upload_id=ab12 HTTP/1.1", pos3 is where
            // "/file/" starts, pos1 is the space after the path and pos2 the space before it. The
            // trimmed substring is therefore "/file/upload/chunk?upload_id=ab12". Searching back
            // from "/file/" for the space also keeps a "/v2" prefix in the path.
            int pos3 = uriInfo.indexOf("/file/");
            int pos1 = uriInfo.indexOf(" ", pos3);
            // Catches a request line where no space follows "/file/". When "/file/" is absent,
            // pos2 becomes -1 and substring throws, which lands in the outer catch with the same
            // code.
            if (pos1 < pos3) {
                return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(),  "Function not exist:" + uriInfo);
            }
            int pos2 = uriInfo.lastIndexOf(" ", pos3);
            String path = uriInfo.substring(pos2, pos1).trim();
            if (path.startsWith("/file/upload/init")) {
                if (!isAndroid13OrLater()) {
                    if (!checkWritePermission()) {
                        return ApiResult.codeAndMessage(ResultCode.No_Write_Permission.getNumber(), "No write permission");
                    }
                }
                // A JSON body spread over several lines has no single line that is a whole object.
                // It leaves body empty and gets the InvalidParam empty-body answer below.
                String body = "";
                try {
                    // the JSON body is the last line that looks like a JSON object
                    String[] msgSegs = allMessage.split("\n");
                    for (int i = msgSegs.length - 1; i >= 0; i--) {
                        String line = msgSegs[i].trim();
                        if (line.startsWith("{") && line.endsWith("}")) {
                            body = line;
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Exception on file-upload-init, allMessage = " + allMessage + "; \nex = " + e);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Http body is wrong:" + allMessage);
                }
                if (body.isEmpty()) {
                    logger.error("Http body is empty, allMessage = " + allMessage);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Http body is empty");
                }
                return uploadInit(body, clientId);
            } else if (path.startsWith("/file/upload/chunk")) {
                if (!isAndroid13OrLater()) {
                    if (!checkWritePermission()) {
                        return ApiResult.codeAndMessage(ResultCode.No_Write_Permission.getNumber(), "No write permission");
                    }
                }
                try {
                    // "upload_id=" is 10 characters, so the id runs from just after it to the
                    // space that ends the path; "...?upload_id=ab12 HTTP/1.1" yields "ab12".
                    // Without the parameter, uuid stays empty and uploadChunk answers that the id
                    // is invalid.
                    int pos4 = uriInfo.indexOf("upload_id=");
                    String uuid = "";
                    if (pos4 > 0 && pos1 > pos4) {
                        uuid = uriInfo.substring(pos4 + 10, pos1);
                    }
                    // Header values are read from the raw message text, and the stream carries the
                    // chunk bytes that uploadChunk appends.
                    String contentRange = AlbumSettingManager.getHeaderValue(allMessage, "Content-Range");
                    String contentLength = AlbumSettingManager.getHeaderValue(allMessage, "Content-Length");
                    return uploadChunk(uuid, contentRange, contentLength, stream);
                } catch (Exception e) {
                    logger.error("Exception on upload-chunk, Path = " + path + "; \nex = " + e);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Wrong param:" + allMessage);
                }
            } else if (path.startsWith("/v2/file/list")) {
                if (!isAndroid13OrLater()) {
                    if (!checkReadPermission()) {
                        return ApiResult.codeAndMessage(ResultCode.No_Read_Permission.getNumber(), "No read permission");
                    }
                }
                try {
                    Log.d(tag, "list_new on all message: "+allMessage);
                    String body = "";
                    // When the message splits into exactly two parts at a blank line, the second
                    // part is the body; otherwise the last line is used. A header block separated
                    // by "\r\n\r\n" contains no "\n\n", so it always falls to the last-line rule.
                    String[] msgSegs = allMessage.split("\n\n");
                    if (msgSegs.length == 2) {
                        body = msgSegs[1].trim();
                    } else {
                        msgSegs = allMessage.split("\n");
                        body = msgSegs[msgSegs.length - 1];
                    }
                    Log.d(tag, "list_new; strArgs = "+body);
                    // If parsing yields null, listMediaV2 fails on it inside its own try and
                    // answers InvalidParam.
                    ListArgs args = JsonUtils.fromJson(body, ListArgs.class);
                    return listMediaV2(args);
                } catch (Exception e) {
                    logger.error("Exception on v2-file-list, Path = " + path + "; \nex = " + e);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Wrong param:" + uriInfo);
                }
            } else if (path.startsWith("/file/list")) {
                if (!isAndroid13OrLater()) {
                    if (!checkReadPermission()) {
                        return ApiResult.codeAndMessage(ResultCode.No_Read_Permission.getNumber(), "No read permission");
                    }
                }
                try {
                    // The query is parsed by hand: split on ?, then &, then =. Values are not
                    // URL-decoded. A query without ? fails at parts[1] and a pair without = fails
                    // at item[1], both ending in InvalidParam. Example:
                    // "/file/list?type=0&index=0&count=20&id=abc" gives type 0, index 0, count 20
                    // and id abc.
                    Map<String, String> params = new HashMap<>();
                    String[] parts = path.split("\\?");
                    String param = parts[1].trim();
                    String[] kvs = param.split("&");
                    for (String kv : kvs) {
                        String[] item = kv.split("=");
                        params.put(item[0], item[1]);
                    }
                    return listMediaByMap(params);
                } catch (Exception e) {
                    logger.error("Exception on file-list, Path = " + path + "; \nex = " + e);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Wrong param:" + uriInfo);
                }
            } else if (path.startsWith("/file/delete")) {
                if (!isAndroid13OrLater()) {
                    if (!checkWritePermission()) {
                        return ApiResult.codeAndMessage(ResultCode.No_Write_Permission.getNumber(), "No write permission");
                    }
                }
                // Same last-JSON-line rule as upload init; the expected body is {"files":[...]}
                // for deleteFiles.
                String body = "";
                try {
                    String[] msgSegs = allMessage.split("\n");
                    for (int i = msgSegs.length - 1; i >= 0; i--) {
                        String line = msgSegs[i].trim();
                        if (line.startsWith("{") && line.endsWith("}")) {
                            body = line;
                            break;
                        }
                    }
                } catch (Exception e) {
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Http body is wrong:" + allMessage);
                }
                if (body.isEmpty()) {
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Http body is empty");
                }
                return deleteFiles(body);
            } else if (path.startsWith("/file/thumbnail")) {
                if (!isAndroid13OrLater()) {
                    if (!checkReadPermission()) {
                        return ApiResult.codeAndMessage(ResultCode.No_Read_Permission.getNumber(), "No read permission");
                    }
                }
                try {
                    // "path=" is 5 characters, and the raw value ends at the space before the
                    // protocol. As in handleHttpRequest, it is passed on decoded once and decoded
                    // twice.
                    int pos4 = uriInfo.indexOf("path=");
                    String encodedValue = "";
                    if (pos4 > 0 && pos1 > pos4) {
                        encodedValue = uriInfo.substring(pos4 + 5, pos1);
                    }
                    String path2 = Uri.decode(encodedValue);
                    String path3 = Uri.decode(path2);
                    Log.d(tag, "Start getThumbnail, value = "+encodedValue+";url = "+path2+";");
                    return getThumbnail(path2, path3);
                } catch (Exception e) {
                    logger.error("Exception on file-thumbnail, Path = " + path + "; \nex = " + e);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Wrong param:" + uriInfo);
                }
            } else {
                return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + path);
            }
        } catch (Exception e) {
            return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + uriInfo);
        }
    }

    /**
     * Falls back to the application context when init has not run, so permission checks and
     * broadcasts still have a context.
     */
    public Context getContext() {
        if (this.context == null) {
            return MirrorApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    /**
     * Rebuilds the folder observers from the current device list, then calls every listener with
     * null as the path instead of one folder. Exceptions are logged and skip the notification.
     */
    public void refreshData() {
        logger.debug("refreshData start...");
        try {
            List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
            updateFileObservers(devices);
            notifyFileChanged(null);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("refreshData Exception:" + e);
        }
    }

    /**
     * Only re-reads the volume list. Observers keep watching the folders of the previous list
     * until refreshData or a device change runs.
     */
    public void reloadData() {
        try {
            logger.debug("Start to reloadData");
            VolumeManager.getInstance().refreshVolumeList();
        } catch (Exception e) {
            logger.error("reloadData Exception:" + e);
        }
    }

    /**
     * For every device and volume, the four folders root/deviceName are watched. An observer
     * already watching a path moves over from the old map instead of being recreated, so unchanged
     * folders keep being watched without a gap. A new path gets its folder created if needed and a
     * freshly started observer. Whatever remains in oldObservers afterwards belongs to removed
     * devices or volumes and is stopped. Example: two devices and one volume give eight watched
     * folders.
     */
    private void updateFileObservers(List<Device2> devices) {
        try {
            // observers for folders that are still watched are reused, the rest are stopped
            Map<String, AlbumFileObserver> oldObservers = new HashMap<>(fileObservers);
            fileObservers.clear();
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (Device2 device : devices) {
                for (VolumeInfo info : infos) {
                    String photoPath = new File(info.photoRoot, device.getName()).getAbsolutePath();
                    String videoPath = new File(info.videoRoot, device.getName()).getAbsolutePath();
                    String musicPath = new File(info.musicRoot, device.getName()).getAbsolutePath();
                    String otherPath = new File(info.otherRoot, device.getName()).getAbsolutePath();
                    List<String> paths = new ArrayList<>();
                    paths.add(photoPath);
                    paths.add(videoPath);
                    paths.add(musicPath);
                    paths.add(otherPath);
                    for (String path : paths) {
                        if (oldObservers.containsKey(path)) {
                            fileObservers.put(path, oldObservers.remove(path));
                            continue;
                        }
                        File folder = new File(path);
                        // Created so the new observer has an existing folder to watch; the mkdirs
                        // result is not checked.
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        AlbumFileObserver observer = new AlbumFileObserver(path);
                        observer.startWatching();
                        fileObservers.put(path, observer);
                    }
                }
            }
            // Stops the watches on folders no longer tied to any current device and volume.
            for (AlbumFileObserver observer : oldObservers.values()) {
                observer.stopWatching();
            }
            oldObservers.clear();
        } catch (Exception e) {
            logger.error("setFileMonitor Exception:" + e);
        }
    }

    /**
     * Null is ignored; adding the same listener twice keeps one entry.
     */
    public void addFileChangeListener(OnFileChangeListener l) {
        if (l != null) {
            fileChangeListeners.add(l);
        }
    }

    public void removeFileChangeListener(OnFileChangeListener l) {
        if (l != null) {
            fileChangeListeners.remove(l);
        }
    }

    /**
     * Same as addFileChangeListener.
     */
    public void addOnFileChangeListener(OnFileChangeListener l) {
        addFileChangeListener(l);
    }

    /**
     * Same as refreshData.
     */
    public void refresh() {
        refreshData();
    }

    // From Android 13 on the album folders are read without the storage permission.
    public static boolean canAccessStorage() {
        return isAndroid13OrLater();
    }

    /**
     * Identical to canAccessStorage: true only from Android 13 on, and false below it whether or
     * not the storage permission is granted.
     */
    public static boolean hasStorageAccess() {
        return isAndroid13OrLater();
    }

    /**
     * Wraps each file from the music listing in a FileInfo, keeping the newest-first order. The
     * type passed is the one getMusicFiles accepts, so the list is never null.
     */
    public List<FileInfo> getMusicFiles() {
        List<File> files = getMusicFiles("MY_ALBUM_FROM_FILE_MUSIC");
        List<FileInfo> infos = new ArrayList<>();
        for (File f : files) {
            infos.add(new FileInfo(f));
        }
        return infos;
    }

    /**
     * Re-points the observers at the new device set. Unlike refreshData, it does not notify
     * listeners.
     */
    @Override
    public void onDevicesChanged(List<Device2> devices) {
        updateFileObservers(devices);
    }

    /**
     * True as soon as any volume has at least one photo in photoRoot/deviceName or one video in
     * videoRoot/deviceName. Below Android 13 without read permission, and on any exception, the
     * answer is false.
     */
    public boolean hasPhotoOrVideo(Device2 device) {
        try {
            if (!isAndroid13OrLater()) {
                if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return false;
                }
            }
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (VolumeInfo info : infos) {
                File photoDeviceRoot = new File(info.photoRoot, device.getName());
                if (photoDeviceRoot.exists()) {
                    File[] files = photoDeviceRoot.listFiles(photoFilter);
                    if (files != null && files.length > 0) {

                        if (files.length > 0) {
                            return true;
                        }
                    }
                }

                File videoDeviceRoot = new File(info.videoRoot, device.getName());
                if (videoDeviceRoot.exists()) {
                    File[] files = videoDeviceRoot.listFiles(videoFilter);
                    if (files != null && files.length > 0) {
                        if (files.length > 0) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Same test as hasPhotoOrVideo, run over every paired device; the first match ends the scan.
     */
    public boolean hasAnyPhotoOrVideo() {
        try {
            if (!isAndroid13OrLater()) {
                if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return false;
                }
            }
            List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (Device2 device : devices) {
                for (VolumeInfo info : infos) {
                    File photoDeviceRoot = new File(info.photoRoot, device.getName());
                    if (photoDeviceRoot.exists()) {
                        File[] files = photoDeviceRoot.listFiles(photoFilter);
                        if (files != null && files.length > 0) {

                            if (files.length > 0) {
                                return true;
                            }
                        }
                    }

                    File videoDeviceRoot = new File(info.videoRoot, device.getName());
                    if (videoDeviceRoot.exists()) {
                        File[] files = videoDeviceRoot.listFiles(videoFilter);
                        if (files != null && files.length > 0) {
                            if (files.length > 0) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Looks only at otherRoot/deviceName folders through otherFilter, so any regular file there
     * counts, not just media.
     */
    public boolean hasOtherFiles() {
        try {
            if (!isAndroid13OrLater()) {
                if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return false;
                }
            }
            List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (Device2 device : devices) {
                for (VolumeInfo info : infos) {
                    File otherRoot = new File(info.otherRoot, device.getName());
                    if (otherRoot.exists()) {
                        File[] files = otherRoot.listFiles(otherFilter);
                        if (files != null && files.length > 0) {
                            if (files.length > 0) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call runs on a new plain thread, and only when storage is readable. It preloads
     * VideoDataManager metadata for every video in the video folders and for video files found in
     * the other folders. An exception is printed and ends the whole pass.
     */
    public void scanAllMediaAsync() {
        if (isAndroid13OrLater() || PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<File> files = new ArrayList<>();
                        List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                        CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                        for (Device2 device : devices) {
                            for (VolumeInfo info : infos) {
                                File videoDeviceRoot = new File(info.videoRoot, device.getName());
                                if (videoDeviceRoot.exists()) {
                                    File[] fs = videoDeviceRoot.listFiles(videoFilter);
                                    if (fs != null && fs.length > 0) {
                                        for (File f : fs) {
                                            VideoDataManager.getInstance().preloadMetadata(f);
                                        }
                                    }
                                }
                                File otherRoot = new File(info.otherRoot, device.getName());
                                if (otherRoot.exists()) {
                                    File[] fs = otherRoot.listFiles(videoFilter);
                                    if (fs != null && fs.length > 0) {
                                        for (File f : fs) {
                                            VideoDataManager.getInstance().preloadMetadata(f);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        mediaScannerConnected.set(true);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }

    /**
     * TIRAMISU is API level 33; from there the storage permission checks throughout this class are
     * skipped.
     */
    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Non-strict form of queryMediaItems.
     */
    public List<AlbumItem> getMediaItems(String folderType) {
        return queryMediaItems(folderType, false);
    }

    /**
     * The five MY_ALBUM_ types, matched case-insensitively, are read from this device's folders.
     * Any other folder type is answered by WallPaperManager. isStrict only changes which photo
     * filter is used.
     */
    public List<AlbumItem> queryMediaItems(String folderType, boolean isStrict) {
        if ("MY_ALBUM_ALL".equalsIgnoreCase(folderType)
                || "MY_ALBUM_PHOTO".equalsIgnoreCase(folderType)
                || "MY_ALBUM_VIDEO".equalsIgnoreCase(folderType)
                || "MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(folderType)
                || "MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(folderType)
        ) {
            return getMyAlbumItems(folderType, isStrict);
        } else {
            return WallPaperManager.getInstance().getAlbumFileItems(folderType, isStrict);

        }
    }

    /**
     * Reads each device's otherRoot folder through musicFilter and returns Music items sorted
     * newest first. Returns null below Android 13 without read permission.
     */
    public List<AlbumItem> getMusicItems() {
        if (!isAndroid13OrLater()) {
            if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return null;
            }
        }

        List<AlbumItem> files = new ArrayList<>();
        List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
        CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
        for (Device2 device : devices) {
            for (VolumeInfo info : infos) {
                File musicDeviceRoot = new File(info.otherRoot, device.getName());
                if (musicDeviceRoot.exists()) {
                    File[] fs = musicDeviceRoot.listFiles(musicFilter);
                    if (fs != null) {
                        for (File f : fs) {
                            files.add(new AlbumItem(f, MediaType.Music));
                        }
                    }
                }
            }
        }
        Collections.sort(files, mediaItemComparator);
        return files;
    }

    /**
     * Handles only MY_ALBUM_FROM_FILE_MUSIC, reading otherRoot folders through musicFilter and
     * sorting newest first. Every other type returns null. This method has no permission check.
     */
    public List<File> getMusicFiles(String folderType) {
        if ("MY_ALBUM_FROM_FILE_MUSIC".equalsIgnoreCase(folderType)) {
            List<File> files = new ArrayList<>();
            List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (Device2 device : devices) {
                for (VolumeInfo info : infos) {
                    File otherRoot = new File(info.otherRoot, device.getName());
                    if (otherRoot.exists()) {
                        File[] fs = otherRoot.listFiles(musicFilter);
                        if (fs != null && fs.length > 0) {
                            Collections.addAll(files, fs);
                        }
                    }
                }
            }
            Collections.sort(files, fileTimeComparator);
            return files;
        }
        return null;
    }

    /**
     * The folder type picks folders and filters. ALL reads photoRoot with the photo filter plus
     * videoRoot with videoFilter, while PHOTO and VIDEO each read one of those. FROM_FILE_PHOTO
     * and FROM_FILE_VIDEO read otherRoot with the photo or video filter. isStrict swaps in
     * photoFilterStrict for photo reads only. An unknown type gives an empty list; no permission
     * below Android 13, or an exception, gives null.
     */
    public List<AlbumItem> getMyAlbumItems(String folderType, boolean isStrict) {
        try {
            if (!isAndroid13OrLater()) {
                if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return null;
                }
            }

            List<AlbumItem> files = new ArrayList<>();
            List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (Device2 device : devices) {
                for (VolumeInfo info : infos) {
                    if ("MY_ALBUM_ALL".equalsIgnoreCase(folderType)) {
                        File photoDeviceRoot = new File(info.photoRoot, device.getName());

                        if (photoDeviceRoot.exists()) {
                            File[] fs = photoDeviceRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {

                                for (File f : fs) {
                                    files.add(new AlbumItem(f, MediaType.Photo));
                                }
                            }
                        }

                        File videoDeviceRoot = new File(info.videoRoot, device.getName());
                        if (videoDeviceRoot.exists()) {
                            File[] fs = videoDeviceRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    files.add(new AlbumItem(f, MediaType.Video));
                                }
                            }
                        }
                    } else if ("MY_ALBUM_PHOTO".equalsIgnoreCase(folderType)) {
                        File photoDeviceRoot = new File(info.photoRoot, device.getName());

                        if (photoDeviceRoot.exists()) {
                            File[] fs = photoDeviceRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    files.add(new AlbumItem(f, MediaType.Photo));
                                }
                            }
                        }

                    } else if ("MY_ALBUM_VIDEO".equalsIgnoreCase(folderType)) {
                        File videoDeviceRoot = new File(info.videoRoot, device.getName());
                        if (videoDeviceRoot.exists()) {
                            File[] fs = videoDeviceRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    files.add(new AlbumItem(f, MediaType.Video));
                                }
                            }

                        }
                    } else if ("MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(folderType)) {
                        File otherRoot = new File(info.otherRoot, device.getName());
                        if (otherRoot.exists()) {
                            File[] fs = otherRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    files.add(new AlbumItem(f, MediaType.Photo));
                                }
                            }

                        }

                    } else if ("MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(folderType)) {
                        File otherRoot = new File(info.otherRoot, device.getName());
                        if (otherRoot.exists()) {
                            File[] fs = otherRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    files.add(new AlbumItem(f, MediaType.Video));
                                }
                            }

                        }
                    }
                }
            }
            // Newest modification time first, with ties broken by name, so paging over the result
            // gives the same order between calls while files are unchanged.
            Collections.sort(files, mediaItemComparator);
            return files;
        } catch (Exception e) {
            logger.error("getMyAlbumFileItems exception: " + e);
        }
        return null;
    }

    /**
     * Non-strict form of getFileList.
     */
    public List<File> getFileListByType(String folderType) {
        return getFileList(folderType, false);
    }

    /**
     * Covers the same folders as MY_ALBUM_ALL in getFileList with the non-strict photo filter,
     * returned as plain Files sorted newest first.
     */
    public List<File> getAllPhotosAndVideos() {
        try {
            if (!isAndroid13OrLater()) {
                if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return null;
                }
            }

            List<File> allFiles = new ArrayList<>();
            List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
            CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
            for (Device2 device : devices) {
                for (VolumeInfo info : infos) {
                    File photoDeviceRoot = new File(info.photoRoot, device.getName());
                    if (photoDeviceRoot.exists()) {
                        File[] fs = photoDeviceRoot.listFiles(photoFilter);
                        if (fs != null && fs.length > 0) {

                            Collections.addAll(allFiles, fs);
                        }
                    }

                    File videoDeviceRoot = new File(info.videoRoot, device.getName());
                    if (videoDeviceRoot.exists()) {
                        File[] fs = videoDeviceRoot.listFiles(videoFilter);
                        if (fs != null && fs.length > 0) {
                            Collections.addAll(allFiles, fs);
                        }
                    }
                }
            }
            Collections.sort(allFiles, fileTimeComparator);
            return allFiles;
        } catch (Exception e) {
            logger.error("getAllPhotosAndVideos Exception:" + e);
        }
        return null;
    }

    /**
     * File-level twin of getMyAlbumItems, with the same folder table and the same null returns.
     * Any other type is answered from WallPaperManager's items. Those items are kept in that
     * source's order, and ones whose server item is hidden are dropped; the sort applied to local
     * types is not applied to them.
     */
    public List<File> getFileList(String folderType, boolean isStrict) {
        try {
            if (!isAndroid13OrLater()) {
                if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return null;
                }
            }

            if ("MY_ALBUM_ALL".equalsIgnoreCase(folderType)) {
                List<File> allFiles = new ArrayList<>();
                List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (Device2 device : devices) {
                    for (VolumeInfo info : infos) {
                        File photoDeviceRoot = new File(info.photoRoot, device.getName());
                        if (photoDeviceRoot.exists()) {
                            File[] fs = photoDeviceRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {

                                Collections.addAll(allFiles, fs);
                            }
                        }

                        File videoDeviceRoot = new File(info.videoRoot, device.getName());
                        if (videoDeviceRoot.exists()) {
                            File[] fs = videoDeviceRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                Collections.addAll(allFiles, fs);
                            }
                        }
                    }
                }
                Collections.sort(allFiles, fileTimeComparator);
                return allFiles;
            } else if ("MY_ALBUM_PHOTO".equalsIgnoreCase(folderType)) {
                List<File> allPhotos = new ArrayList<>();
                List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (Device2 device : devices) {
                    for (VolumeInfo info : infos) {
                        File photoDeviceRoot = new File(info.photoRoot, device.getName());
                        if (photoDeviceRoot.exists()) {
                            File[] fs = photoDeviceRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {

                                Collections.addAll(allPhotos, fs);
                            }
                        }
                    }
                }
                Collections.sort(allPhotos, fileTimeComparator);
                return allPhotos;
            } else if ("MY_ALBUM_VIDEO".equalsIgnoreCase(folderType)) {
                List<File> allVideos = new ArrayList<>();
                List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (Device2 device : devices) {
                    for (VolumeInfo info : infos) {
                        File videoDeviceRoot = new File(info.videoRoot, device.getName());
                        if (videoDeviceRoot.exists()) {
                            File[] fs = videoDeviceRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                Collections.addAll(allVideos, fs);
                            }
                        }
                    }
                }
                Collections.sort(allVideos, fileTimeComparator);
                return allVideos;
            } else if ("MY_ALBUM_FROM_FILE_PHOTO".equalsIgnoreCase(folderType)) {
                List<File> allPhotos = new ArrayList<>();
                List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (Device2 device : devices) {
                    for (VolumeInfo info : infos) {
                        File otherDeviceRoot = new File(info.otherRoot, device.getName());
                        if (otherDeviceRoot.exists()) {
                            File[] fs = otherDeviceRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {

                                Collections.addAll(allPhotos, fs);
                            }
                        }
                    }
                }
                Collections.sort(allPhotos, fileTimeComparator);
                return allPhotos;
            } else if ("MY_ALBUM_FROM_FILE_VIDEO".equalsIgnoreCase(folderType)) {
                List<File> allVideos = new ArrayList<>();
                List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (Device2 device : devices) {
                    for (VolumeInfo info : infos) {
                        File otherDeviceRoot = new File(info.otherRoot, device.getName());
                        if (otherDeviceRoot.exists()) {
                            File[] fs = otherDeviceRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                Collections.addAll(allVideos, fs);
                            }
                        }
                    }
                }
                Collections.sort(allVideos, fileTimeComparator);
                return allVideos;
            } else {
                List<File> list = new ArrayList<>();
                List<AlbumItem> items = WallPaperManager.getInstance().getAlbumFileItems(folderType, isStrict);
                for (AlbumItem item : items) {
                    if (!item.getServerItem().isHidden()) {
                        list.add(item.getFile());
                    }
                }
                return list;
            }
        } catch (Exception e) {
            logger.error("getAllPhotosOrVideos Exception: " + e);
        }
        return null;
    }

    /**
     * Every regular file in otherRoot/deviceName, except one named .tmp, becomes an Other item.
     * Media files there therefore appear both here and in the FROM_FILE listings.
     */
    public List<AlbumItem> getOtherItems() {
        if (!isAndroid13OrLater()) {
            if (!PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return null;
            }
        }

        List<AlbumItem> files = new ArrayList<>();
        List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
        CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
        for (Device2 device : devices) {
            for (VolumeInfo info : infos) {
                File otherDeviceRoot = new File(info.otherRoot, device.getName());
                if (otherDeviceRoot.exists()) {
                    File[] fs = otherDeviceRoot.listFiles(otherFilter);
                    if (fs != null) {
                        for (File f : fs) {
                            files.add(new AlbumItem(f, MediaType.Other));
                        }
                    }
                }
            }
        }
        Collections.sort(files, mediaItemComparator);
        return files;
    }

    /**
     * Accepts a regular file if its FileUtils MIME type starts with image or its extension is in
     * ARR_IMAGES. Either test is enough, so a .heic file passes even when its MIME lookup gives
     * something else.
     */
    private FileFilter photoFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && (FileUtils.getMimeType(pathname.getAbsolutePath()).startsWith("image") ||
                    MediaType.getMimeTypeByExtension(pathname.getAbsolutePath()) == MediaType.Photo);
        }
    };

    /**
     * Adds FileUtils.isInvalidFile on top of the photo tests. An exception while checking rejects
     * just that file instead of aborting the listing.
     */
    private FileFilter photoFilterStrict = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                return pathname.isFile() && (FileUtils.getMimeType(pathname.getAbsolutePath()).startsWith("image") ||
                        MediaType.getMimeTypeByExtension(pathname.getAbsolutePath()) == MediaType.Photo) && !FileUtils.isInvalidFile(pathname);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Same pattern as photoFilter, using video MIME types and ARR_VIDEOS.
     */
    private FileFilter videoFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && (FileUtils.getMimeType(pathname.getAbsolutePath()).startsWith("video") ||
                    MediaType.getMimeTypeByExtension(pathname.getAbsolutePath()) == MediaType.Video);
        }
    };

    /**
     * Same pattern as photoFilter, using audio MIME types and ARR_AUDIOS.
     */
    private FileFilter musicFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && (FileUtils.getMimeType(pathname.getAbsolutePath()).startsWith("audio") ||
                    MediaType.getMimeTypeByExtension(pathname.getAbsolutePath()) == MediaType.Music);
        }
    };

    /**
     * isFile rejects directories, including the .tmp upload folder; the name test additionally
     * drops a regular file called .tmp.
     */
    private FileFilter otherFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && !pathname.getName().equalsIgnoreCase(".tmp");
        }
    };

    /**
     * Orders by lastModified, newest first, and falls back to ascending name on equal times; nulls
     * come first. Example: files modified at 200 and 100 sort 200 then 100, and two files at 150
     * named b.jpg and a.jpg sort a.jpg then b.jpg.
     */
    private Comparator<File> fileTimeComparator = new Comparator<File>() {
        @Override
        public int compare(File t0, File t1) {
            if (t0 == null && t1 == null) {
                return 0;
            } else if (t0 == null) {
                return -1;
            } else if (t1 == null) {
                return 1;
            }
            if (t0.lastModified() > t1.lastModified()) {
                return -1;
            } else if (t0.lastModified() < t1.lastModified()) {
                return 1;
            }
            return t0.getName().compareTo(t1.getName());
        }
    };

    /**
     * Same ordering applied to the items' files; an item without a file is treated like null and
     * sorts first.
     */
    private Comparator<AlbumItem> mediaItemComparator = new Comparator<AlbumItem>() {
        @Override
        public int compare(AlbumItem t0, AlbumItem t1) {
            if (t0 == null && t1 == null) {
                return 0;
            } else if (t0 == null || t0.getFile() == null) {
                return -1;
            } else if (t1 == null || t1.getFile() == null) {
                return 1;
            }
            if (t0.getFile().lastModified() > t1.getFile().lastModified()) {
                return -1;
            } else if (t0.getFile().lastModified() < t1.getFile().lastModified()) {
                return 1;
            }
            return t0.getFile().getName().compareTo(t1.getFile().getName());
        }
    };

    /**
     * Calls listeners on the caller's thread, which for observer events is FileObserver's own
     * event thread. An exception from one listener propagates and the remaining listeners are not
     * called.
     */
    private void notifyFileChanged(String path) {

        for (OnFileChangeListener l : fileChangeListeners) {
            l.onFileChanged(path);
        }
    }

    /**
     * Watches one folder for creates, deletes and moves in or out, plus deletion or moving of the
     * folder itself. It ignores which event fired and which file changed, and reports only the
     * watched folder's path. FileObserver is not recursive, so activity inside .tmp is not seen. A
     * finished upload shows up when its file is renamed or written into the device folder.
     */
    private class AlbumFileObserver extends FileObserver {
        private String mPath;

        public AlbumFileObserver(String path) {
            super(path, FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE
                    | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            notifyFileChanged(mPath);
        }
    }

    /**
     * path is the watched folder for observer events and null after refreshData.
     */
    public static interface OnFileChangeListener {
        void onFileChanged(String path);
    }


    /**
     * JSON body of the v2 list. Numbers arrive as strings and are parsed in listMediaV2, and id is
     * the device id, which is mapped to a folder name.
     */
    public class ListArgs {
        public String index;   // start index
        public String count;   // get count
        public String[] type;  // photo or video
        public String id;   // deviceId

        /**
         * Only exact lowercase photo and video are mapped; any other string is dropped. An array
         * holding only "music" therefore yields no types and no files.
         */
        public ArrayList<MediaType> getMediaTypes() {
            ArrayList<MediaType> list = new ArrayList<>();
            for (String s : type) {
                if (s.equals("photo")) {
                    list.add(MediaType.Photo);
                } else if (s.equals("video")) {
                    list.add(MediaType.Video);
                }
            }
            return list;
        }
    }

    /**
     * State of one pending upload between uploadInit and the last chunk. file is the final
     * destination chosen at init, and tempFile is the file under .tmp that chunks are appended to.
     * lastChunkInfo records steps #1 to #3 of the latest accepted chunk and is logged when a later
     * chunk has an invalid range.
     */
    private class UploadInfo {
        File file;
        File tempFile;
        UploadFileInfo mUploadFileInfo;
        public String lastChunkInfo;

        @Override
        public String toString() {
            return "UploadInfo{" +
                    "file=" + file +
                    ", tempFile=" + tempFile +
                    ", mUploadFileInfo=" + mUploadFileInfo +
                    ", lastChunkInfo;=" + lastChunkInfo +
                    '}';
        }
    }

    /**
     * Filled from the init JSON by field name, so the body keys are mime_type, name, length,
     * last_modified and send_file_type. length is the full size in bytes. It is compared with an
     * existing same-named file and with the Content-Range total of every chunk.
     */
    private class UploadFileInfo {
        String mime_type;
        String name;
        long length;
        long last_modified;
        int send_file_type; // 0 - to album, 1 - to file

        public boolean isToAlbum() {
            return send_file_type == 0;
        }

        /**
         * Only 1 sends the file to the documents folder; uploadInit routes every other value, not
         * just 0, by media type.
         */
        public boolean isToFile() {
            return send_file_type == 1;
        }

        @Override
        public String toString() {
            return "UploadFileInfo{" +
                    "mime_type='" + mime_type + '\'' +
                    ", name='" + name + '\'' +
                    ", length=" + length +
                    ", last_modified=" + last_modified +
                    ", send_file_type=" + send_file_type +
                    '}';
        }
    }

    /**
     * Classifies files for folder choice, filtering and the mediaType number sent to clients.
     */
    public enum MediaType {
        Photo,
        Video,
        Music,
        Other;

        /**
         * The MIME prefix is checked first: video or application/video gives Video, and audio or
         * application/audio gives Music. photo, application/photo or application/file gives Photo.
         * Any other non-empty type, such as image/jpeg, is decided by extension, so image/jpeg
         * with a.jpg gives Photo and with a.txt gives Other. An empty or null MIME type gives
         * Photo without looking at the name.
         */
        public static MediaType fromMimeType(String mimeType, String fileName) {
            try {
                if (!TextUtils.isEmpty(mimeType)) {
                    if(mimeType.startsWith("application/video")||mimeType.startsWith("video")) {
                        return Video;
                    }else if(mimeType.startsWith("application/audio")||mimeType.startsWith("audio")) {
                        return Music;
                    }else if(mimeType.startsWith("application/photo")||mimeType.startsWith("photo")||mimeType.startsWith("application/file")) {
                        return Photo;
                    }
                    return getMimeTypeByExtension(fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return Other;
            }
            return Photo;
        }

        /**
         * Numbers placed in list entries: Photo 1, Video 2, Music 3, Other 4.
         */
        public static int toValue(MediaType mediaType) {
            switch (mediaType) {
                case Photo:
                    return 1;
                case Video:
                    return 2;
                case Music:
                    return 3;
                case Other:
                    return 4;
            }
            return 1;
        }

        /**
         * Indexes declaration order from 0, so 0 is Photo, 1 Video, 2 Music and 3 Other; anything
         * outside 0 to 3 falls back to Photo. listMediaByMap reads its type parameter this way.
         */
        public static MediaType fromValue(int value) {
            if (value >= 0 && value < MediaType.values().length) {
                return MediaType.values()[value];
            }
            return MediaType.Photo;
        }

        /**
         * Suffixes are compared against the lowercased path, and the arrays are tried images
         * first, then videos, then audio.
         */
        static final String[] ARR_IMAGES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".ico", ".tiff", ".tif", ".heic",
                ".raw", ".nef", ".dng"};

        static final String[] ARR_VIDEOS = {".mp4", ".avi", ".mov", ".wmv", ".mkv", ".flv", ".f4v", ".webm",
                ".3gp", ".ts", ".m4v"};

        static final String[] ARR_AUDIOS = {".mp3", ".wav", ".aac", ".flac", ".ogg",
                ".m4a", ".wma", ".aiff", ".aif", ".alac", ".opus"};

        /**
         * Example: /x/Clip.MP4 lowercases to /x/clip.mp4 and matches .mp4, giving Video. An
         * unmatched suffix returns Other, and so does a null path, which throws inside the try.
         */
        public static MediaType getMimeTypeByExtension(String path) {
            try {
                String lowerPath = path.toLowerCase();

                for (String extension : ARR_IMAGES) {
                    if (lowerPath.endsWith(extension)) {
                        return Photo;
                    }
                }

                for (String extension : ARR_VIDEOS) {
                    if (lowerPath.endsWith(extension)) {
                        return Video;
                    }
                }

                for (String extension : ARR_AUDIOS) {
                    if (lowerPath.endsWith(extension)) {
                        return Music;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Other;
        }
    }

    /**
     * Lists one device's files of the requested types across every volume, mixed and sorted newest
     * first, and returns one page. Example: with index 20, count 10 and 25 files, items 20 to 24
     * come back with count 5 and total 25. An index at or past the end, an empty device id or no
     * files gives a response with none of these fields. An id that maps to no name gets
     * InvalidParam, and parse failures or a negative index end in the catch.
     */
    private HttpServer.ApiResponse listMediaV2(ListArgs params) {
        try {
            List<MediaType> types = params.getMediaTypes();
            int index = Integer.valueOf(params.index);
            int count = Integer.valueOf(params.count);
            String deviceId = params.id;
            List<AlbumItem> mediaItems = new ArrayList<>();
            List<Object> list = new ArrayList<>();
            if (!TextUtils.isEmpty(deviceId)) {
                String deviceName = AlbumDeviceManager.getInstance().getDeviceName(deviceId);
                if (TextUtils.isEmpty(deviceName)) {
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Device id is invalid:"+deviceId);
                }

                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (VolumeInfo info : infos) {
                    for (MediaType type : types) {
                        // rootFolderFor and fileFilterFor pair each type with its folder and
                        // filter; Other reads otherRoot through the photo filter.
                        File root = new File(rootFolderFor(info, type), deviceName);
                        if (root.exists()) {
                            File[] fs = root.listFiles(fileFilterFor(type));
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    mediaItems.add(new AlbumItem(f, type));
                                }
                            }
                        }
                    }
                }
                if (!mediaItems.isEmpty()) {
                    Collections.sort(mediaItems, mediaItemComparator);
                }
                int start = index;
                if (start < mediaItems.size()) {
                    int end = Math.min(start + count, mediaItems.size());

                    for (int i = start; i < end; i++) {
                        list.add(buildItemInfo(mediaItems.get(i)));
                    }
                }
            }
            ApiResult result = new ApiResult();
            if (!list.isEmpty()) {
                result.result.put("index", index);
                result.result.put("count", list.size());
                result.result.put("total", mediaItems.size());
                result.result.put("files", list);
            }
            // Serialized only for the log line; the response is built from result itself.
            String jsonResult = JsonUtils.toJson(result.result);
            logger.info("Test list_new: \r\n"+jsonResult);
            return result.toResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "ListArgs is invalid");
        }
    }

    /**
     * List API driven by query parameters. type is read with MediaType.fromValue, so 0 lists
     * photos and 1 videos. With an id, that device's folder for the type is read on every volume.
     * Without one, type 0 returns strict photos of all devices and every other type returns all
     * photos and videos, with type still used to build each entry. Non-numeric parameters end in
     * InvalidParam.
     */
    private HttpServer.ApiResponse listMediaByMap(Map<String, String> params) {
        try {
            MediaType type = MediaType.fromValue(Integer.valueOf(params.get("type")));
            int index = Integer.valueOf(params.get("index"));
            int count = Integer.valueOf(params.get("count"));
            // Holds the device id, which getDeviceName maps to the folder name.
            String deviceName = params.get("id");

            List<File> files = new ArrayList<>();
            if (!TextUtils.isEmpty(deviceName)) {
                String deviceNameNew = AlbumDeviceManager.getInstance().getDeviceName(deviceName);
                if (TextUtils.isEmpty(deviceNameNew)) {
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Device id is invalid:"+deviceName);
                }

                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (VolumeInfo info : infos) {
                    File root = new File(rootFolderFor(info, type), deviceNameNew);
                    if (root.exists()) {
                        File[] fs = root.listFiles(fileFilterFor(type));
                        if (fs != null && fs.length > 0) {
                            Collections.addAll(files, fs);
                        }
                    }
                }
                Collections.sort(files, fileTimeComparator);
            } else {
                List<File> list = (type == MediaType.Photo) ? getFileList("MY_ALBUM_PHOTO", true) : getAllPhotosAndVideos();
                files.addAll(list);
            }

            // Same paging as listMediaV2. Each entry is built with the requested type, not the
            // file's own, so in the mixed no-id listing photos and videos share one entry shape.
            List<Object> list = new ArrayList<>();
            int start = index;
            if (start < files.size()) {
                int end = Math.min(start + count, files.size());

                for (int i = start; i < end; i++) {
                    list.add(buildFileInfo(files.get(i), type));
                }
            }
            ApiResult result = new ApiResult();
            if (!list.isEmpty()) {
                result.result.put("index", index);
                result.result.put("count", list.size());
                result.result.put("total", files.size());
                result.result.put("files", list);
            }
            return result.toResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Query param is invalid:" + params);
        }
    }

    /**
     * Serves a thumbnail only for a path inside the album folders. If just one of the two decoded
     * forms is inside, both are set to it; if both are, the once-decoded path is tried first. A
     * cached thumbnail is used when present. Otherwise MediaUtils builds a MICRO_KIND bitmap,
     * which is saved to the cache and returned as PNG bytes. Exceptions answer code 9 with the
     * message.
     */
    private HttpServer.ApiResponse getThumbnail(String path, String path2) {
        try {
            boolean inside = isInsideAlbumFolders(new File(path));
            boolean inside2 = isInsideAlbumFolders(new File(path2));
            if (!inside && !inside2) {
                return ApiResult.codeAndMessage(ResultCode.Not_Found.getNumber(), "Thumbnail not exist");
            }
            if (!inside) {
                path = path2;
            } else if (!inside2) {
                path2 = path;
            }
            // Only the first path whose cache entry exists is read. If that entry's data is null,
            // the code moves on to generating a bitmap rather than trying the other path's cache.
            if (ThumbnailManager.getInstance().isThumbnailExistByPath(path)) {
                byte[] data = ThumbnailManager.getInstance().getThumbnailByPath(path);
                if (data != null) {
                    logger.debug("Find thumbnail in cache, path = "+path);
                    return ApiResult.binary(data);
                }
            } else if (ThumbnailManager.getInstance().isThumbnailExistByPath(path2)) {
                byte[] data = ThumbnailManager.getInstance().getThumbnailByPath(path2);
                if (data != null) {
                    logger.debug("Find thumbnail in cache, path2 = "+path2);
                    return ApiResult.binary(data);
                }
            }

            Bitmap bitmap = MediaUtils.getThumbnail(getContext(), path, MediaStore.Images.Thumbnails.MICRO_KIND);
            if (bitmap != null) {
                ThumbnailManager.getInstance().getAndSaveThumbnail(bitmap, path);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                return ApiResult.binary(outputStream.toByteArray());
            } else {
                Bitmap bitmap2 = MediaUtils.getThumbnail(getContext(), path2, MediaStore.Images.Thumbnails.MICRO_KIND);
                if (bitmap2 != null) {
                    ThumbnailManager.getInstance().getAndSaveThumbnail(bitmap2, path2);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    bitmap2.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    return ApiResult.binary(outputStream.toByteArray());
                }
                return ApiResult.codeAndMessage(ResultCode.Not_Found.getNumber(), "Thumbnail not exist");
            }
        } catch (Exception e) {
            logger.error("Exception on getThumbnail, path:"+path+ "path2:"+path2 + " Exception:" + e);
            return ApiResult.codeAndMessage(9, "Exception on getThumbnail, path:"+path+ "path2:"+path2 + " Exception:" + e);
        }
    }

    /**
     * Limits upload compression to .jpg, .jpeg and .png names, the two formats saveBitmapToFile
     * writes back; other photo types are stored as sent.
     */
    private boolean isImageName(String name) {
        return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".png");
    }

    /**
     * First step of an upload. It parses the file description and picks the destination root:
     * documents for send_file_type 1, otherwise movies, music or pictures by media type. It then
     * creates root/deviceName, picks a free name, checks space, and creates an empty temp file
     * under .tmp whose id is returned as upload_id. The analytics event is logged before the
     * folder and space checks, so it fires for requests that later fail.
     */
    private HttpServer.ApiResponse uploadInit(String body, String deviceId) {
        if (body != null) {
            // Photo stays the analytics Type unless a later branch changes it.
            String fileType = "Photo";
            HashMap<String, String> map = new HashMap<>();
            map.put("Type", fileType);
            UploadFileInfo uploadFileInfo = JsonUtils.fromJson(body, UploadFileInfo.class);
            if (uploadFileInfo != null) {
                logger.info("uploadInit mime_type: " + uploadFileInfo.mime_type + "; uploadFileInfo.name = " + uploadFileInfo.name + "; uploadFileInfo.send_file_type = " + uploadFileInfo.send_file_type +"; deviceId = "+deviceId);
                File root = null;
                if (uploadFileInfo.isToFile()) {
                    root = VolumeManager.getInstance().getDocumentsDir();
                    fileType = "Other";
                } else {
                    MediaType mediaType = MediaType.fromMimeType(uploadFileInfo.mime_type, uploadFileInfo.name);
                    switch (mediaType) {
                        case Video -> {
                            root = VolumeManager.getInstance().getMoviesDir();
                            fileType = "Video";
                        }
                        case Music -> {
                            root = VolumeManager.getInstance().getMusicDir();
                            fileType = "Audio";
                        }
                        default -> {
                            root = VolumeManager.getInstance().getPicturesDir();
                        }
                    }
                }
                map.put("Type", fileType);
                Log.d(tag, "uploadInit rootFolder: "+ root);
                if (root != null) {
                    String DeviceName = AlbumDeviceManager.getInstance().getDeviceName(deviceId);
                    String SourceName;
                    Device2 device = AlbumDeviceManager.getInstance().findDevice(deviceId);
                    // Maps the sender's platform to the analytics From value; any type besides
                    // MAC, PC and IOS counts as Android_Phone.
                    switch (device.getType()) {
                        case MAC -> SourceName = "Mac";
                        case PC -> SourceName = "PC";
                        case IOS -> SourceName = "IOS";
                        default -> SourceName = "Android_Phone";
                    }
                    map.put("From", SourceName);
                    map.put("Model", DeviceName);
                    AnalyticsFacade.logEventWithParams("Receive_File", map);
                    File deviceRoot = new File(root, DeviceName);
                    logger.info("uploadInit deviceFolder:" + deviceRoot.getPath() + " exists:" + deviceRoot.exists());
                    if (!deviceRoot.exists()) {
                        if (!deviceRoot.mkdirs()) {
                            logger.error("Create folder failed:" + deviceRoot.getAbsolutePath());
                            return ApiResult.codeAndMessage(ResultCode.CreateFolderFail.getNumber(), "Create folder failed:" + deviceRoot.getAbsolutePath());
                        }
                    }
                    // Keeps only the last path component of the sent name, so ../x/a.jpg becomes
                    // a.jpg and the file lands directly in the device folder.
                    uploadFileInfo.name = new File(uploadFileInfo.name).getName();
                    String fileName = uploadFileInfo.name;
                    File realFile = new File(deviceRoot, fileName);
                    int i = 1;
                    // a file of the same size is treated as already uploaded, otherwise a numbered name is chosen
                    while (realFile.exists()) {
                        if (realFile.length() == uploadFileInfo.length) {
                            ApiResult result = new ApiResult();
                            result.result.put("save_path", realFile.getAbsolutePath());
                            return result.toResponse();
                        }
                        // Example: with a.jpg taken, the candidates are a_1.jpg, a_2.jpg and so
                        // on, and a name without a dot becomes name_1. The number goes before the
                        // last dot of the sent name each time. Any candidate whose size equals the
                        // declared length ends the loop with its save_path and no upload_id.
                        int pos = uploadFileInfo.name.lastIndexOf(".");
                        String real = pos >= 0 ? uploadFileInfo.name.substring(0, pos) + "_" + i + uploadFileInfo.name.substring(pos) : uploadFileInfo.name + "_" + i;
                        realFile = new File(deviceRoot, real);
                        i++;
                    }

                    // 100 MB is 104857600 bytes. Both limits apply: the volume must have at least
                    // that much free and also more than the declared length. For example, 150 MB
                    // free rejects a 200 MB file but accepts a 40 MB one.
                    long leastSpace = 100 * 1024 * 1024L;
                    if (deviceRoot.getUsableSpace() < leastSpace) {
                        return ApiResult.codeAndMessage(ResultCode.NotEnoughSpace.getNumber(), "No enough space, usable:" + deviceRoot.getUsableSpace() + " ,It is smaller than 100MB");
                    } else if (deviceRoot.getUsableSpace() <= uploadFileInfo.length) {
                        logger.error("No enough space, usable:" + deviceRoot.getUsableSpace() + " ,need:" + uploadFileInfo.length);
                        return ApiResult.codeAndMessage(ResultCode.NotEnoughSpace.getNumber(), "No enough space, usable:" + deviceRoot.getUsableSpace() + " ,need:" + uploadFileInfo.length);
                    } else {
                        // Placing .tmp inside the device folder keeps partial uploads apart from
                        // finished files while staying on the same file system, which the final
                        // renameTo needs.
                        File tempFolder = new File(deviceRoot, ".tmp");
                        if (!tempFolder.exists()) {
                            if (!tempFolder.mkdirs()) {
                                logger.error("Create folder failed:" + tempFolder.getAbsolutePath());
                                return ApiResult.codeAndMessage(ResultCode.CreateFolderFail.getNumber(), "Create folder failed:" + tempFolder.getAbsolutePath());
                            }
                        }
                        String uuid = CommonUtils.generateUuidString();
                        File tempFile = new File(tempFolder, uuid);
                        // A leftover file with the same id is removed so createNewFile starts at
                        // zero bytes; the first chunk must start at the temp file's length.
                        if (tempFile.exists()) {
                            if (!tempFile.delete()) {
                                logger.error("Delete temp file failed:" + tempFile.getAbsolutePath());
                                return ApiResult.codeAndMessage(ResultCode.CreateFileFail.getNumber(), "Delete temp file failed:" + tempFile.getAbsolutePath());
                            }
                        }
                        try{
                            boolean isSuccess = tempFile.createNewFile();
                            if (isSuccess) {
                                UploadInfo uploadInfo = new UploadInfo();
                                uploadInfo.file = realFile;
                                uploadInfo.tempFile = tempFile;
                                uploadInfo.mUploadFileInfo = uploadFileInfo;
                                // Registered only once the temp file exists; until then, chunk
                                // requests with this id are rejected as invalid.
                                uploadInfoMap.put(uuid, uploadInfo);
                                ApiResult result = new ApiResult();
                                result.result.put("upload_id", uuid);
                                return result.toResponse();
                            } else {
                                logger.error("Failed createNewFile before state:" + describeFileState(tempFile));
                            }
                        } catch (IOException e) {
                            logger.error("Create temp file IOException."
                                    + "\nuuid=" + uuid
                                    + "\nstorage=" + describeStorage(tempFile)
                                    + "\nfileInfo=" + describeFileState(tempFile), e);
                        }
                        return ApiResult.codeAndMessage(ResultCode.CreateFileFail.getNumber(), "Create temp file failed:" + tempFile.getAbsolutePath());
                    }
                } else {
                    return ApiResult.codeAndMessage(ResultCode.Unknown.getNumber(), "NOT Support:");
                }

            } else {
                logger.error("Invalid json:" + body);
                return ApiResult.codeAndMessage(3, "Invalid json:" + body);
            }
        } else {
            logger.error("Body is null");
            return ApiResult.codeAndMessage(3, "Body is not json");
        }
    }

    /**
     * Builds a diagnostic dump of a file and its parent (existence, type, read and write access,
     * child count) for the log. It never throws; on failure it returns the exception text.
     */
    private String describeFileState(File file) {
        try {
            File parent = file.getParentFile();
            StringBuilder builder = new StringBuilder();
            builder.append("\npath=").append(file.getAbsolutePath());
            builder.append("\nexists=").append(file.exists());
            builder.append("\nparent=").append(parent);
            if (parent != null) {
                builder.append("\nparentExists=").append(parent.exists());
                builder.append("\nparentIsDirectory=").append(parent.isDirectory());
                builder.append("\nparentCanRead=").append(parent.canRead());
                builder.append("\nparentCanWrite=").append(parent.canWrite());
                builder.append("\nparentListCount=");
                try {
                    File[] children = parent.listFiles();
                    builder.append(children == null ? "null" : children.length);
                } catch (Exception listException) {
                    builder.append(listException);
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Reports free and total bytes of the file system holding the path via StatFs; any failure
     * returns the exception text instead.
     */
    private String describeStorage(File file) {
        try {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            return "available=" + statFs.getAvailableBytes() + ", total=" + statFs.getTotalBytes();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Returns at once. When the permission is missing, it only sends an explicit broadcast asking
     * the app's receiver to request it and show the storage hint, so the current request still
     * fails and the client must retry.
     */
    private boolean checkReadPermission() {
        if (PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        // ask the app to request the permission and show a hint
        Intent intent = new Intent(AppConstants.REQUEST_PERMISSION_ACTION);
        intent.setComponent(new ComponentName(getContext(), "com.obtazo.swiftlink.mirror.tv.MirrorBroadcastReceiver"));
        intent.putExtra("key_permission", Manifest.permission.READ_EXTERNAL_STORAGE);
        intent.putExtra("key_permission_toast", R.string.error_no_storage_permission);
        getContext().sendBroadcast(intent);
        return false;
    }

    /**
     * Same as checkReadPermission, for the write permission.
     */
    private boolean checkWritePermission() {
        if (PermissionUtil.checkPermissionGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        Intent intent = new Intent(AppConstants.REQUEST_PERMISSION_ACTION);
        intent.setComponent(new ComponentName(getContext(), "com.obtazo.swiftlink.mirror.tv.MirrorBroadcastReceiver"));
        intent.putExtra("key_permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        intent.putExtra("key_permission_toast", R.string.error_no_storage_permission);
        getContext().sendBroadcast(intent);
        return false;
    }

    /**
     * Appends one byte range to the upload's temp file. A chunk is accepted only if it starts at
     * the temp file's current length, ends after its start and before total, and total equals the
     * declared length. After writing, the temp file must hold exactly end + 1 bytes. Chunks must
     * therefore arrive in order, without gaps or repeats. A bad id, a missing or malformed
     * Content-Range and a failed write each get their own error answer.
     */
    private HttpServer.ApiResponse uploadChunk(String uuid, String contentRange, String contentLength, InputStream input) {
        UploadInfo uploadInfo = uploadInfoMap.get(uuid);
        Log.d(tag, "uploadChunk:  upload info "+uploadInfo + "; contentRange = "+contentRange);
        if (uploadInfo != null) {
            try {
                // The trail is started before validation but stored only once the range passes, so
                // a rejected chunk logs the previous accepted chunk's trail.
                String lastChunkInfo = "#1: upload info "+uploadInfo + "; contentRange = "+contentRange+"\r\n";
                // Content-Range: bytes start-end/total
                String[] arr = contentRange.split(" ")[1].split("/");
                // Example: "bytes 0-1048575/5000000" gives start 0, end 1048575 and total 5000000.
                // end is inclusive, so the chunk is 1048576 bytes.
                long total = Long.valueOf(arr[1]);
                String[] arr2 = arr[0].split("-");
                long start = Long.valueOf(arr2[0]);
                long end = Long.valueOf(arr2[1]);

                // A resent chunk fails here because its start no longer equals the grown temp file
                // length.
                if (start != uploadInfo.tempFile.length() || end <= start || end >= total || total != uploadInfo.mUploadFileInfo.length) {
                    logger.error("Content length is invalid:" + contentRange + " temp file length:" + uploadInfo.tempFile.length() + " total length:" + uploadInfo.mUploadFileInfo.length +"\r\n Last Chunk Info: "+uploadInfo.lastChunkInfo);
                    return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Content length is invalid:" + contentRange + " temp file length:" + uploadInfo.tempFile.length() + " total length:" + uploadInfo.mUploadFileInfo.length);
                }

                uploadInfo.lastChunkInfo = lastChunkInfo + "#2: start = "+start+"; end = "+end+"; total = "+total+"\r\n";
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(uploadInfo.tempFile, true);
                    // Appends the chunk body to the temp file, passing Content-Length along. A
                    // body shorter than the range leaves the file below end + 1 and is rejected
                    // below.
                    AlbumHttpServer.copyStreamBody(input, output, contentLength);
                    output.flush();
                    output.close();
                    uploadInfo.lastChunkInfo += "#3: uploadInfo.tempFile = "+uploadInfo.tempFile.length()+"\r\n";
                    // Example: the last chunk of a 5000000-byte file is "bytes
                    // 4194304-4999999/5000000". Afterwards the temp file holds 5000000 bytes, end
                    // + 1 equals total, and finalizing starts.
                    if (uploadInfo.tempFile.length() == end + 1) {
                        if (end + 1 == total) {
                            // Finalizing runs on uploadExecutor, and the save_path answer is sent
                            // without waiting for it, so the client can get the path before the
                            // file has been moved there.
                            uploadExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        boolean isSuccess = false;
                                        if (uploadInfo != null) {
                                            UploadFileInfo uploadFileInfo = uploadInfo.mUploadFileInfo;
                                            if (uploadFileInfo != null) {
                                                // Photos are recompressed only when the app's
                                                // compress setting is on and the name ends in .jpg,
                                                // .jpeg or .png. They are scaled to fit 4096 pixels
                                                // and written straight to the destination at quality
                                                // 50, after which the temp file is deleted.
                                                if (MediaType.fromMimeType(uploadFileInfo.mime_type, uploadFileInfo.name) == MediaType.Photo
                                                && MirrorApplication.getInstance().isCompressImage()
                                                && isImageName(uploadInfo.mUploadFileInfo.name)) {
                                                    try{
                                                        Log.d(tag, "uploadChunk: start compressImageToMaxSize: "+uploadInfo.tempFile.getAbsolutePath());
                                                        Bitmap bitmap = compressImageToMaxSize(uploadInfo.tempFile.getAbsolutePath(), 4096);
                                                        if (bitmap != null) {
                                                            isSuccess = saveBitmapToFile(bitmap, uploadInfo.file, 50);
                                                            if (isSuccess) {
                                                                uploadInfo.tempFile.delete();
                                                            }
                                                            Log.d(tag, "uploadChunk: saveBitmapToFile: "+uploadInfo.file.getAbsolutePath()+"; isSuccess = "+isSuccess);
                                                        }
                                                    }catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        // When compression is off, does not apply, or fails, the
                                        // raw temp file is renamed into place instead.
                                        if (!isSuccess) {
                                            Log.d(tag, "uploadChunk: renameTo: "+uploadInfo.file.getAbsolutePath());
                                            isSuccess = uploadInfo.tempFile.renameTo(uploadInfo.file);
                                        }
                                        Log.d(tag, "uploadChunk: result - isSuccess: "+isSuccess);
                                        if (isSuccess) {
                                            // The upload id is dropped only on success. On failure
                                            // it stays in uploadInfoMap, and further chunks for it
                                            // fail the range check.
                                            uploadInfoMap.remove(uuid);
                                            // Both the scan broadcast and, once connected, a
                                            // direct MediaScannerConnection scan announce the new
                                            // file to the media store.
                                            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(uploadInfo.file)));
                                            if (mediaScannerConnected.get()) {
                                                String mimeType = FileUtils.getMimeType(uploadInfo.file.getAbsolutePath());
                                                mediaScannerConnection.scanFile(uploadInfo.file.getAbsolutePath(), mimeType);
                                            }
                                            // The type is recomputed from the MIME type and the
                                            // final path. Videos get metadata preloaded and a
                                            // thumbnail generated; photos get a thumbnail.
                                            if (MediaType.fromMimeType(uploadInfo.mUploadFileInfo.mime_type, uploadInfo.file.getAbsolutePath()) == MediaType.Video) {
                                                VideoDataManager.getInstance().preloadMetadata(uploadInfo.file);
                                                ThumbnailManager.getInstance().generateThumbnail(getContext(), uploadInfo.file.getAbsolutePath());
                                            } else if (MediaType.fromMimeType(uploadInfo.mUploadFileInfo.mime_type, uploadInfo.file.getAbsolutePath()) == MediaType.Photo) {
                                                ThumbnailManager.getInstance().generateThumbnail(getContext(), uploadInfo.file.getAbsolutePath());
                                            }

                                        }
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            ApiResult result = new ApiResult();
                            result.result.put("save_path", uploadInfo.file.getAbsolutePath());
                            return result.toResponse();
                        } else {
                            logger.info("Continue to upload");
                            return ApiResult.codeAndMessage(ResultCode.OK.getNumber(), "Continue to upload");
                        }
                    } else {
                        logger.error("Invalid body length, end:" + end + " tempFile length:" + uploadInfo.tempFile.length());
                        return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Invalid body length, end:" + end + " tempFile length:" + uploadInfo.tempFile.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return ApiResult.codeAndMessage(ResultCode.IO_ERROR.getNumber(), "write temp file failed:" + uploadInfo.tempFile.getAbsolutePath());
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Parse ContentRange failed:" + contentRange);
                return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Parse ContentRange failed:" + contentRange);
            }
        } else {
            logger.error("Upload id is invalid:" + uuid);
            return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Upload id is invalid:" + uuid);
        }
    }


    /**
     * Returns [photos, videos] summed over all devices and volumes, but only for MY_ALBUM_ALL;
     * every other type, and any exception, gives [0, 0]. This method has no permission check.
     */
    public int[] countItems(String folderType, boolean isStrict) {
        try {

            int photoCount = 0;
            int videoCount = 0;

            if ("MY_ALBUM_ALL".equalsIgnoreCase(folderType)) {
                List<Device2> devices = AlbumDeviceManager.getInstance().getDevices();
                CopyOnWriteArraySet<VolumeInfo> infos = VolumeManager.getInstance().getVolumes();
                for (Device2 device : devices) {
                    for (VolumeInfo info : infos) {
                        File photoDeviceRoot = new File(info.photoRoot, device.getName());
                        if (photoDeviceRoot.exists()) {
                            File[] fs = photoDeviceRoot.listFiles(isStrict ? photoFilterStrict : photoFilter);
                            if (fs != null && fs.length > 0) {
                                photoCount += fs.length;
                            }
                        }
                        File videoDeviceRoot = new File(info.videoRoot, device.getName());
                        if (videoDeviceRoot.exists()) {
                            File[] fs = videoDeviceRoot.listFiles(videoFilter);
                            if (fs != null && fs.length > 0) {
                                videoCount += fs.length;
                            }
                        }
                    }
                }
            }
            return new int[]{photoCount, videoCount};
        } catch (Exception e) {
            logger.error("getItemsCount Exception: " + e);
        }

        return new int[]{0, 0};
    }

    /**
     * Doubles from 1 until both dimensions divided by it fit within maxDim, giving a power-of-two
     * decode factor. Example: 8000 x 6000 with maxDim 4096 gives 2, since 8000/1 is too wide and
     * 8000/2 = 4000 fits.
     */
    private static int calculateSampleSize(int width, int height, int maxDim) {
        int sampleSize = 1;
        while (width / sampleSize > maxDim || height / sampleSize > maxDim) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Maps EXIF orientations 90, 180 and 270 to degrees. Normal, mirrored or unreadable
     * orientations give 0.
     */
    private static int readExifRotation(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Writes the bitmap to a sibling <name>.tmp file, then replaces outputFile with it, so a
     * failed compress leaves any existing output untouched. The format follows the output name:
     * PNG for .png and JPEG for anything else, and quality only affects JPEG. The return value is
     * the compress result; the outcome of the final rename is not part of it.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File outputFile, int quality) {
        File tempFile = new File(outputFile.getParent(), outputFile.getName() + ".tmp");
        boolean success = false;
        FileOutputStream outputStream = null;
        Bitmap.CompressFormat imageType = outputFile.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            outputStream = new FileOutputStream(tempFile);
            success = bitmap.compress(imageType, quality, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (success) {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            tempFile.renameTo(outputFile);
        } else {
            tempFile.delete();
        }
        return success;
    }

    /**
     * Decodes an image so that its longer side is at most maxDim, turned upright per EXIF. It
     * first reads only the bounds, then decodes at a power-of-two sample size, and a matrix
     * rotates the result and scales it to the exact target. Example: 8000 x 6000 with 4096 gives
     * scale 0.512 and a 4096 x 3072 target; sample size 2 decodes 4000 x 3000, which the matrix
     * scales by 1.024. Undecodable files, whose bounds are not positive, return null.
     */
    public static Bitmap compressImageToMaxSize(String imagePath, int maxDim) {
        File file = new File(imagePath);
        // 获取图片原始大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int width = options.outWidth;
        int height = options.outHeight;

        // 计算旋转角度
        int rotationAngle = readExifRotation(file);
        if (width > 0 && height > 0) {
            // 计算缩放比例，确保最大边为 maxDim
            float scale = Math.min((float) maxDim / width, (float) maxDim / height);
            if (scale >= 1) {
                scale = 1;
            }
            float scaledWidth = width * scale;
            float scaledHeight = height * scale;

            // 加载图像并按比例缩放
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateSampleSize(width, height, maxDim);
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

            // 创建矩阵处理旋转和缩放
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            matrix.postScale(scaledWidth / bitmap.getWidth(), scaledHeight / bitmap.getHeight(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

            // 处理后的图像
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        }
        return null;
    }

    /**
     * The body is {"files": [paths]}. Each path is deleted only if it lies inside an album folder,
     * and a path that no longer exists counts as deleted; each success is announced to the media
     * scanner. If all succeed the answer is code 0; otherwise DeleteFileFail lists the failed
     * paths. A body that is not JSON or has no files array answers InvalidParam.
     */
    private HttpServer.ApiResponse deleteFiles(String body) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            JSONArray jsonArray = jsonObject.getJSONArray("files");
            if (jsonArray != null) {
                List<String> failedFiles = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String path = jsonArray.getString(i);
                    File file = new File(path);
                    if (!isInsideAlbumFolders(file)) {
                        failedFiles.add(path);
                    } else if (!file.exists() || file.delete()) {
                        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        if (mediaScannerConnected.get()) {
                            mediaScannerConnection.scanFile(path, FileUtils.getMimeType(path));
                        }
                    } else {
                        failedFiles.add(path);
                    }
                }
                if (failedFiles.isEmpty()) {
                    return ApiResult.codeOnly(0);
                } else {
                    ApiResult result = new ApiResult();
                    result.code = ResultCode.DeleteFileFail.getNumber();
                    result.result.put("files", JsonUtils.toJsonList(failedFiles));
                    return result.toResponse();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Body is invalid:" + body);
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, against every
     * volume's four roots plus the pictures, movies, music and documents directories. A separator
     * is appended to each root, so /a/Pictures2/x is not taken as inside /a/Pictures, and the root
     * folder itself does not count as inside. Empty roots are skipped, and any exception answers
     * false.
     */
    private boolean isInsideAlbumFolders(File file) {
        try {
            String target = file.getCanonicalPath();
            List<String> roots = new ArrayList<>();
            for (VolumeInfo info : VolumeManager.getInstance().getVolumes()) {
                roots.add(info.photoRoot);
                roots.add(info.videoRoot);
                roots.add(info.musicRoot);
                roots.add(info.otherRoot);
            }
            File[] dirs = {VolumeManager.getInstance().getPicturesDir(), VolumeManager.getInstance().getMoviesDir(),
                    VolumeManager.getInstance().getMusicDir(), VolumeManager.getInstance().getDocumentsDir()};
            for (File dir : dirs) {
                if (dir != null) {
                    roots.add(dir.getPath());
                }
            }
            for (String root : roots) {
                if (TextUtils.isEmpty(root)) {
                    continue;
                }
                String base = new File(root).getCanonicalPath();
                if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("isInsideAlbumFolders Exception:" + e);
        }
        return false;
    }

    /**
     * Maps a type to its folder on one volume: Photo to photoRoot, Video to videoRoot, Music to
     * musicRoot and Other to otherRoot.
     */
    private String rootFolderFor(VolumeInfo info, MediaType type) {
        switch (type) {
            case Photo -> {
                return info.photoRoot;
            }
            case Video -> {
                return info.videoRoot;
            }
            case Music -> {
                return info.musicRoot;
            }
            case Other -> {
                return info.otherRoot;
            }
        }
        return info.photoRoot;
    }

    /**
     * List entry for videos and music; duration comes from VideoDataManager and stays 0 if the
     * lookup throws.
     */
    private class DurationFileInfo extends MediaFileInfo {
        int duration;
    }

    /**
     * One entry of the files list in list responses; mediaType holds the toValue number.
     */
    private class MediaFileInfo {
        String path;
        long length;
        int mediaType;
    }

    /**
     * Video and Music produce a DurationFileInfo with mediaType set. Every other type gets a plain
     * entry whose mediaType keeps its default 0, because only that branch sets it.
     */
    public MediaFileInfo buildFileInfo(File file, MediaType type) {
        MediaFileInfo info = null;
        switch (type) {
            default -> {
                info = new MediaFileInfo();
                info.path = file.getAbsolutePath();
                info.length = file.length();
            }
            case Video, Music -> {
                info = new DurationFileInfo();
                info.path = file.getAbsolutePath();
                info.length = file.length();
                info.mediaType = MediaType.toValue(type);
                try {
                    ((DurationFileInfo)info).duration = VideoDataManager.getInstance().getDuration(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    /**
     * Used by listMediaV2. Unlike buildFileInfo, every branch sets mediaType from the item's own
     * type, so each entry carries a number from 1 to 4.
     */
    public MediaFileInfo buildItemInfo(AlbumItem item) {
        File file = item.getFile();
        MediaType type = item.getMediaType();
        MediaFileInfo info = null;
        switch (type) {
            case Photo -> {
                info = new MediaFileInfo();
                info.path = file.getAbsolutePath();
                info.length = file.length();
                info.mediaType = MediaType.toValue(type);
            }
            case Video, Music -> {
                info = new DurationFileInfo();
                info.path = file.getAbsolutePath();
                info.length = file.length();
                info.mediaType = MediaType.toValue(type);
                try {
                    ((DurationFileInfo)info).duration = VideoDataManager.getInstance().getDuration(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            default -> {
                info = new MediaFileInfo();
                info.path = file.getAbsolutePath();
                info.length = file.length();
                info.mediaType = MediaType.toValue(type);
            }

        }
        return info;
    }

    /**
     * Photo, Video and Music get their own filters; Other falls through to photoFilter, so an
     * Other listing shows only images.
     */
    private FileFilter fileFilterFor(MediaType type) {
        switch (type) {
            case Photo -> {
                return photoFilter;
            }
            case Video -> {
                return videoFilter;
            }
            case Music -> {
                return musicFilter;
            }
        }
        return photoFilter;
    }

}
