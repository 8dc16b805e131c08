/*
 * Holds one signed-in cloud storage account: its token fields, which Gson reads and writes through
 * the serialized names, plus per-volume in-memory caches of cloud items and loading flags.
 * startLoadingItems starts a thread that runs loadExistItems. That method refills the cache for a
 * volume from AlbumDatabase and then hands off either to auto-update or to a fresh folder scan.
 * Other callers add, patch or remove items in the same per-volume lists, and refreshAccessToken
 * swaps in new tokens through an AccessTokenProvider refresher. Most map access runs under this
 * object's monitor, while the lists are CopyOnWriteArrayList instances that are handed to callers
 * as they are.
 */
package app.device;

import android.content.Context;

import app.cloud2.CloudItemInfo;
import app.util.DateUtil;
import app.volume.VolumeManager;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CloudAccount {
    private String deviceId;
    /**
     * Reset to 0 by loadExistItems when needCheckLocalFiles is set; readers use getLoadTime.
     */
    private long loadTime = 0;
    private Logger logger = null;

    // key: volumeUuid, value: cloud items
    Map<String, CopyOnWriteArrayList<CloudItemInfo>> cachedFiles = null;

    /**
     * Per-volume loading flag keyed by volume UUID, created lazily and accessed under this
     * object's lock in isLoading and setLoading.
     */
    Map<String, AtomicBoolean> loadingFlags = null;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("email")
    private String mEmail;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("display_name")
    private String mDisplayName;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("account_type")
    private String mAccountType;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("user_id")
    private String mUserId;

    /**
     * Epoch milliseconds of the last access-token change, whereas the refresh-token time below is
     * a minute-formatted string from DateUtil.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("access_token_create_time")
    private long mAccessTokenCreateTime;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("refresh_token_create_time")
    private String mRefreshTokenCreateTime;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("expire_in")
    private long mExpireIn;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("picture")
    private String mUserIcon;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("access_token")
    private String mAccessToken;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("refresh_token")
    private String mRefreshToken;

    public CloudAccount() {

    }


    /**
     * Linear scan comparing each item's key with id exactly; a null or empty id returns null
     * without scanning, so an item with an empty key can never be found.
     */
    private CloudItemInfo findItemById(List<CloudItemInfo> itemList, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for(CloudItemInfo item : itemList) {
            if (id.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger("CloudAccountInfo");
        }

        return logger;
    }

    /**
     * Runs on the thread started by startLoadingItems. It reuses or creates the volume's list
     * under the lock, empties it and refills it from the database rows grouped under getAccountId.
     * It then notifies CloudItemManager and marks the volume loading. Finally it either lets
     * CloudAutoUpdateManager take over or, when local files must be checked, restarts the folder
     * scan.
     */
    private void loadExistItems(String volumeUuid, Context context, boolean needCheckLocalFiles, boolean needCheckAutoUpdate) {
        CopyOnWriteArrayList<CloudItemInfo> itemList;
        synchronized (this) {
            itemList = cachedFiles.get(volumeUuid);
            if (itemList == null) {
                itemList = new CopyOnWriteArrayList<>();
                cachedFiles.put(volumeUuid, itemList);
            }
        }
        // Cleared outside the lock on the same list object callers may already hold from
        // getCloudItems, so they briefly see it empty and then refilled, rather than receiving a
        // new list.
        itemList.clear();

        AlbumDatabase db = AlbumDatabase.getInstanceFor(context, volumeUuid);
        List<CloudItemInfo> albumFiles = db.getCloudItemDao().getItemsByGroup(getAccountId());
        if (albumFiles != null && !albumFiles.isEmpty()) {
            for (CloudItemInfo file : albumFiles) {
                // Each row is initialised against this account's cache folder before it becomes
                // visible in the list.
                file.checkAndInit(getLocalCacheDir());
            }
            // The rows are published in one addAll call after all of them are initialised.
            itemList.addAll(albumFiles);
        }
        getLogger().info("loadExistItems: " + volumeUuid + "; count = " + itemList.size() + "; ");

        CloudItemManager.getInstance().notifyFilesUpdated(getAccountId(), false);

        // Marks the volume as loading once the cached rows are in place and CloudItemManager has
        // been told.
        setLoading(volumeUuid, true);

        // A forced local check zeroes the load time before any refresh starts.
        if (needCheckLocalFiles) {
            setLoadTime(0);
        }

        // 是否需要执行自动更新
        if (needCheckAutoUpdate && MirrorApplication.getInstance().isCloudAutoUpdate()) {
            // When auto-update is requested and enabled in MirrorApplication,
            // CloudAutoUpdateManager gets this account and no direct rescan starts here, even if
            // needCheckLocalFiles is set.
            CloudAutoUpdateManager.getInstance().checkAndInit(this);
        } else {
            if (needCheckLocalFiles) {
                // The rescan uses the volume VolumeManager reports now, not the volumeUuid
                // argument; with no current volume it only logs.
                String volumeUUID = VolumeManager.getInstance().getVolumeUuid();
                if (volumeUUID != null && !volumeUUID.isEmpty()) {
                    getLogger().info("loadExistItems(" + volumeUuid + ") - start to refresh;");
                    CloudItemManager.getInstance().resetState();
                    CloudItemManager.getInstance().startFind1001TVsFolder(volumeUUID);
                } else {
                    getLogger().info("loadExistItems(" + volumeUuid + ") - failed to refresh; volumeUUID is empty");
                }
            }
        }

        getLogger().info("loadExistItems(" + volumeUuid + ") is finished");
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public void setRefreshTokenCreateTime(String refreshTokenCreateTime) {
        this.mRefreshTokenCreateTime = refreshTokenCreateTime;
    }

    public void updateAccessTokenCreateTime() {
        this.mAccessTokenCreateTime = System.currentTimeMillis();
    }

    public void updateRefreshTokenCreateTime() {
        this.mRefreshTokenCreateTime = DateUtil.formatMinute(System.currentTimeMillis());
    }

    /**
     * Only patches the thumbnail URL of an item already cached for this volume, matched by key.
     * Nothing is added, and null input, a missing URL, an unknown volume or an unknown key are
     * silent no-ops. Runtime errors are logged, not thrown.
     */
    public synchronized void updateThumbnail(String volumeUuid, CloudItemInfo fileInfo) {
        try {
            if (cachedFiles == null) {
                cachedFiles = new HashMap<>();
            }

            if (fileInfo != null && fileInfo.getThumbnailURL() != null) {
                if (cachedFiles.containsKey(volumeUuid)) {
                    List<CloudItemInfo> itemList = cachedFiles.get(volumeUuid);
                    CloudItemInfo itemInMem = findItemById(itemList, fileInfo.getKey());
                    if (itemInMem != null) {
                        itemInMem.setThumbnailURL(fileInfo.getThumbnailURL());
                    }
                }
            }
        } catch (Exception e) {
            getLogger().error("Exception on updateThumbnail, ex = " + e);
        }
    }

    /**
     * Shares the object lock with the other cache writers and creates the volume's list on first
     * use. The item is initialised against the account cache folder before insertion, and a key
     * already present leaves the cached entry untouched, so a later call with newer data does not
     * replace it.
     */
    public synchronized void addOrUpdateNewCloudItem(String volumeUuid, CloudItemInfo newFileInfo) {
        try {
            if (cachedFiles == null) {
                cachedFiles = new HashMap<>();
            }

            if (cachedFiles.containsKey(volumeUuid)) {
                List<CloudItemInfo> itemList = cachedFiles.get(volumeUuid);
                // 已存在的文件不再将其添加进去
                if (findItemById(itemList, newFileInfo.getKey()) != null) {
                    return;
                }
                // 新添加的文件，放在列表的最前面
                newFileInfo.checkAndInit(getLocalCacheDir());
                itemList.add(0, newFileInfo);

            } else {
                CopyOnWriteArrayList<CloudItemInfo> itemList = new CopyOnWriteArrayList<>();
                newFileInfo.checkAndInit(getLocalCacheDir());
                itemList.add(0, newFileInfo);
                cachedFiles.put(volumeUuid, itemList);
            }
        } catch (Exception e) {
            getLogger().error("Exception on addOrUpdateNewCloudItem, ex = " + e);
        }
    }

    /**
     * Each item goes through addOrUpdateNewCloudItem, taking the lock once per item, and each
     * lands at index 0, so the batch ends up reversed: adding [A, B, C] to [X] yields [C, B, A,
     * X].
     */
    public void addOrUpdateNewCloudItems(String volumeUuid, List<CloudItemInfo> newFiles) {
        if (newFiles != null && newFiles.size() > 0) {
            for (CloudItemInfo item : newFiles) {
                addOrUpdateNewCloudItem(volumeUuid, item);
            }
        }
    }

    /**
     * Works on the live list from getCloudItems without this object's lock. For each removed entry
     * it scans from the end, deletes the local file of the first cached item whose key ends with
     * the removed key, and drops that item. Returns early when the volume has no list or nothing
     * is given.
     */
    public void removeCloudItems(String volumeUuid, List<CloudItemInfo> removedFiles) {
        List<CloudItemInfo> itemList = getCloudItems(volumeUuid);
        if (itemList == null || removedFiles == null || removedFiles.isEmpty()) {
            return;
        }

        for (CloudItemInfo removedItem : removedFiles) {
            for (int i = itemList.size() - 1; i >= 0; i--) {
                // Suffix match, not equality: a cached key "abc/123" matches a removed key "123".
                if (itemList.get(i).getKey().endsWith(removedItem.getKey())) {
                    // 除了从列表中移除外，还要从硬盘中删除对应的文件
                    try {
                        // The app directory path and the stored relative path are joined as plain
                        // strings, with no separator inserted between them.
                        String filePath = VolumeManager.getInstance().getAppDir() + itemList.get(i).getLocalFilePath();
                        File localFile = new File(filePath);
                        if (localFile.exists()) {
                            localFile.delete();
                        }
                    } catch (Exception e) {
                        // Any exception here escapes as a RuntimeException, so this item and the
                        // rest of removedFiles stay in the list.
                        throw new RuntimeException(e);
                    }
                    itemList.remove(i);
                    // Stops after one match, so duplicates of the same key need one removed entry
                    // each.
                    break;
                }
            }
        }
    }

    /**
     * Creates the app directory (one level, via mkdir) and an account subfolder named by
     * getAccountId, e.g. "onedrive_42". Returns null if the app directory still does not exist or
     * anything throws.
     */
    public File getLocalCacheDir() {
        try {
            File dir = VolumeManager.getInstance().getAppDir();
            if (!dir.exists()) {
                dir.mkdir();
            }
            if (dir.exists()) {
                File accountDir = new File(dir.getAbsolutePath(), getAccountId());
                if (!accountDir.exists()) {
                    accountDir.mkdir();
                }
                return accountDir;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessTokenCreateTime() {
        return mAccessTokenCreateTime;
    }

    public String getAccountType() {
        return mAccountType;
    }

    /**
     * Returns the live cached list, not a copy, or null when the volume was never loaded or added
     * to; callers that mutate it change the cache directly.
     */
    public synchronized CopyOnWriteArrayList<CloudItemInfo> getCloudItems(String volumeUuid) {
        if (cachedFiles == null) {
            cachedFiles = new HashMap<>();
        }

        if (cachedFiles.containsKey(volumeUuid)) {
            return cachedFiles.get(volumeUuid);
        }
        return null;
    }

    /**
     * Builds a fresh list of CloudFolder wrappers, attaching a File only when the item has a
     * stored local path. Never returns null: an unloaded volume gives an empty list, and an
     * exception mid-loop returns the wrappers built so far.
     */
    public List<CloudFolder> getAllLocalFiles(String volumeUuid) {
        List<CloudItemInfo> cloudItems = getCloudItems(volumeUuid);
        List<CloudFolder> items = new ArrayList<>();
        try {
            if (cloudItems != null && !cloudItems.isEmpty()) {
                for (CloudItemInfo item : cloudItems) {
                    CloudFolder cloudFolder = null;
                    String localPath = item.getLocalFilePath();
                    if (localPath != null && !localPath.isEmpty()) {
                        localPath = VolumeManager.getInstance().getAppDir() + localPath;
                        File localFile = new File(localPath);
                        cloudFolder = new CloudFolder(item, localFile);
                    } else {
                        cloudFolder = new CloudFolder(item, null);
                    }
                    items.add(cloudFolder);
                }
                getLogger().info("getAllLocalFiles; " + cloudItems.size() + ", " + items.size());
            }
        } catch (Exception e) {
            getLogger().info("Exception on getAllLocalFiles, ex = " + e.getMessage());
        }
        return items;
    }

    /**
     * Case-insensitive match on the stored account type; any other value is logged and mapped to
     * CloudType.Unknown.
     */
    public CloudType getCloudType() {
        if (getAccountType().equalsIgnoreCase("googledrive")) {
            return CloudType.GoogleDrive;
        } else if (getAccountType().equalsIgnoreCase("onedrive")) {
            return CloudType.OneDrive;
        }
        getLogger().error("getCloudType - Cloud Type Is Unknown, Account Type = " + getAccountType());
        return CloudType.Unknown;
    }

    public String getEmail() {
        return mEmail;
    }

    public long getExpireIn() {
        return mExpireIn;
    }

    /**
     * False for a volume that has no flag yet, so a volume that was never loaded reads as not
     * loading.
     */
    public synchronized boolean isLoading(String volumeUuid) {
        if (loadingFlags == null) {
            loadingFlags = new HashMap<>();
        }

        if (loadingFlags.containsKey(volumeUuid)) {
            AtomicBoolean isLoading = loadingFlags.get(volumeUuid);
            if (isLoading != null) {
                return isLoading.get();
            }
        }

        return false;
    }

    /**
     * Type and user id joined by an underscore, e.g. "googledrive" and "7" give "googledrive_7",
     * and a null field prints as "null". This string keys the database rows, the cache folder and
     * the stored last-account key.
     */
    public String getAccountId() {
        return  mAccountType + "_" + mUserId;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public String getUserIcon() {
        return mUserIcon;
    }

    /**
     * Case-insensitive, matching how CloudAccountStorage compares account ids; a null id is never
     * the same account.
     */
    public boolean isSameAccount(String id) {
        return id != null && id.equalsIgnoreCase(getAccountId());
    }

    @Override
    public String toString() {
        return "CloudAccountInfo{" +
                ", mEmail='" + mEmail + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                ", mAccountType='" + mAccountType + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mAccessTokenCreateTime='" + DateUtil.formatMinute(mAccessTokenCreateTime)+ '\'' +
                ", mRefreshTokenCreateTime='" + mRefreshTokenCreateTime + '\'' +
                ", mExpireIn='" + mExpireIn + '\'' +
                ", mUserIcon='" + mUserIcon + '\'' +
                ", mAccessToken='" + mAccessToken + '\'' +
                ", mRefreshToken='" + mRefreshToken + '\'' +
                '}';
    }

    /**
     * The maps are created here on the caller thread, so the worker's cachedFiles.get never sees a
     * null map. loadExistItems takes the two flags in the opposite order. A null context or an
     * empty UUID starts nothing.
     */
    public void startLoadingItems(Context context, String volumeUuid, boolean needCheckAutoUpdate, boolean needCheckLocalFiles) {
        getLogger().info("loadExistItems(" + volumeUuid + ") is starting; needCheckAutoUpdate = " + needCheckAutoUpdate + "; isFirstLoadAccount = " + needCheckLocalFiles);
        if (this.cachedFiles == null) {
            this.cachedFiles = new HashMap<>();
        }

        if (loadingFlags == null) {
            loadingFlags = new HashMap<>();
        }

        if (context != null && volumeUuid != null && !volumeUuid.isEmpty()) {
            new Thread(() -> loadExistItems(volumeUuid, context, needCheckLocalFiles, needCheckAutoUpdate)).start();
        }
    }

    /**
     * Returns Success only when the refresher hands back an access token different from the
     * current one. A failed response returns its own error type. A missing refresher, a null
     * response, an unchanged access token or any exception all yield TokenError.
     */
    public ErrorCode2 refreshAccessToken() {
        try {
            getLogger().info("start refreshAccessToken: " + getAccountId());
            final CloudTokenRefresher refreshProvider = AccessTokenProvider.getInstance()
                    .getRefresher(this);
            if (refreshProvider != null) {
                CloudTransferInfo response = refreshProvider.refreshAccessToken(mRefreshToken);
                if (response != null) {
                    if (!response.success) {
                        return response.errorType;
                    }

                    // The refresh token and its timestamp change only when the server sends a
                    // different one; an unchanged refresh token keeps its old creation time.
                    if (!mRefreshToken.equalsIgnoreCase(response.refreshToken)) {
                        mRefreshToken = response.refreshToken;
                        updateRefreshTokenCreateTime();
                    }

                    // Expiry, token and creation time are replaced together so that they describe
                    // the same token.
                    if (!mAccessToken.equalsIgnoreCase(response.accessToken)) {
                        mExpireIn = response.expiresIn;
                        mAccessToken = response.accessToken;
                        updateAccessTokenCreateTime();
                        getLogger().info("refreshAccessToken success: " + getAccountId());
                        return ErrorCode2.Success;
                    }
                }
            }

            getLogger().info("refreshAccessToken failed: " + getAccountId());
            return ErrorCode2.TokenError;
        } catch (Exception e) {
            getLogger().error("Exception on refreshAccessToken, ex = " + e.getMessage());
            return ErrorCode2.TokenError;
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAccessTokenCreateTime(long accessTokenCreateTime) {
        this.mAccessTokenCreateTime = accessTokenCreateTime;
    }

    /**
     * Updates the volume's existing flag in place, or creates one on first use.
     */
    public synchronized void setLoading(String volumeUuid, boolean isLoading) {
        if (loadingFlags == null) {
            loadingFlags = new HashMap<>();
        }

        if (loadingFlags.containsKey(volumeUuid)) {
            AtomicBoolean result = loadingFlags.get(volumeUuid);
            if (result != null) {
                result.set(isLoading);
            }
        } else {
            AtomicBoolean result = new AtomicBoolean(isLoading);
            loadingFlags.put(volumeUuid, result) ;
        }
    }
}
