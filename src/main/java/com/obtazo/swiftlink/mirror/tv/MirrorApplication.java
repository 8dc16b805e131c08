/*
 * Application singleton that holds process-wide mirror state and keeps user settings in a private
 * preferences file. onCreate stores the instance, opens the preferences and loads the saved angle,
 * so getInstance() callers and every preference getter depend on it having run first. Startup is
 * split into initBase and init2, each synchronized and guarded by its own flag so that repeat
 * calls do nothing, and isReady is true only after both have completed. A lifecycle callback
 * registered in initBase tracks the resumed activity, which isMirroring and the activity checks
 * read, and saves a stop time once the live-activity count falls to zero.
 */
package com.obtazo.swiftlink.mirror.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import base.BaseApplication;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumSettingManager;
import com.obtazo.swiftlink.mirror.tv.album.MusicSelecterManager;
import com.obtazo.swiftlink.mirror.tv.mirror.InternetSpeedTestService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import app.device.CloudAccountStorage;
import app.device.CloudItemManager;
import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsManager;
import app.download.client.WallPaperManager;
import app.logging.CrashReporter;
import app.logging.LogManager;
import app.media.PlaybackQueue;
import app.playback.PlayerControl;
import app.util.CommonUtils;
import app.util.DensityUtil;
import app.util.NetworkUtil;
import app.util.SharedPrefs;
import app.util.ToastUtil;
import app.volume.VolumeManager;

