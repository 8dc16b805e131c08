/*
 * Keeps the list of cloud accounts as JSON in private SharedPreferences, along with the id of the
 * current account. It switches the current account when a paired phone posts a token over the
 * local HTTP server. init must run before the other calls, because it creates the preferences and
 * the Gson instance. processSetCloudToken parses the request body into a CloudAccount and passes
 * it to switchToAccount, which saves it, marks it current and starts its item loading, then
 * informs CloudItemManager, the listeners and analytics. clearCurrentAccountInfo stops the related
 * services and drops the current account.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.album.http.ApiResult;
import app.analytics.AnalyticsManager;
import app.cloud2.Device2;
import app.status.ResultCode;
import app.util.DateUtil;
import app.volume.VolumeManager;

import httpd.HttpServer;

import com.obtazo.swiftlink.mirror.analytics.model.EventCloudConnectInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumSettingManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.log4j.Logger;

import com.google.gson.reflect.TypeToken;

public class CloudAccountStorage {

    /**
     * Double-checked locking; volatile makes the constructed instance visible to threads that skip
     * the lock.
     */
    private volatile static CloudAccountStorage instance = null;

    private Logger logger = Logger.getLogger("CloudAccountStorage");

    private SharedPreferences prefs;

    private Gson gson = null;

    /**
     * Stored by init and passed to startLoadingItems in switchToAccount; while it is null,
     * switching saves the account but starts no loading.
     */
    Context context = null;

    /**
     * Copy-on-write, so listeners can be added or removed while notifyAccountSwitched iterates.
     */
    private final CopyOnWriteArraySet<AccountSwitchListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Parsed from preferences on the first getAccounts call and then mutated in place;
     * saveAccounts writes this same list back.
     */
    List<CloudAccount> accounts = null;

    public static CloudAccountStorage getInstance() {
        if(instance == null){
            synchronized(CloudAccountStorage.class){
                if(instance == null){
                    instance = new CloudAccountStorage();
                }
            }
        }
        return instance;
    }

    private void notifyAccountSwitched(CloudAccount newAccount) {
        for(AccountSwitchListener listener : listeners) {
            listener.onAccountSwitched(newAccount);
        }
    }

    /**
     * No duplicate check; callers that replace an account go through updateAndSaveAccount instead.
     */
    public void addAccount(CloudAccount newAccount) {
        getAccounts().add(newAccount);
        saveAccounts();
    }

    /**
     * Finds the stored account whose id equals the last-account key, ignoring case; returns null
     * when no key is stored or no account matches.
     */
    public CloudAccount getCurrentAccount() {
        try {
            String lastAccountId = getLastAccountKey();
            List<CloudAccount> accounts = getAccounts();
            for (CloudAccount account : accounts) {
                if (account.getAccountId().equalsIgnoreCase(lastAccountId)) {
                    return account;
                }
            }
        } catch (Exception e) {
            logger.error("Exception on getCurrentAccount, ex = " + e.getMessage());
        }

        return null;
    }

    public String getLastAccountKey() {
        return prefs.getString("last_cloud_account_key", null);
    }


    public void init(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("cloud_account_pref", Context.MODE_PRIVATE);

        // Only @Expose fields are written or read, so CloudAccount's caches and loading flags
        // never reach preferences.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * With no stored JSON it starts an empty list. The result is cached, so the preferences are
     * never reread afterwards.
     */
    public List<CloudAccount> getAccounts() {
        if (accounts == null) {
            String accountsJson = prefs.getString("account_list", null);
            if (accountsJson == null) {
                accounts = new ArrayList<CloudAccount>();
            } else {
                Type type = new TypeToken<List<CloudAccount>>(){}.getType();
                accounts = gson.fromJson(accountsJson, type);
            }
        }

        return accounts;
    }

    /**
     * Checks in order that a device id is present, the device is paired with AlbumDeviceManager, a
     * JSON body is found and it parses into an account. Each failure maps to its own result code,
     * and success returns code 0 after switchToAccount.
     */
    public HttpServer.ApiResponse processSetCloudToken(String tag, String requestContent) {
        try {
            // '/set_cloud_token HTTP/1.1
            int start = tag.indexOf("/set_cloud_token");
            // For a tag like "POST /set_cloud_token HTTP/1.1", start is 5 and end is 21. With no
            // space after the name, end is -1 and the request is rejected. If the name is missing
            // altogether, start is -1 and substring throws, which the outer catch also turns into
            // Function_Not_Exist.
            int end = tag.indexOf(" ", start);
            if (end < start) {
                return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + tag);
            }

            String apiName = tag.substring(start, end);

            String deviceId = AlbumSettingManager.getDeviceId(requestContent);
            Log.d("CloudAccountStorage", "processFromSocket6001, DeviceId: " + deviceId + "; url info: " + tag);
            if (!TextUtils.isEmpty(deviceId)) {
                if (AlbumDeviceManager.getInstance().hasDevice(deviceId)) {
                    try {
                        // A body after exactly one blank line is taken whole. Otherwise the text
                        // from the first "{" to the first "}" after it is used, which only fits a
                        // JSON object with no nested objects.
                        String[] bodyArray = requestContent.split("\n\n");
                        String commandString = "";
                        if (bodyArray.length == 2) {
                            commandString = bodyArray[1];
                        } else {
                            int startIndex = requestContent.indexOf("{");
                            int endIndex = requestContent.indexOf("}", startIndex);
                            if (endIndex > startIndex) {
                                commandString = requestContent.substring(startIndex, endIndex + 1);
                            }
                        }

                        if (commandString != null && !commandString.isEmpty()) {
                            try {
                                // A plain Gson, not the @Expose-only one, reads the body; the
                                // SerializedName keys such as "access_token" still apply.
                                Gson helper = new Gson();
                                CloudAccount account = helper.fromJson(commandString, CloudAccount.class);
                                if (account != null) {
                                    // Both token timestamps are stamped with the time the request
                                    // is handled.
                                    account.setRefreshTokenCreateTime(DateUtil.formatMinute(System.currentTimeMillis()));
                                    account.setAccessTokenCreateTime(System.currentTimeMillis());
                                    switchToAccount(account, deviceId);
                                    return ApiResult.codeOnly(0);
                                } else {
                                    return ApiResult.codeAndMessage(ResultCode.ParseJsonFail.getNumber(), "Failed to parse json(account's info is null).");
                                }
                            } catch (Exception e) {
                                return ApiResult.codeAndMessage(ResultCode.ParseJsonFail.getNumber(), "Failed to parse json.");
                            }
                        } else {
                            return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "The http body is invalid.");
                        }
                    } catch (Exception e) {
                        return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Http body is invalid.");
                    }
                } else {
                    return ApiResult.codeAndMessage(ResultCode.UnPairedClient.getNumber(), "Unpaired Device");
                }
            } else {
                return ApiResult.codeAndMessage(3, "Device id is null");
            }
        } catch (Exception e) {
            return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + tag);
        }
    }

    public void addListener(AccountSwitchListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }


    /**
     * Removes every entry whose id matches, ignoring case, and saves even when nothing matched; a
     * null id matches nothing.
     */
    public void removeAccount(String cloudAccountId) {
        List<CloudAccount> accounts = getAccounts();
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).getAccountId().equalsIgnoreCase(cloudAccountId)) {
                accounts.remove(i);
            }
        }
        saveAccounts();
    }

    /**
     * apply() writes asynchronously, so the call returns before the preferences file is updated.
     */
    public void saveAccounts() {
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        String json = gson.toJson(accounts);
        prefs.edit().putString("account_list", json).apply();
    }


    /**
     * After passing null, getLastAccountKey returns null and getCurrentAccount finds nothing.
     */
    public void setLastAccountKey(String key) {
        prefs.edit()
                .putString("last_cloud_account_key", key)
                .apply();
    }

    /**
     * The client type stays empty when the device id is not known to AlbumDeviceManager; any
     * exception is logged and the event is dropped.
     */
    public void sendCloudConnectInfoEvent(CloudAccount newAccount, String deviceId) {
        try {
            String cloudType = newAccount.getAccountType();
            String email = newAccount.getEmail();
            String clientType = "";
            Device2 device = AlbumDeviceManager.getInstance().findDevice(deviceId);
            if (device != null) {
                clientType = device.getType().toString();
            }
            String serverType = "TV";
            String serverId = MirrorApplication.getInstance().getHardwareId();

            EventCloudConnectInfo infoEvent = new EventCloudConnectInfo(cloudType, email, clientType, deviceId, serverType, serverId);
            AnalyticsManager.getInstance().queueEvent(infoEvent.toJson(), NeroMessage.EVENT_ACCOUNT_INFO_IN_DIGITAL_SIGNAGE);
        } catch (Exception e) {
            logger.error("Exception on sendCloudConnectInfoEvent, ex = " + e.getMessage());
        }
    }
    // 当手机端选择账号后，会通知 TV 端将对应的账号设置为 当前账号
    public void switchToAccount(CloudAccount newAccount, String deviceId) {
        if (newAccount == null) {
            return;
        }

        try {
            String uuid = VolumeManager.getInstance().getVolumeUuid();
            // Clears the loading flag for the current volume on the incoming object before its
            // items are reloaded.
            newAccount.setLoading(uuid, false);
            // An empty store just gains the account; otherwise updateAndSaveAccount replaces
            // whatever entry the previous last key points at.
            List<CloudAccount> accounts = getAccounts();
            if (accounts == null || accounts.size() <= 0) {
                addAccount(newAccount);
            } else {
                updateAndSaveAccount(newAccount);
            }
            // Must follow updateAndSaveAccount, which reads the old key to find the entry to
            // replace; setting the key first would leave the previous account in the list.
            setLastAccountKey(newAccount.getAccountId());

            // Both flags are true: auto-update is checked and a local rescan is forced.
            newAccount.startLoadingItems(context, uuid, true, true);

            CloudItemManager.getInstance().setCloudAccount(newAccount);

            notifyAccountSwitched(newAccount);

            // 发送 Cloud 账号
            sendCloudConnectInfoEvent(newAccount, deviceId);
        } catch (Exception e) {
            logger.error("Exception on switchToAccount, ex = " + e.getMessage());
        }
    }

    /**
     * Web access, auto-update and downloads are stopped first. The account is then removed by the
     * last key, which must still be stored at that point, and only afterwards is the key cleared.
     */
    public void clearCurrentAccountInfo() {
        try {
            // 停止本地 WebServer
            CloudItemManager.getInstance().stopWebAccess();

            // 停止自动更新
            CloudAutoUpdateManager.getInstance().destroy();

            // 停止所有下载任务
            CloudFileDownloader.getInstance().cancelAllDownloads();

            removeAccount(getLastAccountKey());
            setLastAccountKey(null);
        } catch (Exception e) {
            logger.error("Exception on clearCurrentAccountInfo, ex = " + e.getMessage());
        }
    }

    public void removeListener(AccountSwitchListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Replaces the entry for the current last key with newAccount: with stored ids [a_1, b_2] and
     * last key b_2, the list becomes [a_1, newAccount]. When no stored id matches, newAccount is
     * simply appended. Errors are logged and leave the list as far as it got.
     */
    public void updateAndSaveAccount(CloudAccount newAccount) {
        try {
            String targetAlbumKey = getLastAccountKey();
            List<CloudAccount> accounts = getAccounts();
            for (int i = accounts.size() - 1; i >= 0; i--) {
                if (accounts.get(i).getAccountId().equalsIgnoreCase(targetAlbumKey)) {
                    accounts.remove(i);
                }
            }

            accounts.add(newAccount);
            saveAccounts();
        } catch (Exception e) {
            logger.error("Exception on updateAndSaveAccount, ex = " + e.getMessage());
        }
    }

}
