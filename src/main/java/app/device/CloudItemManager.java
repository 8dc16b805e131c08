/*
 * Runs a cloud sync pipeline for the current account and storage volume. A start call queues a
 * folder lookup on a one-thread worker. The lookup waits for the volume, gets an access token and
 * asks the provider API for the folder. Its callback queues a listing of that folder, and the
 * listing's callback hands the result to a reconciliation pass on a separate static single-thread
 * executor; that pass updates the volume's database and queues downloads. Progress lives in one
 * volatile work state, and listeners receive load results, refresh events and errors.
 * stopWebAccess interrupts the latest tasks, and each step re-checks the volume UUID so that work
 * for a switched volume stops.
 */
package app.device;

import android.content.Context;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;

import app.cloud.OneDriveApi;
import app.cloud2.CloudItemDao;
import app.cloud2.CloudItemInfo;
import cloud.garritia.GoogleDriveApi;
import app.volume.VolumeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CloudItemManager {
    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly
     * constructed object to another thread.
     */
    private static volatile CloudItemManager instance;

    public static String cloudKeyPrefix = "Cloud";
    /**
     * Shared by all instances and used for every database write here, both reconciliation passes
     * and single file-info updates. They therefore run one at a time in submission order and never
     * overlap.
     */
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    Logger log = Logger.getLogger(CloudItemManager.class.getSimpleName());
    String logTag = CloudItemManager.class.getSimpleName();
    /**
     * One thread for folder lookups and listings, separate from the database executor. A retry
     * submitted from a callback waits behind whatever task is running here.
     */
    private final ExecutorService workExecutor = Executors.newFixedThreadPool(1);
    CloudAccount cloudAccount;
    Context context= null;
    /**
     * Written from worker threads and read from any thread. Change it only through setWorkType so
     * that state listeners are notified.
     */
    volatile DownloadState workType = DownloadState.None;
    private AtomicBoolean autoUpdateFlag = new AtomicBoolean(false);
    /**
     * Token-refresh retries already used by the folder lookup; the callback allows one. Only
     * resetState sets it back to zero, so until then later UNAUTHENTICATED failures are reported
     * without retry.
     */
    int find1001RetryCount = 0;
    /**
     * Same one-retry counter for the listing step, also reset only by resetState.
     */
    int listRetryCount = 0;
    /**
     * Set by prepareClearCache and cleared by finishClearCache. While it is set, find1001TVsFolder
     * does not proceed.
     */
    private volatile boolean isClearingCache = false;
    /**
     * Holds only the most recently submitted lookup or listing, since every submit replaces it.
     * stopWebAccess can therefore cancel only that one.
     */
    private volatile Future<?> listTask;
    /**
     * Set only by updateFilesToDB. Writes queued by updateDbFile are not tracked and cannot be
     * cancelled through it.
     */
    private volatile Future<?> updateTask;
    GoogleDriveApi googleDriveApi = new GoogleDriveApi();

    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop runs, and
     * it ignores duplicate registrations.
     */
    private final CopyOnWriteArraySet<CloudItemListener> listeners = new CopyOnWriteArraySet<>();
    public void addListener(CloudItemListener listener) {
        if (listener != null) listeners.add(listener);
    }
    public void removeListener(CloudItemListener listener) { if (listener != null) listeners.remove(listener);}
    private final CopyOnWriteArraySet<DownloadStateListener> workTypeListeners = new CopyOnWriteArraySet<>();

    OneDriveApi oneDriveApi = new OneDriveApi();
    /**
     * The current state is delivered at once, so a new listener does not have to wait for the next
     * change to learn it.
     */
    public void addWorkTypeListener(DownloadStateListener listener) {
        if (listener != null) {
            workTypeListeners.add(listener);
            listener.onStateChanged(getWorkType());
        }
    }
    public void removeWorkTypeListener(DownloadStateListener listener) { if (listener != null) workTypeListeners.remove(listener);}

    /**
     * Runs on workExecutor. It polls up to 30 times, one second apart, until the account reports
     * isLoading for this volume and no cache clear is running. It then gets a token and, if the
     * volume is still current, asks the provider API for the folder with a callback bound to this
     * volumeUUID. The method returns with the state still Finding1001TVsFolder, and the callback
     * moves it on. Every early exit here resets the state to None.
     */
    private void find1001TVsFolder(String volumeUUID) {
        try{
            log.info("Start to find1001TVsFolder");
            setWorkType(DownloadState.Finding1001TVsFolder);
            // Wait up to 30 seconds for the volume to become ready
            boolean isVolumeReady = false;
            for (int i = 0; i< 30; i++) {
                // For example, if a clear stays in progress for all 30 tries, the loop ends with
                // isVolumeReady false and the clearing branch below reports the failure.
                if(getCloudAccount().isLoading(volumeUUID) && !isClearingCache) {
                    isVolumeReady = true;
                    break;
                }
                // An interrupt from stopWebAccess ends the step and keeps the interrupted flag set.
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Cancellation returns without notifyDataLoaded, so listeners get no load
                    // result for a stopped lookup.
                    setWorkType(DownloadState.None);
                    return;
                }
            }
            // Checked again after the loop, because a clear that starts after the volume was found
            // ready must still stop the lookup.
            if(isClearingCache) {
                log.error("find1001TVsFolder return; It is clearing cache.");
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                setWorkType(DownloadState.None);
                return;
            }
            if(!isVolumeReady) {
                log.error("find1001TVsFolder return; Volume is not ready.");
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                setWorkType(DownloadState.None);
                return;
            }
            // A non-Success code goes to handleErrorMessage with isStopTask true, which resets the
            // state to None but reports only NetworkError and TokenError to listeners.
            Pair<ErrorCode2, String> result = AccessTokenProvider.getInstance().getValidAccessToken(getCloudAccount());
            if (result.first != ErrorCode2.Success) {
                log.error("find1001TVsFolder return; Failed to get token. state = " + result.first);
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                handleErrorMessage(getCloudAccount().getAccountId(), result.first
                        ,"Failed on find1001TVsFolder - getValidAccessToken", true);
                return;
            }
            String token = result.second;
            // A Success code with a null or empty token is handled in the else branch as
            // TokenError.
            if (token != null && !token.isEmpty()){
                // If the volume switched while waiting, the lookup is dropped. Unlike the other
                // exits, no failed load is sent.
                if(volumeUUID != null && volumeUUID.equals(VolumeManager.getInstance().getVolumeUuid())){
                    getApi(getCloudAccount().getCloudType())
                            .find1001TVsFolder(getCloudAccount().getAccountId(), token
                                    , "", new Find1001ListCallback(this, volumeUUID));

                } else {
                    log.error("find1001TVsFolder return; Volume is changed.");
                    setWorkType(DownloadState.None);
                }
            }else{
                log.error("find1001TVsFolder return; Failed to get token.");
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                handleErrorMessage(getCloudAccount().getAccountId(), ErrorCode2.TokenError
                        ,"Failed on find1001TVsFolder - getValidAccessToken: accessToken is null", true);
            }
        }catch (Exception e){
            String errorString = "Exception on find1001TVsFolder, ex = "+e.getMessage();
            log.error(errorString);
            notifyDataLoaded(getCloudAccount().getAccountId(), false);
            handleErrorMessage(getCloudAccount().getAccountId(), ErrorCode2.UNKNOWN,errorString, true);
        }
    }

    /**
     * Runs on workExecutor once the lookup callback supplies the folder ID. It checks the folder
     * ID, then the token, then the volume, and only then asks the API for the folder's files. The
     * callback carries the folder ID and volume so that a retry can list the same folder again.
     */
    private void listMediaItemsIn1001TVsFolder(String folderID, String volumeUUID){
        try{
            setWorkType(DownloadState.ListFilesIn1001TVsFolder);
            log.info("Start to listMediaItemsIn1001TVsFolder; FolderId = " + folderID);
            // A missing folder ID fails without an error event: only the failed load and the reset
            // state are sent.
            if(folderID == null || folderID.isEmpty()){
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                setWorkType(DownloadState.None);
                return;
            }
            Pair<ErrorCode2, String> result = AccessTokenProvider.getInstance().getValidAccessToken(getCloudAccount());
            if (result.first != ErrorCode2.Success) {
                log.error("listMediaItemsIn1001TVsFolder return; Failed to get token. state = " + result.first);
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                handleErrorMessage(getCloudAccount().getAccountId(), result.first
                        ,"Failed on listMediaItemsIn1001TVsFolder - getValidAccessToken", true);
                return;
            }
            String accessToken = result.second;
            if (accessToken == null || accessToken.isEmpty()) {
                log.error("listMediaItemsIn1001TVsFolder return; Failed to get token.");
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                handleErrorMessage(getCloudAccount().getAccountId(), ErrorCode2.TokenError
                        ,"Failed on listMediaItemsIn1001TVsFolder - getValidAccessToken: accessToken is null", true);
                return;
            }

            // Unlike the lookup, a changed volume here is passed on as VolumeChanged.
            // handleErrorMessage only logs that code and resets the state.
            if(volumeUUID == null || !volumeUUID.equals(VolumeManager.getInstance().getVolumeUuid())) {
                log.error("listMediaItemsIn1001TVsFolder return; Volume is changed.");
                notifyDataLoaded(getCloudAccount().getAccountId(), false);
                handleErrorMessage(getCloudAccount().getAccountId(), ErrorCode2.VolumeChanged
                        ,"Failed on listMediaItemsIn1001TVsFolder - getValidAccessToken: volume is changed", true);
                return;
            }

            getApi(getCloudAccount().getCloudType()).listAllFiles(getCloudAccount().getAccountId(), folderID, accessToken
                    , "", new ListMediaItemsCallback(this, folderID, volumeUUID));
        }catch (Exception e){
            String errMsg = "Exception on listMediaItemsIn1001TVsFolder, ex = "+e.getMessage();
            log.info(errMsg);
            notifyDataLoaded(getCloudAccount().getAccountId(), false);
            handleErrorMessage(getCloudAccount().getAccountId(), ErrorCode2.UNKNOWN,errMsg, true);
        }
    }

    /**
     * Runs on singleExecutor and reconciles the listed items with the stored rows of group
     * cloudKey. New identifiers are inserted and downloaded. A changed date or size marks an item
     * for deletion and download. Rows missing from the listing are deleted. Rows whose local file
     * is gone are downloaded again unless they are being deleted. A null or empty addItems deletes
     * every row of the group, and Find1001ListCallback uses this to clear a group.
     */
    private void performUpdateFilesToDB(String volumeUUID, String cloudKey, List<CloudItemInfo> addItems) {
        try{
            setWorkType(DownloadState.SaveFilesToDB);
            // On a volume mismatch the state goes back to None, and no loading result is sent.
            if (volumeUUID == null || !volumeUUID.equals(VolumeManager.getInstance().getVolumeUuid())) {
                log.error("performUpdateFilesToDB return-1; Volume is changed.");
                setWorkType(DownloadState.None);
                return;
            }
            File appDir = VolumeManager.getInstance().getAppDir();
            // The DAO belongs to this volume's database, so rows are kept per volume.
            CloudItemDao dao = AlbumDatabase.getInstanceFor(context, volumeUUID).getCloudItemDao();
            if(dao == null){
                log.error("performUpdateFilesToDB: Can not get the cloudItemInfoDao, return;");
                notifyDataLoaded(cloudKey, false);
                setWorkType(DownloadState.None);
                return;
            }
            List<CloudItemInfo> listDbItems = dao.getItemsByGroup(cloudKey);

            List<CloudItemInfo> deleteItems = new ArrayList<>();

            // Items stored in the database whose local file is missing
            List<CloudItemInfo> retryDownload = new ArrayList<>();
            // A row counts as missing its file when its local path is null or empty, or when that
            // path, resolved against appDir, does not exist.
            for (CloudItemInfo item : listDbItems) {
                if(item.getLocalFilePath() == null || item.getLocalFilePath().isEmpty()) {
                    retryDownload.add(item);
                }else{
                    File f = new File(appDir, item.getLocalFilePath());
                    if(!f.exists()) {
                        log.info("The file [" + f.getAbsolutePath() + "] is not exist. need download again.");
                        retryDownload.add(item);
                    }
                }
            }
            List<CloudItemInfo> needDownload = new ArrayList<>();
            boolean bDeleteAllFile = false;
            if(addItems != null && addItems.size() > 0) {
                for (CloudItemInfo item : addItems) {
                    // Items are matched by identifier, ignoring case, through findSameItem.
                    CloudItemInfo foundItem = findSameItem(item, listDbItems);
                    if (foundItem == null) {
                        // Rows for new items are inserted here, before the second volume check
                        // further down.
                        dao.insert(item);
                        needDownload.add(item);
                    } else {
                        // A changed date or size puts the listed item in both the delete and the
                        // download list. It also sets bDeleteAllFile, which reaches listeners as
                        // delCache.
                        if(foundItem.getModifiedDate() != item.getModifiedDate()
                            || foundItem.getFileSize() != item.getFileSize()){
                            deleteItems.add(item);
                            needDownload.add(item);
                            bDeleteAllFile = true;
                        }
                        // The thumbnail is updated only when the listed URL is non-null and
                        // differs from the stored one, ignoring case, so a null listed URL never
                        // clears the stored one. This check is independent of the date and size
                        // check.
                        if(item.getThumbnailURL() != null && (foundItem.getThumbnailURL() == null || !foundItem.getThumbnailURL().equalsIgnoreCase(item.getThumbnailURL()))) {
                            dao.updateThumbnailUrl(item.getKey(), item.getThumbnailURL());
                            getCloudAccount().updateThumbnail(volumeUUID, item);
                        }
                    }
                }
                // Second pass in the other direction. For example, stored {A,B,C} and listed
                // {B,C,D} give D inserted and downloaded and A deleted.
                for(CloudItemInfo item : listDbItems) {
                    CloudItemInfo foundItem = findSameItem(item, addItems);
                    if (foundItem == null) {
                        deleteItems.add(item);
                    }
                }
            }else{
                deleteItems.addAll(listDbItems);
            }

            // Items that are deleted anyway need no new download
            if(deleteItems.size() > 0 && retryDownload.size() > 0){
                // Walks backwards so that remove(i) does not shift indexes not yet visited. Here
                // items match by key, ignoring case, not by identifier.
                for(int i = retryDownload.size() - 1; i >=0; i--) {
                    boolean bItemInDeleteList = false;
                    try {
                        for (CloudItemInfo deleteItem : deleteItems) {
                            if (deleteItem.getKey().equalsIgnoreCase(retryDownload.get(i).getKey())) {
                                bItemInDeleteList = true;
                                break;
                            }
                        }
                    } catch (Exception err) {
                        // An exception, such as from a null key, is only logged, and that item
                        // stays in the retry list.
                        log.warn("Exception on performUpdateFilesToDB - check delete item; ex = "+err);
                    }
                    if (bItemInDeleteList) {
                        retryDownload.remove(i);
                    }
                }
            }
            // Checked again right before the account, database and downloader are changed.
            // volumeUUID is known to be non-null from the first check.
            if(!volumeUUID.equals(VolumeManager.getInstance().getVolumeUuid())) {
                log.error("performUpdateFilesToDB return-2; Volume is changed.");
                setWorkType(DownloadState.None);
                return;
            }
            log.info("performUpdateFilesToDB: "+volumeUUID+"; group = "+cloudKey +"; listDbItems = "+listDbItems.size()
                    +"; delete = "+deleteItems.size()+"; retryDownload = "+retryDownload.size()+"; needDownload = "+needDownload.size());
            if(retryDownload.size() > 0) {
                // Retry items go after the new and changed ones, and the combined list is handed
                // to the downloader.
                needDownload.addAll(retryDownload);
            }
            if(deleteItems.size() > 0) {
                // Order: the account's item cache, then the database rows, then listeners, with
                // bDeleteAllFile as the delete-cache flag.
                getCloudAccount().removeCloudItems(volumeUUID, deleteItems);

                for(CloudItemInfo item : deleteItems) {
                    dao.delete(item);
                }
                notifyFilesUpdated(cloudKey, bDeleteAllFile);
            }
            // This method sets Finished only when nothing needs downloading. When downloads start,
            // the state stays at SaveFilesToDB here.
            if(needDownload.size() > 0) {
               getCloudAccount().addOrUpdateNewCloudItems(volumeUUID, needDownload);
               CloudFileDownloader.getInstance().downloadMultipleFiles(volumeUUID, needDownload);
            }else{
                log.info("performUpdateFilesToDB: No item needs to download, work is finished");
                setWorkType(DownloadState.Finished);
            }
            // Success is reported once the downloads are queued, even while they are still
            // pending.
            notifyDataLoaded(cloudKey, true);

        }catch (Exception e){
            log.error("Exception on performAddFilesToDB, ex = "+e.getMessage());
            notifyDataLoaded(cloudKey, false);
            setWorkType(DownloadState.None);
        }
    }

    /**
     * Entry point for the list callbacks. It queues a reconciliation pass on singleExecutor so
     * passes run one at a time in order, and it keeps the Future so that stopWebAccess can cancel
     * it. addItems is passed on as the same list object, so the caller should not change it
     * afterwards.
     */
    final void updateFilesToDB(String volumeUUID, String cloudKey, List<CloudItemInfo> addItems) {
        try{
            int len = addItems == null ? 0 : addItems.size();
            log.info("start updateFilesToDB; "+len);
            updateTask = singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    performUpdateFilesToDB(volumeUUID, cloudKey, addItems);
                }
            });
        }catch (Exception e){
            log.error("Exception on updateFilesToDB, ex = "+e.getMessage());
            notifyDataLoaded(cloudKey, false);
            setWorkType(DownloadState.None);
        }
    }

    /**
     * Queued on the same executor as reconciliation, so the write runs after any pass already
     * queued. The database is chosen by the volume that is current when the task runs, not when it
     * was queued.
     */
    private void updateDbFile(CloudItemInfo item) {
        if(item == null) return;
        try{
            log.info("start UpdateDbFile; "+item.getKey()+"; "+item.getLocalFilePath());
            singleExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        CloudItemDao dao = AlbumDatabase.getInstanceFor(context, VolumeManager.getInstance().getVolumeUuid()).getCloudItemDao();
                        if(dao == null){
                            log.error("performAddFilesToDB: Can not get the cloudItemInfoDao, return;");
                            return;
                        }
                        dao.updateFileInfo(item.getKey(), item.getLocalFilePath()
                                ,item.getFileSize(), item.getModifiedDate());
                    }catch (Exception e){
                        log.error("Exception on performAddFilesToDB, ex = "+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            log.error("Exception on addFilesToDB, ex = "+e.getMessage());
        }
    }

    /**
     * Looks at the account storage, not at the cached cloudAccount field.
     */
    private boolean isAccountUnlinked() {
        CloudAccount account = CloudAccountStorage.getInstance().getCurrentAccount();
        return (account == null);
    }

    /**
     * Linear search for the first item with the same identifier, ignoring case. An exception, such
     * as from a null identifier, ends the search with null, and callers then treat the item as not
     * found.
     */
    private CloudItemInfo findSameItem(CloudItemInfo newItem, List<CloudItemInfo> items) {
        if(items != null && newItem != null){
            try {
                for (CloudItemInfo item : items){
                    if(item.getIdentifier().equalsIgnoreCase(newItem.getIdentifier())) {
                        return item;
                    }
                }
            } catch (Exception err){
                log.error("Exception on checkHasSameItem, ex = "+err.getMessage());
            }
        }
        return null;
    }
    /**
     * Joins the buffered entries into one log message and then empties the buffer. The local
     * builder is named log and hides the logger field, so the logger is reached through
     * CloudItemManager.this.
     */
    public void saveTempLog() {
        try {
            StringBuilder log = new StringBuilder();
            log.append("saveTempLog - start" + "\r\n");
            if(tempLogs != null && !tempLogs.isEmpty()){
                Iterator<String> i = tempLogs.iterator();
                while (i.hasNext()) {
                    String logItem = i.next();
                    log.append(logItem + "\r\n");
                }
                tempLogs.clear();
            }
            log.append("saveTempLog - end" + "\r\n");
            CloudItemManager.this.log.info(log.toString());
        }catch (Exception e){
            log.error("Exception on saveTempLog, ex = "+e.getMessage());
        }
    }
    /**
     * cancel(true) interrupts a running task. The list callbacks check the interrupted flag of
     * their thread and stop without reporting.
     */
    public void stopWebAccess() {
        try{
            if(listTask != null){
                listTask.cancel(true);
            }
            if(updateTask != null){
                updateTask.cancel(true);
            }
        }catch (Exception e){
            String errorString = "Exception on stopWebAccess, ex = "+e.getMessage();
            log.error(errorString);
        }
    }

    /**
     * Downloads are cancelled only when both accounts are non-null and their IDs differ. Setting
     * null or the same ID keeps them running. The state is reset to None on every call.
     */
    public void setCloudAccount(CloudAccount account) {
        CloudAccount current = this.cloudAccount;
        // A different account makes the running downloads obsolete
        if (current != null && account != null && !Objects.equals(current.getAccountId(), account.getAccountId())) {
            CloudFileDownloader.getInstance().cancelAllDownloads();
        }
        this.cloudAccount = account;
        setWorkType(DownloadState.None);
    }

    /**
     * Falls back to the stored current account the first time, and may still return null when none
     * is stored.
     */
    final CloudAccount getCloudAccount() {
        if (cloudAccount == null) {
            cloudAccount = CloudAccountStorage.getInstance().getCurrentAccount();
        }
        return cloudAccount;
    }

    public static CloudItemManager getInstance() {
        if (instance == null) {
            synchronized (CloudItemManager.class) {
                if (instance == null) {
                    instance = new CloudItemManager();
                }
            }
        }
        return instance;
    }

    /**
     * All the notify methods run listeners on the caller's thread, and an exception thrown by one
     * listener skips the listeners after it.
     */
    public void notifyFilesUpdated(String cloudKey, boolean delCache) {
        for(CloudItemListener listener : listeners) {
            listener.onRefreshStateChanged(cloudKey, delCache);
        }
    }

    public void notifyWorkTypeChanged(DownloadState workType) {
        for(DownloadStateListener listener : workTypeListeners) {
            listener.onStateChanged(workType);
        }
    }

    public void notifyDataLoaded(String cloudKey, boolean success) {
        for(CloudItemListener listener : listeners) {
            listener.onLoadingChanged(cloudKey, success);
        }
    }

    /**
     * With isStopTask the state is reset before the listeners are told about the error.
     */
    public void notifyShowErrorMessage(String cloudKey, ErrorCode2 errorType, String errorReason, boolean isStopTask) {
        if(isStopTask) {
            log.info("reportShowErrorMessageEvent: isStopTask = "+isStopTask+"; errorType = "+errorType
                    +"; errorReason = "+errorReason);
            setWorkType(DownloadState.None);
        }
        for(CloudItemListener listener : listeners) {
            listener.onCloudError(cloudKey, errorType, errorReason);
        }
    }

    /**
     * Clearing both counters allows one token-refresh retry again for each of the lookup and
     * listing steps.
     */
    public void resetState() {
        setAutoUpdate(false);
        find1001RetryCount = 0;
        listRetryCount = 0;
    }

    /**
     * Synchronized, so the size check, removal and timestamp formatting are not interleaved;
     * SimpleDateFormat is not thread-safe. The buffer holds at most 1201 entries: at 1201 the
     * oldest is removed before the add, and at 1200 the add reaches 1201. The parameter hides the
     * logger field, hence this.log.
     */
    public synchronized void addTempLog(String log) {
        try {
            if(tempLogs != null) {
                if (tempLogs.size() > 1200) {
                    tempLogs.remove(0);
                }
            }
            String timeString = dateFormat.format(new Date());

            tempLogs.add(timeString+": "+log);
        }catch (Exception e){
            this.log.error("Exception on addTempLog, ex = "+e.getMessage());
        }
    }
    /**
     * Listeners are told only about real changes, so repeating the same state notifies nobody.
     */
    public void setWorkType(DownloadState workType) {
        if(this.workType != workType) {
            this.workType = workType;
            log.info("CloudItemManager - setCurrentWorkType, workType = "+workType);
            notifyWorkTypeChanged(this.workType);
        }
    }

    public void setAutoUpdate(boolean autoUpdate) {
        autoUpdateFlag.set(autoUpdate);
    }

    /**
     * File deletion and database clearing each catch their own exceptions, so the database is
     * cleared even if deleting files fails.
     */
    public void startClearCache() {
        try {
            log.info("startClearCache");
            clearCloudFiles();
            clearDBInfos();
        }catch (Exception e){
            log.error("Exception on startClearCache, ex = "+e.getMessage());
        }
    }

    /**
     * Quietly does nothing when storage has no current account. Otherwise the lookup is queued and
     * replaces listTask.
     */
    public void startFind1001TVsFolder(String volumeUUID) {
        if(isAccountUnlinked()){
            log.info("Find1001TVsFolder return: current account is unlinked.");
            return;
        }
        listTask = workExecutor.submit(() -> find1001TVsFolder(volumeUUID));
    }

    /**
     * Setting the context also starts an automatic reload without reset.
     */
    public void setContext(Context context) {
        this.context = context;
        reloadData(true,false);
    }

    /**
     * Hands loading to the account for the current volume. A missing account or volume only gets
     * logged.
     */
    public void reloadData(boolean isAutoReload, boolean reset) {
        try {
            CloudAccount account = getCloudAccount();
            if(account != null) {
                String volumeUUID = VolumeManager.getInstance().getVolumeUuid();
                if(volumeUUID != null) {
                    log.info("reloadData checkAutoUpdate = "+isAutoReload + "; volumeUUID = "+volumeUUID);
                    account.startLoadingItems(context, volumeUUID, isAutoReload, reset);
                }else{
                    log.error("Failed to reloadData. volumeUUID is null");
                }
            }else{
                log.info("reloadData: no cloud account.");
            }
        }catch (Exception e){
            log.error("Exception on reloadData; ex = "+e.getMessage());
        }
    }

    CopyOnWriteArrayList<String> tempLogs = new CopyOnWriteArrayList<>();

    /**
     * Millisecond timestamps for temp log entries. It is used only inside the synchronized
     * addTempLog.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Goes one level deep. For each subfolder of appDir it deletes the plain files directly inside
     * and then the folder itself. Files lying directly in appDir are kept. A folder that still
     * holds subfolders stays, because File.delete returns false for a non-empty directory and the
     * return values are ignored.
     */
    public void clearCloudFiles() {
        try {
            File appDir = VolumeManager.getInstance().getAppDir();
            if(appDir != null && appDir.exists()){
                File[] listFiles = appDir.listFiles();

                if(listFiles != null && listFiles.length > 0){
                    for (File fileItem : listFiles){
                        if (fileItem == null)
                            continue;
                        if (fileItem.isDirectory()) {
                            File folder = fileItem;
                            if (folder.isDirectory()) {
                                File[] listCacheFiles = folder.listFiles();
                                if (listCacheFiles != null && listCacheFiles.length > 0){
                                    for(File file : listCacheFiles) {
                                        if(file != null) {
                                            try{
                                                if (file.isFile() && file.exists()) {
                                                    file.delete();
                                                }
                                            }catch (Exception err) {
                                                log.error("Exception on file.delete(), ex = " + err.getMessage() + "; file = "+file.getAbsolutePath());
                                            }
                                        }
                                    }
                                }
                                try {
                                    folder.delete();
                                }catch (Exception err){
                                    log.error("Exception on folder.delete(), ex = " + err.getMessage() + "; fileItem = "+folder.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            log.error("Exception on clearCloudFiles, ex = "+e.getMessage());
        }
    }

    /**
     * Deletes the rows of every group in the current volume's database, not just those of the
     * current account.
     */
    public void clearDBInfos() {
        try {
            CloudItemDao dao = AlbumDatabase.getInstanceFor(context,VolumeManager.getInstance().getVolumeUuid()).getCloudItemDao();
            if(dao == null){
                log.error("clearDBInfos: Can not get the cloudItemInfoDao, return;");
                return;
            }
            dao.deleteAll();
            log.info("clearDBInfos is finished");
        }catch (Exception e){
            log.error("Exception on clearDBInfos, ex = "+e.getMessage());
        }
    }

    public void finishClearCache() {
        log.info("finishClearCache");
        isClearingCache = false;
    }

    public void prepareClearCache() {
        log.info("prepareClearCache");
        isClearingCache = true;
        CloudAccountStorage.getInstance().clearCurrentAccountInfo();
    }

    /**
     * Read through the account, not through the DAO.
     */
    public List<CloudItemInfo> getDbItems(String cloudKey) {
        return getCloudAccount().getCloudItems(cloudKey);
    }

    /**
     * Note the argument order: this takes volume then folder, and the private method takes folder
     * then volume. The submit replaces listTask.
     */
    public void startListMediaItemsIn1001TVsFolder(String volumeUUID, String folderId) {
        listTask = workExecutor.submit(() -> listMediaItemsIn1001TVsFolder(folderId, volumeUUID));
    }

    public List<CloudFolder> getVolumeFolders() {
        return getCloudAccount().getAllLocalFiles(VolumeManager.getInstance().getVolumeUuid());
    }

    /**
     * Only acts on items whose group matches the current account ID, ignoring case. The cache root
     * is stripped to get a relative path; for example, root /r and file /r/a/p.jpg give /a/p.jpg.
     * A file outside the root stores an empty path, which the next reconciliation pass treats as
     * missing and downloads again. Listeners are notified before the database write is queued.
     */
    public void onLocalFileAdded(String volumeUUID, CloudItemInfo item, String filePath) {
        try{
            log.info("onLocalFileAdded: key = "+item.getKey()+"; path = "+filePath);
            String currentCloudKey = getCloudAccount().getAccountId();
            String rootCacheDir = getCloudAccount().getLocalCacheDir().getParent();
            String cloudKey = item.getGroup();
            if(currentCloudKey != null && currentCloudKey.equalsIgnoreCase(cloudKey)) {
                String filePathToApp;
                if (filePath.startsWith(rootCacheDir)) {
                    filePathToApp = filePath.substring(rootCacheDir.length());
                } else {
                    filePathToApp = "";
                }
                item.setLocalFilePath(filePathToApp);
                notifyFilesUpdated(currentCloudKey, false);
                updateDbFile(item);
            }
        }catch (Exception e){
            log.error("Exception on onLocalFileAdded, ex = "+e.getMessage());
        }
    }

    /**
     * GoogleDrive maps to its own client, while OneDrive and every other value fall back to the
     * OneDrive client. A null type throws NullPointerException in the switch.
     */
    public CloudApi getApi(CloudType type) {
        switch (type)
        {
            case GoogleDrive:
                return googleDriveApi;
            case OneDrive:
                return oneDriveApi;
        }
        return oneDriveApi;
    }

    public DownloadState getWorkType() {
        return workType;
    }
    public boolean isAutoUpdate() { return autoUpdateFlag.get();}
    /**
     * True for every state except None and Finished.
     */
    public boolean isWorking() {
        return (workType != DownloadState.None && workType != DownloadState.Finished);
    }

    /**
     * Only NetworkError and TokenError reach listeners. All other codes are only logged. With
     * isStopTask the work type is reset in both cases.
     */
    public void handleErrorMessage(String cloudKey, ErrorCode2 errorType, String errorReason, boolean isStopTask) {
        boolean shouldReport = (errorType == ErrorCode2.NetworkError
                || errorType == ErrorCode2.TokenError);
        if(shouldReport){
            notifyShowErrorMessage(cloudKey, errorType, errorReason, isStopTask);
        }else{
            log.warn("handleErrorMessage - not report: cloudKey = "+cloudKey+"; errorType = "+errorType+"; reason = "+errorReason);
            if(isStopTask) {
                setWorkType(DownloadState.None);
            }
        }
    }
}