import java.util.Locale;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MirrorApplication extends BaseApplication {

    /**
     * Assigned in onCreate and null before then.
     */
    private static MirrorApplication instance;
    public PlaybackQueue clientManager;
    public PlayerControl connectionHelper;
    private SharedPrefs prefs;
    private boolean agreementAccepted = false;
    /**
     * True when the startup angle is not a multiple of 180, for example 90 or 270. isLandscape
     * returns its negation.
     */
    private boolean rotated = false;
    /**
     * Loaded from preferences only in onCreate. setAngle writes the preference but leaves this
     * field unchanged.
     */
    private int angle = 0;
    private String cachedDeviceId;
    private String cachedHardwareId;
    private String randomDeviceId;
    private Logger logger = Logger.getLogger(MirrorApplication.class.getSimpleName());
    /**
     * Incremented for each created activity and decremented for each destroyed one by the callback
     * registered in initBase.
     */
    private int activityCount = 0;
    private boolean toggled = false;
    /**
     * Set through setMirrorActive. isMirroring also returns true whenever a MirrorActivity is the
     * current activity, regardless of this flag.
     */
    private boolean mirrorActive = false;
    private boolean servicesInitialized = false;
    private boolean baseInitialized = false;
    /**
     * Starts true, so isBusy returns false until setIdle(false) is called.
     */
    private boolean idle = true;
    private boolean pairDialogShowing = false;

    /**
     * On API 24 and later, installs a VM policy built with no detections or penalties added.
     */
    private void enableStrictMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    public static MirrorApplication getInstance() {
        return instance;
    }

    /**
     * Semicolon-separated list built by addTag. hasTag does a substring match, so with tags "abc;"
     * a call to hasTag("ab") also returns true.
     */
    String tags = "";
    private boolean rateMeDone = false;
    private String localIp;
    public boolean hasDisplayFlag = false;
    public boolean hasAudioFlag = false;
    public String currentActivityName;
    private Activity currentActivity;

    public String getQrCodeString() {
        // Returns null when no string has been stored.
        return prefs.getString("pref_key_qr_code_string", null);
    }
    public void setQrCodeString(String str) {
        prefs.putString("pref_key_qr_code_string", str);
    }
    public void setRemindedVersion(String str) {
        prefs.putString("pref_key_reminded_version", str);
    }
    public int getScaleMode() {
        return prefs.getInt("pref_key_scale_mode", 1);
    }
    public void setScaleMode(int val) {
        prefs.putInt("pref_key_scale_mode", val);
    }
    public String getSelectVolume() {
        return prefs.getString("pref_key_select_volume", "");
    }
    public void setSelectVolume(String selectVolume) {
        prefs.putString("pref_key_select_volume", selectVolume);
    }

    /**
     * Unlike getDeviceIdentity, this mixes in the current time, so the value differs on each
     * process start. It is cached for the life of this instance. The joined string is turned into
     * bytes and hashed into a name-based UUID.
     */
    public String getRandomDeviceId() {
        if (randomDeviceId != null)
            return randomDeviceId;

        Context context = this.getApplicationContext();
        String devid = DensityUtil.getPrimaryIdentifier(context) + "_" + DensityUtil.getSecondaryIdentifier(context) + "_" + System.currentTimeMillis();
        byte[] bts = null;
        bts = DensityUtil.toBytes(devid);
        randomDeviceId = UUID.nameUUIDFromBytes(bts).toString();
        return randomDeviceId;
    }

    public void setAgreementAccepted(boolean agreementAccepted) {
        this.agreementAccepted = agreementAccepted;
    }
    /**
     * Replaces the last character of the device identity with '1', so an identity ending in "f"
     * ends in "1" instead. getDeviceId2 does the same with '2'.
     */
    public String getDeviceId1() {
        String devid = getDeviceIdentity();
        return devid.substring(0, devid.length()-1) + "1";
    }
    public void markUserAgreementAgreed() {
        prefs.putBoolean("pref_user_agreement_agreed",true);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
    public void setVideoCodecName(String val) {
        prefs.putString("pref_key_video_codec_name", val);
    }
    public String getLocalIp() {
        return localIp;
    }
    /**
     * Flips the stored flag. A missing key reads as false, so the first call stores true.
     */
    public void toggleAdaptiveMode() {
        prefs.putBoolean("pref_key_adaptive_mode", !prefs.getBoolean("pref_key_adaptive_mode", false));
    }
    public String getVideoCodecName() {
        return prefs.getString("pref_key_video_codec_name", "");
    }
    /**
     * Here a missing key reads as true, so the first call stores false.
     */
    public void toggleCompressImage() {
        prefs.putBoolean("pref_key_compress_image", !prefs.getBoolean("pref_key_compress_image", true));
    }
    public boolean isRateMeDone() {
        return prefs.getBoolean("pref_key_rate_me", false);
    }
    public void setLastCrash(String val) {
        prefs.putString("pref_key_last_crash", val);
    }
    /**
     * hasEnoughAlbumSuccesses starts returning true once this stored count reaches 15.
     */
    public void incrementAlbumSuccessCount() {
        prefs.putInt("pref_key_album_success_count", getAlbumSuccessCount() + 1);
    }

    /**
     * Allows crash saving at most once per 24 hours (86,400,000 ms). It stores the current time
     * and returns true only if at least that long has passed since the stored time. A missing time
     * reads as 0, so the first call succeeds. Any exception yields false.
     */
    public boolean updateCrashTime() {
        try {
            final long lastCrashTime = prefs.getLong("pref_key_last_crash_time", 0);
            final long now = System.currentTimeMillis();
            if (now - lastCrashTime < 24 * 60 * 60 * 1000) {
                logger.info("crash_log_debug try to save crash fail . The time interval is less than 24 hours.");
                return false;
            }
            prefs.putLong("pref_key_last_crash_time", now);
            logger.info("crash_log_debug try to save crash success ");
            return true;
        } catch (Exception e) {
            logger.info("updateCrashTime error, e:" + e);
            return false;
        }
    }

    /**
     * Sets up logging, the mirror and DLNA managers and the lifecycle callback. Analytics and
     * network utilities start only if the user agreement has been stored as agreed. The guard flag
     * is set last, so if a step throws, a later call runs every step again.
     */
    public synchronized void initBase() {
        if (baseInitialized)
            return;

        Log.d("MirrorApplication", "initBase");
        initLibraries();

        if (MirrorApplication.getInstance().isUserAgreementAgreed()) {
            AnalyticsManager.getInstance().startInitialize();
        }

        if (MirrorApplication.getInstance().isUserAgreementAgreed()) {
            logger.info("NetworkUtil init");
            NetworkUtil.getInstance().init(this);
        }

        MirrorManager.getInstance().init(this);
        DLNAManager.getInstance().init(this);

        // Counts live activities and stores the stop time when the last one is destroyed
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ++activityCount;
                Log.i(".tv.MirrorApplication", "actCount = " + activityCount);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The last resumed activity becomes current. It is not cleared on pause or
                // destroy, so it stays set until another activity resumes.
                currentActivityName = activity.getLocalClassName();
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                --activityCount;
                Log.i(".tv.MirrorApplication", "actCount = " + activityCount);
                if (activityCount <= 0) {
                    Log.i(".tv.MirrorApplication", String.valueOf(System.currentTimeMillis()));
                    saveLastStopTime();
                }
            }
        });

        baseInitialized = true;
    }

    /**
     * Stored under its own key, separate from the stop time that the lifecycle callback saves.
     */
    public void saveDestroyTime() {
        long now = System.currentTimeMillis();
        prefs.putLong("pref_key_destroy_time", now);
    }

    public void initLibraries() {
        LogManager.getLoggerInstance(MirrorApplication.class, getApplicationContext());
    }

    public void toggleFlag() {
        toggled = !toggled;
    }

    /**
     * Initializes toasts, the analytics facade, crash reporting, and the album, volume, music,
     * wallpaper and cloud managers, then the VM policy and device-info logging. Like initBase, its
     * guard flag is set only at the end. Unlike initBase, it does not check the user agreement.
     */
    public synchronized void init2() {

        if (servicesInitialized)
            return;

        Log.d("MirrorApplication", "init");
        logger.info("init start");
        ToastUtil.getInstance().init(this);
        AnalyticsFacade.initialize(this);
        CrashReporter.getInstance().init(this);
        logger.info("MirrorManager init");

        AlbumManager.getInstance().setContext(this);
        VolumeManager.getInstance().registerStorageReceiver(this);
        AlbumSettingManager.getInstance().init(this);
        AlbumDeviceManager.getInstance().init(this);
        AlbumFileManager.getInstance().init(this);
        MusicSelecterManager.getInstance().init(this);
        WallPaperManager.getInstance().init(this);

        CloudAccountStorage.getInstance().init(this);
        CloudItemManager.getInstance().setContext(this);

        enableStrictMode();
        LogManager.writeDeviceInfo(this);
        Log.d("MirrorApplication", "init Done");

        servicesInitialized = true;
    }

    /**
     * The toggle reads a missing key as false. On a brand where isFillMode defaults to true with
     * nothing stored, the first toggle therefore stores true and the mode stays on.
     */
    public void toggleFillMode() {
        prefs.putBoolean("pref_key_fill_mode", !prefs.getBoolean("pref_key_fill_mode", false));
    }

    public void toggleFlipScreen() {
        prefs.putBoolean("pref_key_flip_screen", !prefs.getBoolean("pref_key_flip_screen", false));
    }

    public boolean isAdaptiveMode() {
        return prefs.getBoolean("pref_key_adaptive_mode", false);
    }

    /**
     * The field is declared below, but it is initialized to true during construction, before any
     * method can run.
     */
    public boolean isActive() {
        return active;
    }

    private boolean active = true;

    public void setActive(boolean isActive) {
        active = isActive;
    }

    public boolean isMirroring() {
        // True if setMirrorActive(true) was called or the last resumed activity is a
        // MirrorActivity. The instanceof check alone already rules out null.
        boolean isMirroring = currentActivity != null && currentActivity instanceof MirrorActivity;
        return mirrorActive || isMirroring;
    }

    public boolean isCompressImage() {
        return prefs.getBoolean("pref_key_compress_image", true);
    }

    /**
     * Compares by reference and returns false if either side is null.
     */
    public boolean isCurrentActivity(Activity act) {
        if (act != null && currentActivity != null) {
            return act == currentActivity;
        }
        return false;
    }

    /**
     * Whether the last resumed activity is of the class with this full name.
     */
    public boolean isTopActivity(String className) {
        return currentActivity != null && currentActivity.getClass().getName().equals(className);
    }

    /**
     * Compares case-insensitively with the name recorded on resume. That name comes from
     * getLocalClassName, not the full class name that isTopActivity uses.
     */
    public boolean isCurrentActivityName(String name) {
        if (name == null)
            return false;
        return name.equalsIgnoreCase(currentActivityName);
    }

    public boolean isToggled() {
        return toggled;
    }

    /**
     * The default applies only when no value is stored. It is true when the upper-cased build
     * brand contains either of two names.
     */
    public boolean isFillMode() {

        String manufacturer = Build.BRAND;
        boolean defaultVal = manufacturer.toUpperCase().contains("HONOR") || manufacturer.toUpperCase().contains("HUAWEI");

        return prefs.getBoolean("pref_key_fill_mode", defaultVal);
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean("pref_key_is_first_launch", true);
    }

    public boolean isFlipScreen() {
        return prefs.getBoolean("pref_key_flip_screen", false);
    }

    /**
     * Uses the angle loaded at startup: 0 or 180 gives true, and 90 or 270 gives false.
     */
    public boolean isPortrait() {
        int a = getAngle();
        return (a % 180 == 0);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public boolean isReady() {
        return baseInitialized && servicesInitialized;
    }

    /**
     * Keeps one flag per permission string, keyed by appending it to a fixed prefix.
     * setPermissionRequested sets the flag to true.
     */
    public boolean isPermissionRequested(String pm) {
        return prefs.getBoolean("pref_key_is_permission_request" + pm, false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        logger.info("start speed test : Application attach ");
    }

    /**
     * Uses the first locale in the default list on API 24 and later, and the default locale
     * otherwise. It matches tags containing "zh-Hans", such as "zh-Hans-CN", or ending in "zh-CN".
     */
    public boolean isChineseLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        String lang = locale.toLanguageTag();
        return lang.contains("zh-Hans") || lang.endsWith("zh-CN");
    }

    public boolean isAgreementAccepted() {
        return agreementAccepted;
    }

    public boolean isSurfaceView(View view) {
        if (view == null)
            return false;
        return view instanceof SurfaceView;
    }

    /**
     * Returns true when there is no mode or the mode carries no codec info. Otherwise it returns
     * false while flip screen is on, and true only when the angle is a multiple of 360, so 0
     * passes but 180 does not.
     */
    public boolean isCodecSupported(ScreenMirrorProto.MirrorInfoEntity mirrorMode) {
        if (mirrorMode == null || !mirrorMode.hasCodecInfo()) {
            return true;
        }

        if (getInstance().isFlipScreen()) {
            return false;
        }

        return getAngle() % 360 == 0;
    }

    public void addTag(String tag) {
        tags += tag + ";";
    }

    public boolean isUserAgreementAgreed() {
        return prefs.getBoolean("pref_user_agreement_agreed", false);
    }

    public boolean hasEnoughAlbumSuccesses() {
        return getAlbumSuccessCount() >= 15;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null argument matches when no version has
     * been stored.
     */
    public boolean isRemindedVersion(String removedVersion) {
        String version = removedVersion;
        String savedVersion = prefs.getString("pref_key_reminded_version", null);
        return TextUtils.equals(version, savedVersion);
    }

    public int getAlbumSuccessCount() {
        return prefs.getInt("pref_key_album_success_count", 0);
    }

    public void clearAlbumCache() {
        AlbumFileManager.getInstance().reloadData();
    }

    public String getDeviceId2() {
        String devid = getDeviceIdentity();
        return devid.substring(0, devid.length()-1) + "2";
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Stores the angle for the next start only. getAngle, isPortrait, isLandscape and
     * isCodecSupported keep using the value read in onCreate.
     */
    public void setAngle(int a) {
        prefs.putInt("pref_key_angle", a);
    }

    /**
     * Reads the preference directly, so it reflects setAngle at once, unlike getAngle.
     */
    public int getSavedAngle() {
        return prefs.getInt("pref_key_angle", 0);
    }

    public void setLandscapeBackground(ViewGroup ctrlPanel) {
        Drawable drawable = getResources().getDrawable(R.drawable.bg_landscape);
        ctrlPanel.setBackground(drawable);
    }

    public String getAppVersion() {
        return CommonUtils.getVersionName(this);
    }

    public void setCloudAutoUpdate(boolean isAuto) {
        prefs.putBoolean("pref_key_cloud_auto_update", isAuto);
    }
    public boolean isCloudAutoUpdate() {
        return prefs.getBoolean("pref_key_cloud_auto_update", true);
    }
    public void setCloudAutoUpdateInterval(long interval) {
        prefs.putLong("pref_key_cloud_auto_update_check_interval", interval);
    }
    public long getCloudAutoUpdateInterval() {
        // Defaults to 7200 when no interval is stored.
        return prefs.getLong("pref_key_cloud_auto_update_check_interval", 7200);
    }

    public void setDeviceName(String text) {
        prefs.putString("pref_key_device_name", text);
    }

    public String getLastCrash() {
        // Defaults to a single space, not an empty string.
        return prefs.getString("pref_key_last_crash", " ");
    }

    public void setIp(String ip) {
        prefs.putString("pref_key_ip", ip);
    }

    /**
     * Must run before any preference access. It creates the preferences file, loads the angle and
     * derives rotated from it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = new SharedPrefs(this, "pref_file_application", MODE_PRIVATE);
        angle = prefs.getInt("pref_key_angle", 0);
        rotated = getAngle() % 180 != 0;
        logger.info("onCreate END");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform calls onTerminate only in emulated processes, so this release is not
        // reached on production devices.
        NetworkUtil.getInstance().release();
    }

    /**
     * Joins the two identifiers with an underscore, hashes them into a name-based UUID and caches
     * the result. With no time component, the value repeats across starts as long as the
     * identifiers do.
     */
    public String getDeviceIdentity() {
        if (cachedDeviceId != null)
            return cachedDeviceId;

        Context context = this.getApplicationContext();
        String devid = DensityUtil.getPrimaryIdentifier(context) + "_" + DensityUtil.getSecondaryIdentifier(context);
        byte[] bts = null;
        bts = DensityUtil.toBytes(devid);
        cachedDeviceId = UUID.nameUUIDFromBytes(bts).toString();
        return cachedDeviceId;
    }

    public void setPermissionRequested(String code) {
        prefs.putBoolean("pref_key_is_permission_request" + code, true);
    }

    /**
     * When no name is stored, falls back to CommonUtils' device name. That fallback is computed on
     * every call, even when a stored name exists.
     */
    public String getDeviceName() {
        return prefs.getString("pref_key_device_name", CommonUtils.getDeviceName(getApplicationContext()));
    }

    /**
     * Writes only a preference. isMirroring reads mirrorActive and the current activity, not this
     * key.
     */
    public void setMirroring(boolean isMirroring) {
        prefs.putBoolean("IS_MIRRORING", isMirroring);
    }

    public void setMusicSelectKey(String key) {
        prefs.putString("pref_key_music_select_key", key);
    }

    public String getIp() {
        return prefs.getString("pref_key_ip", null);
    }

    public void markNotFirstLaunch() {
        prefs.putBoolean("pref_key_is_first_launch", false);
    }

    public boolean isCloudUpdateTimeOpen() {
        return prefs.getBoolean("pref_key_open_cloud_update_time", false);
    }
    public void setCloudUpdateTimeOpen(boolean val) {
        prefs.putBoolean("pref_key_open_cloud_update_time", val);
    }

    public Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }

    public void setMirrorActive(boolean isActive) {
        mirrorActive = isActive;
    }

    public String getMusicSelectKey() {
        return prefs.getString("pref_key_music_select_key", "None");
    }

    public void setSendPairMode(int pairMode) {
        prefs.putInt("pref_key_send_pair_mode", pairMode);
    }

    /**
     * Defaults to 2, and a stored 3 is reported as 2, so callers never see 3.
     */
    public int getSendPairMode() {
        int sendPairMode = prefs.getInt("pref_key_send_pair_mode", 2);
        if(sendPairMode == 3) {
            sendPairMode = 2;
        }
        return sendPairMode;
    }

    public void setPort(String port) {
        prefs.putString("pref_key_port", port);
    }

    /**
     * Computed the same way as getDeviceIdentity but cached in its own field, so both methods
     * return the same string.
     */
    public String getHardwareId() {
        if (cachedHardwareId != null)
            return cachedHardwareId;

        Context context = this.getApplicationContext();
        String devid = DensityUtil.getPrimaryIdentifier(context) + "_" + DensityUtil.getSecondaryIdentifier(context);
        byte[] bts = null;
        bts = DensityUtil.toBytes(devid);
        cachedHardwareId = UUID.nameUUIDFromBytes(bts).toString();
        return cachedHardwareId;
    }

    /**
     * Called by the lifecycle callback when no activities remain. The log line reads the stored
     * value back.
     */
    public void saveLastStopTime() {
        long now = System.currentTimeMillis();
        prefs.putLong("pref_last_stop_time", now);
        Log.d(".tv.MirrorApplication", "setPrefKeyLastStopTime" + prefs.getLong("pref_last_stop_time", 0));
    }

    public String getPort() {
        return prefs.getString("pref_key_port", null);
    }

    public Long getLastStopTime() {
        return prefs.getLong("pref_last_stop_time", 0L);
    }

    /**
     * Sets both the stored flag and the field, but isRateMeDone reads only the stored flag.
     */
    public void markRateMeDone() {
        prefs.putBoolean("pref_key_rate_me", true);
        rateMeDone = true;
    }

    /**
     * Cleared while a pairing dialog or a media screen is up; isBusy is then true and pair
     * requests are refused.
     */
    public void setIdle(boolean isIdle) {
        idle = isIdle;
    }

    public boolean isBusy() {
        return !idle;
    }

    public void setPairDialogShowing(boolean showing) {
        pairDialogShowing = showing;
    }

    /**
     * The screens take their landscape layouts unless the angle turns the content by 90 degrees.
     */
    public boolean isLandscape() {
        return !rotated;
    }

    /**
     * Called once the storage permission is granted: the volumes can be read now.
     */
    public void initStorage() {
        VolumeManager.getInstance().refreshVolumeList();
    }

    public void onStoragePermissionGranted() {
        AlbumFileManager.getInstance().refreshData();
    }

    /**
     * Starts the speed test service, using startForegroundService on API 26 and later. From that
     * API level, the platform requires the started service to call startForeground shortly after
     * it starts.
     */
    public void onMainLayoutReady() {
        logger.info("start speed test : main layout ready");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, InternetSpeedTestService.class));
        } else {
            startService(new Intent(this, InternetSpeedTestService.class));
        }
    }
}
