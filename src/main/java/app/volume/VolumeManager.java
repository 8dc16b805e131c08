/*
 * Finds the device's storage volumes, keeps the writable ones, and picks one to hold the app's
 * picture, movie, music, document, wallpaper and cloud folders. A storage broadcast or a direct
 * call runs refreshVolumeList. It lists volumes through getAllVolumeInfos, matches each app folder
 * to a volume by path prefix, and keeps only volumes that pass a write test. It then compares the
 * old and new lists to tell listeners which volumes went away, chooses the current volume, and
 * points the folder references and the volume UUID at it. registerStorageReceiver must run first,
 * because it supplies the context and StorageManager that the refresh needs.
 */
package app.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.ContextCompat;

import com.obtazo.swiftlink.mirror.analytics.model.EventVolumeInfo;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;

import app.device.CloudItemManager;
import app.download.client.WallPaperManager;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class VolumeManager {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile VolumeManager instance;
    private Context context;
    private Logger logger = Logger.getLogger("VolumeManager");
    String tag = "VolumeManager";//调试用

    /*主卷信息*/
    private VolumeInfo primaryVolume;
    //当前使用的卷信息
    private VolumeInfo currentVolume;

    /**
     * These six references are what the getters return; they are null until the first refresh, and
     * refreshVolumeList and setCurrentVolume replace them together.
     */
    private AtomicReference<File> picturesDir = new AtomicReference<>();
    private AtomicReference<File> moviesDir = new AtomicReference<>();
    private AtomicReference<File> musicDir = new AtomicReference<>();
    private AtomicReference<File> documentsDir = new AtomicReference<>();
    private AtomicReference<File> wallpaperDir = new AtomicReference<>();
    private AtomicReference<File> appDir = new AtomicReference<>();

    private StorageManager storageManager;
    /**
     * Each mount, unmount, eject or removed broadcast triggers a full rescan; exceptions are
     * logged so none escapes the receiver callback.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            logger.debug("onReceive -- start refreshVolumeList");
            try{
                refreshVolumeList();
            }catch (Exception e){
                logger.error("refreshVolumeList in BroadcastReceiver Exception:" + e);
            }
        }
    };

    /*当前所有卷信息*/
    private CopyOnWriteArraySet<VolumeInfo> volumes = new CopyOnWriteArraySet<>();
    /**
     * Guards the clear-and-refill of volumes so that isVolumeExist never scans a half-rebuilt set.
     */
    private final Object lock = new Object();
    //volume_uuid
    private String volumeUuid = "";

    /**
     * Keeps a stable id per storage folder: it reuses the trimmed content of volume_uuid.dat under
     * rootPath when that is a valid UUID, and otherwise generates a random one and writes it back.
     * Any failure is only logged, and volumeUuid keeps its previous value.
     */
    private void checkAndCreateVolumeUuid(String rootPath) {
        try {
            File checkFile = new File(rootPath, "volume_uuid.dat");
            String currentUuid = null;
            if( checkFile.exists()) { //Volume uuid file is already existed
                currentUuid = FileUtils.readText(checkFile);
            }

            //Volume uuid is empty or invalid
            boolean createNew = false;
            if(currentUuid == null || currentUuid.isEmpty()) {
                createNew = true;
            }
            else {
                // Trimming drops whitespace or a trailing newline in the file, so it does not fail
                // the UUID check.
                currentUuid = currentUuid.trim();
                if( !FileUtils.isValidUuid(currentUuid)) { //string is not uuid
                    createNew = true;
                }
            }

            if( createNew ) {
                // The new id is written to the file, so the next call for the same folder reads it
                // back instead of generating another.
                volumeUuid = UUID.randomUUID().toString();
                FileUtils.writeText(volumeUuid, checkFile);
            } else {
                volumeUuid = currentUuid;
            }
        } catch (Exception e) {
            logger.error("Exception on checkAndCreateVolumeUUID4Cloud; ex = " + e.getMessage());
        }
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static VolumeManager getInstance() {
        if (instance == null) {
            synchronized (VolumeManager.class) {
                if (instance == null) {
                    instance = new VolumeManager();
                }
            }
        }
        return instance;
    }
    //监听插拔事件的监听器//
    private CopyOnWriteArraySet<VolumeListener> listeners = new CopyOnWriteArraySet<VolumeListener>();

    /**
     * Each listener is called in its own try, so one that throws does not stop the rest.
     * Afterwards, wallpaper entries whose path starts with dirName are dropped. Callers pass the
     * volume root path for the volume in use and the appPath for any other volume.
     */
    private void reportVolumeRemoved(String dirName, boolean isUsingVolume) {
        logger.info("reportVolumeRemoved; folderPath = " + dirName + "; isUsingVolume = " + isUsingVolume);
        for (VolumeListener l : listeners) {
            try {
                l.onVolumeRemoved(dirName, isUsingVolume);
            } catch (Exception e) {
                logger.error("OnVolumeRemoved:" + dirName + e);
            }
        }

        WallPaperManager.getInstance().removeItemsByPrefix(dirName);
    }

    /**
     * Returns the live set; refreshVolumeList clears and refills this same object, and callers
     * iterate a copy-on-write snapshot.
     */
    public CopyOnWriteArraySet<VolumeInfo> getVolumes(){
        return volumes;
    }

    public File getAppDir() {

        return appDir.get();
    }
    public File getMusicDir() {

        return musicDir.get();
    }
    public File getDocumentsDir() {

        return documentsDir.get();
    }
    public File getPicturesDir() {

        return picturesDir.get();
    }

    public File getMoviesDir() {

        return moviesDir.get();
    }

    public String getVolumeUuid(){
        return volumeUuid;
    }

    /**
     * Builds a JSON array with one entry per volume. Each entry is flagged as current by reference
     * identity, so only the exact object held in currentVolume is marked. It returns an empty
     * string when there are no volumes or serialisation fails.
     */
    public String getVolumeInfoJson(){
        try{
            if(volumes == null || volumes.isEmpty()) {
                logger.error("Failed to getListEventVolumeInfos; mVolumeInfoList is empty.");
            }
            else {
                List<EventVolumeInfo> eventVolumeInfoList = new ArrayList<>();
                for(VolumeInfo info : volumes) {
                    EventVolumeInfo eventVolumeInfo = new EventVolumeInfo(info, info == currentVolume);
                    eventVolumeInfoList.add(eventVolumeInfo);
                }

                return JsonUtils.toJson(eventVolumeInfoList);
            }
        } catch (Exception e) {
            logger.error("Failed to getListEventVolumeInfos; ex = " + e);
        }
        return "";
    }

    /**
     * Refreshes the byte counts in place before handing back the same live set.
     */
    public CopyOnWriteArraySet<VolumeInfo> updateAndGetVolumes(){
        updateVolumeSpace();
        return volumes;
    }

    public File getWallpaperDir(){
        return wallpaperDir.get();
    }

    /**
     * get Volume Photo parent Folder which contain the photo path.
     * @param path prefix of the volume root path
     * @return the parent path
     */
    public String getVolumeFolderPath(String path){
        // The first volume whose root starts with path wins, and the result is the parent of its
        // photo folder. For example, a photoPath of .../files/Pictures gives .../files. With no
        // match, or if the lookup throws, the input path is returned unchanged.
        try {
            for (VolumeInfo volumeInfo : volumes) {
                if (volumeInfo.path.startsWith(path)) {
                    File photoFolder = new File(volumeInfo.photoPath);
                    String rootPath = photoFolder.getParent();
                    return rootPath;
                }
            }
        }catch (Exception e){
            logger.error("Exception on getVolumeFolderPath; path = " + path + "; ex = " + e);
        }
        return path;
    }

    /**
     * Only the first call has an effect; it stores the context and StorageManager, and later calls
     * are ignored. The file data scheme is required because media broadcasts carry a file URI, and
     * a filter without a scheme does not match intents that carry data.
     */
    public void registerStorageReceiver(Context cxt) {
        if (context == null) {
            context = cxt;

            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            //注册广播接收USB设备拔出//
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            localIntentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            localIntentFilter.addAction("android.intent.action.MEDIA_EJECT");
            localIntentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            localIntentFilter.addDataScheme("file");
            context.registerReceiver(storageReceiver, localIntentFilter);
        }
    }

    /**
     * 判断原始文件目录或外部存储目录是否可写
     */
    public boolean isWritable(String rootPath) {
        // Proves writability by creating a temp file and deleting it; the result is true only when
        // the file appears and the delete succeeds. A missing root, a failed create, or any
        // exception (a null path included) gives false.
        try {
            File rootFile = new File(rootPath);
            if (!rootFile.exists()) {//外部存储根目录不存在
                return false;
            }
            // A timestamped name keeps the probe from colliding with an existing file.
            File testFile = new File(rootFile, System.currentTimeMillis() + ".test.temp");
            testFile.createNewFile();
            if (testFile.exists()) {//测试文件存在则可写
                return testFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The limit is 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int. The check
     * uses the usableSpace cached by the last refresh or updateVolumeSpace, not a live reading,
     * and it returns false when no volume is current.
     */
    public boolean isLowSpace(){
        if(currentVolume != null) {
            //when less than 500MB, return true
            long limitSpace = 500 * 1024 * 1024;
            return currentVolume.usableSpace < limitSpace;
        }
        return  false;
    }


    public boolean isVolumeExist(File file) {
        // A file belongs to a known volume when its absolute path starts with that volume's
        // appPath; the lock keeps the scan from running while refreshVolumeList rebuilds the set.
        try {
            synchronized (lock){
                String path = file.getAbsolutePath();
                //check is if belong exist volume or not
                if (volumes != null) {
                    for (VolumeInfo volumeInfo : volumes) {
                        if (volumeInfo != null && path.startsWith(volumeInfo.appPath)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("isVolumeExist exception; ex = " + e);
        }
        return false;
    }

    /**
     * refresh volume infos
     * step:
     * 1.get all Volume info, and clear old Volume info
     * 2.get and Query native Volume file path
     * 3.find default volume
     * 4.if new volume is writeable, use it to store data.
     */

    public void refreshVolumeList() {
        // Decided only after the refresh, by comparing against oldSelectVolume.
        boolean isDriveChanged = false;
        // Captures the root of the volume in use before the refresh can replace it; an empty
        // string means nothing was selected and later counts as no drive change.
        String oldSelectVolume = (currentVolume != null) ? currentVolume.path : "";
        try {
            // all latest volume info;
            ArrayList<VolumeInfo> volumeInfos = getAllVolumeInfos();

            //get native volume  root info
            File[] picFiles = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_PICTURES);
            // Each call returns one folder per volume, with primary external storage at index 0;
            // entries can be null for a volume that is not available.
            File[] moviesFiles = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MOVIES);
            File[] musicFiles = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MUSIC);
            File[] documentFiles = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOCUMENTS);
            File[] wallpaperFiles = ContextCompat.getExternalFilesDirs(context, "Wallpaper");
            File[] appFiles = ContextCompat.getExternalFilesDirs(context, CloudItemManager.cloudKeyPrefix);
            File[] defaultFiles = ContextCompat.getExternalFilesDirs(context, null);

             /*match  DirName to volume*/
            for (VolumeInfo info : volumeInfos){
                // Each folder is assigned to the volume whose root it starts with. For example,
                // root /storage/ABCD-1234 matches
                // /storage/ABCD-1234/Android/data/<pkg>/files/Pictures. A volume with no match
                // keeps null in that field.
                for (File f : picFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.photoPath = info.photoRoot = f.getAbsolutePath();
                        break;
                    }
                }

                for (File f : moviesFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.moviesPath = info.videoRoot = f.getAbsolutePath();
                        break;
                    }
                }

                for (File f : musicFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.musicPath = info.musicRoot = f.getAbsolutePath();
                        break;
                    }
                }

                for (File f : documentFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.documentsPath = info.otherRoot = f.getAbsolutePath();
                        break;
                    }
                }

                for (File f : wallpaperFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.wallpaperPath = f.getAbsolutePath();
                        break;
                    }
                }

                // The null-type folder is the app's files root on the volume; its appPath later
                // serves as the volume's key for diffing, for isVolumeExist and for the marker
                // file.
                for (File f : defaultFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.appPath = f.getAbsolutePath();
                        break;
                    }
                }

                // cloudPath becomes appDir and the location of volume_uuid.dat once this volume is
                // chosen.
                for (File f : appFiles) {
                    if (f != null && f.getAbsolutePath().startsWith(info.path)) {
                        info.cloudPath = f.getAbsolutePath();
                        break;
                    }
                }
            }

            //current volume is not in new volume list, remove
            boolean isCurrentVolumeReported = false;
            // The volume in use is no longer listed by the system, as judged by VolumeInfo
            // equality. It is reported with its root path and isUsingVolume true, and the flag
            // stops the writable check below from reporting it a second time.
            if(currentVolume != null && !volumeInfos.contains(currentVolume)) {
                reportVolumeRemoved(currentVolume.path, true);
                isCurrentVolumeReported = true;
            }

            //app paths of the old volume list
            List<String> oldVolumePathNames = new ArrayList<>();
            // The appPaths of the previous list are captured before volumes is cleared; they are
            // the baseline for the removal diff.
            if (volumes != null) {
                for (VolumeInfo volumeInfo : volumes) {
                    oldVolumePathNames.add(volumeInfo.appPath);
                }
            }

            boolean isSelectVolumeChanged = false;
            ArrayList<String> invalidVolumes = new ArrayList<>();
            synchronized (lock){
                volumes.clear();
                //update valid volume
                List<String> newVolumePathNames = new ArrayList<>();
                for (VolumeInfo volumeInfo : volumeInfos) {
                    // Only volumes whose Pictures folder passes the write test are kept, so a null
                    // photoPath drops the volume. A kept appPath absent from the old list counts
                    // as a newly arrived volume and forces reselection below.
                    if(isWritable(volumeInfo.photoPath)){
                        if(!oldVolumePathNames.contains(volumeInfo.appPath)){
                            isSelectVolumeChanged = true;
                        }
                        volumes.add(volumeInfo);
                        newVolumePathNames.add(volumeInfo.appPath);
                    }
                }

                //try report removed volume by the way of compare old with new volume list
                if(oldVolumePathNames.size() > 0) {
                    for(String path : oldVolumePathNames) {
                        if(path == null) {
                            continue;
                        }
                        //skip paths of the current volume
                        if(currentVolume != null && currentVolume.appPath != null && path.startsWith(currentVolume.appPath)) {
                            continue;
                        }

                        // For example, old appPaths [A, B] and new [A] report B as removed with
                        // isUsingVolume false.
                        if(!newVolumePathNames.contains(path)) {
                            invalidVolumes.add(path);
                        }
                    }
                }
            }

            //current volume is not writable any more, remove
            if(!isCurrentVolumeReported && currentVolume != null && !volumes.contains(currentVolume)) {
                reportVolumeRemoved(currentVolume.path, true);
            }

            for(String path : invalidVolumes) {
                reportVolumeRemoved(path, false);
            }

            //get a volume who has enough space for us. set it current volume
            if (currentVolume == null || isSelectVolumeChanged || (!volumes.contains(currentVolume)) || !currentVolume.path.startsWith(MirrorApplication.getInstance().getSelectVolume())) {
                VolumeInfo info = null;
                if (volumes !=null){
                    for (VolumeInfo volumeInfo : volumes) {
                        if (volumeInfo.path.startsWith(MirrorApplication.getInstance().getSelectVolume())) {
                            info = volumeInfo;
                            break;
                        }
                    }
                }

                // As a fallback, the removable volume with the most usable space is chosen, among
                // those with more than 100 * 1024 * 1024 = 104,857,600 bytes free. For example, 2
                // GB and 8 GB free picks the 8 GB volume; on a tie, the first one seen is kept.
                if (info == null) {
                    long maxFreeSpace = 0;
                    for (VolumeInfo volumeInfo : volumes) {
                        if (volumeInfo.removable && volumeInfo.usableSpace > (100 * 1024 * 1024) && volumeInfo.usableSpace > maxFreeSpace) {
                            info = volumeInfo;
                            maxFreeSpace = volumeInfo.usableSpace;
                        }
                    }
                }

                if (info != null) {
                    currentVolume = info;

                    String log1 = "findVolumeInfo: " + info.description + ", " + info.path + ", " + info.totalSpace + ", " + info.usableSpace + ", " + info.primary + ", " + info.removable + ";";
                    logger.info(log1);
                } else if (primaryVolume != null) {
                    // primaryVolume is whichever primary volume getAllVolumeInfos recorded last.
                    currentVolume = primaryVolume;

                    String log2 = "mPrimaryVolume: " + primaryVolume.description + ", " + primaryVolume.path + ", " + primaryVolume.totalSpace + ", " + primaryVolume.usableSpace + ", " + primaryVolume.primary + ", " + primaryVolume.removable + ";";
                    logger.info(log2);
                } else {
                    logger.info("findVolumeInfo = null &&  mPrimaryVolume = null");
                }

                // update path
                if (currentVolume == null) { //no volume available, use the default folders
                    // Index 0 of each getExternalFilesDirs result is the folder on primary
                    // external storage.
                    picturesDir.set(picFiles[0]);
                    moviesDir.set(moviesFiles[0]);
                    musicDir.set(musicFiles[0]);
                    documentsDir.set(documentFiles[0]);
                    wallpaperDir.set(wallpaperFiles[0]);
                    appDir.set(appFiles[0]);
                    // volume_id
                    checkAndCreateVolumeUuid(appFiles[0].getAbsolutePath());
                } else {
                    if( currentVolume.photoPath != null) {
                        picturesDir.set(new File(currentVolume.photoPath));
                    }

                    moviesDir.set(new File(currentVolume.moviesPath));
                    musicDir.set(new File(currentVolume.musicPath));
                    documentsDir.set(new File(currentVolume.documentsPath));
                    wallpaperDir.set(new File(currentVolume.wallpaperPath));
                    appDir.set(new File(currentVolume.cloudPath));
                    // volume_id
                    checkAndCreateVolumeUuid(currentVolume.cloudPath);

                    // The marker file under appPath confirms the volume accepts new files; an
                    // IOException switches back to the primary volume and the index-0 folders.
                    File file = new File(currentVolume.appPath, ".1001TV_used.data");
                    try {
                        if(!file.exists()){
                            file.createNewFile();
                        }
                    }catch (IOException e){
                        e.printStackTrace();
                        logger.error("try to create file: " + file.getPath() + " IOException:" + e.toString());
                        logger.error("roll back to safe folder");
                        // roll back to safe folder
                        currentVolume = primaryVolume;
                        picturesDir.set(picFiles[0]);
                        moviesDir.set(moviesFiles[0]);
                        musicDir.set(musicFiles[0]);
                        documentsDir.set(documentFiles[0]);
                        wallpaperDir.set(wallpaperFiles[0]);
                        appDir.set(appFiles[0]);

                        checkAndCreateVolumeUuid(appFiles[0].getAbsolutePath());
                    }
                }
            }
            logger.info("Final folder:" + picturesDir.get().getPath());
            if(primaryVolume != null && primaryVolume.photoPath != null) {
                logger.info("mPrimaryVolume.mPhotoRootPath:" + primaryVolume.photoPath);
            }

        }catch (Exception e){
            e.printStackTrace();
            logger.error("refreshVolumeList2 Exception:" + e);
        }

        // This and the cloud reload below sit outside the try, so they run even when the refresh
        // threw.
        AlbumFileManager.getInstance().refresh();

        //Drive is changed if select volume is changed
        if(!(oldSelectVolume == null || oldSelectVolume.isEmpty()) && (currentVolume != null && !currentVolume.path.equals(oldSelectVolume))) {
            isDriveChanged = true;
        }
        else {
            isDriveChanged = false;
        }

        //reload data for cloud
        logger.info("refreshVolumeList - reloadData for cloud; isDriveChanged = " + isDriveChanged);
        CloudItemManager.getInstance().reloadData(false, isDriveChanged);
    }

    /**
     * Recomputes total and usable bytes for each volume in place from its root path; paths and
     * membership stay the same.
     */
    public void updateVolumeSpace(){
        if(volumes != null && volumes.size() > 0){
            for (VolumeInfo volumeInfo : volumes) {
                File file = new File(volumeInfo.path);
                volumeInfo.totalSpace = file.getTotalSpace();
                volumeInfo.usableSpace = file.getUsableSpace();
            }
        }
    }

    /**
     * Null is ignored, and the set stores a listener registered twice only once.
     */
    public void addVolumeListener(VolumeListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * Returns a fresh list each call, or null when no context has been registered. On API 24 and
     * later it uses getStorageVolumes, reading the path with getDirectory from API 30 and with
     * hidden getPath through reflection before that. Older releases use reflection throughout. If
     * any step throws, the volumes gathered so far are returned.
     */
    public ArrayList<VolumeInfo> getAllVolumeInfos(){
        if(context == null){
            return null;
        }

        ArrayList<VolumeInfo> volumesFind = new ArrayList<>();
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // >= android 7.0

                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                int i = 0;
                for (StorageVolume storageVolume : volumes) {
                    VolumeInfo volumeInfo = new VolumeInfo();
                    volumeInfo.description = storageVolume.getDescription(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        volumeInfo.path = storageVolume.getDirectory().getAbsolutePath();
                    } else {
                        Method getPath = StorageVolume.class.getDeclaredMethod("getPath");
                        volumeInfo.path = (String) getPath.invoke(storageVolume);
                    }
                    File volumeFile = new File(volumeInfo.path);

                    volumeInfo.totalSpace = volumeFile.getTotalSpace();
                    volumeInfo.usableSpace = volumeFile.getUsableSpace();
                    volumeInfo.primary = storageVolume.isPrimary();
                    // primaryVolume is overwritten by each primary found, so the last one wins.
                    if (volumeInfo.primary) {
                        primaryVolume = volumeInfo;
                    }
                    volumeInfo.removable = storageVolume.isRemovable();

                    String log = "getAllVolumeInfos - (" + i + "):" + volumeInfo.description + ", " + volumeInfo.path + ", " + volumeInfo.totalSpace + ", " + volumeInfo.usableSpace + ", " + volumeInfo.primary + ", " + volumeInfo.removable + ";";
                    logger.debug(log);

                    volumesFind.add(volumeInfo);

                    i++;
                }
                return volumesFind;
            } else {
                //换成反射方式获取//
                Object[] volumes = null;
                Method getVolumeList = null;
                // Tries getStorageVolumes by reflection first; if that throws, it falls back to
                // getVolumeList, which returns an array instead of a List.
                try {
                    //support android 6.0 getStorageVolumes()
                    getVolumeList = StorageManager.class.getDeclaredMethod("getStorageVolumes");
                    volumes = ((List<Object>) getVolumeList.invoke(storageManager)).toArray();
                } catch (Exception e) {
                    //get android 5.0 methood
                    getVolumeList = StorageManager.class.getDeclaredMethod("getVolumeList");
                    volumes = (Object[]) getVolumeList.invoke(storageManager);
                }

                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                int i = 0;
                for (Object volume : volumes) {
                    VolumeInfo volumeInfo = new VolumeInfo();
                    Method getDescription = storageVolumeClazz.getDeclaredMethod("getDescription", Context.class);
                    volumeInfo.description = (String) getDescription.invoke(volume, context);
                    Method getPath = storageVolumeClazz.getDeclaredMethod("getPath");
                    volumeInfo.path = (String) getPath.invoke(volume);
                    File volumeFile = new File(volumeInfo.path);

                    volumeInfo.totalSpace = volumeFile.getTotalSpace();
                    volumeInfo.usableSpace = volumeFile.getUsableSpace();

                    Method isPrimaryInMethod = storageVolumeClazz.getDeclaredMethod("isPrimary");
                    volumeInfo.primary = (boolean) isPrimaryInMethod.invoke(volume);
                    if (volumeInfo.primary) {
                        primaryVolume = volumeInfo;
                    }

                    Method isRemovable = storageVolumeClazz.getDeclaredMethod("isRemovable");
                    volumeInfo.removable = (boolean) isRemovable.invoke(volume);

                    volumesFind.add(volumeInfo);

                    String lo = "getAllVolumeInfos(<N) - (" + i + "):" + volumeInfo.description + ", " + volumeInfo.path + ", " + volumeInfo.totalSpace + ", " + volumeInfo.usableSpace + ", " + volumeInfo.primary + ", " + volumeInfo.removable + ";";
                    logger.debug(lo);
                    i++;
                }

                return volumesFind;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            logger.error("getAllVolumeInfos Exception:" + localException);
        }

        return volumesFind;
    }

    /**
     * Switches to the volume whose root equals path, repoints the folder references, reloads the
     * UUID and reloads cloud data as a drive change. It returns true without a reload when path is
     * already current or no volume is current yet. It returns false when no listed volume matches
     * or a step throws.
     */
    public boolean setCurrentVolume(String path) {
        try {
            if (currentVolume != null && !currentVolume.path.equals(path)) {
                boolean isChanged = false;
                for (VolumeInfo volumeInfo : volumes) {
                    if (!volumeInfo.path.equals(path)) {
                        continue;
                    }
                    currentVolume = volumeInfo;
                    picturesDir.set(new File(currentVolume.photoPath));
                    moviesDir.set(new File(currentVolume.moviesPath));
                    musicDir.set(new File(currentVolume.musicPath));
                    documentsDir.set(new File(currentVolume.documentsPath));
                    wallpaperDir.set(new File(currentVolume.wallpaperPath));
                    appDir.set(new File(currentVolume.cloudPath));
                    // volume_id
                    checkAndCreateVolumeUuid(currentVolume.cloudPath);
                    logger.info("setCurrentVolume success; path = " + path);
                    isChanged = true;
                    break;
                }

                if (isChanged) {
                    logger.info("Current volume is changed, reload data for cloud");
                    CloudItemManager.getInstance().reloadData(false, true);
                } else {
                    logger.info("setCurrentVolume failed; path = " + path);
                }
                return isChanged;
            }
            logger.info("setCurrentVolume ignore, the path is not changed; path = " + path);
            return true;
        } catch (Exception e) {
            logger.error("setCurrentVolume Exception; path = " + path + "; ex = " + e);
            return false;
        }
    }

    /**
     * Null is ignored; otherwise the listener is removed by equality.
     */
    public void removeVolumeListener(VolumeListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }
}
