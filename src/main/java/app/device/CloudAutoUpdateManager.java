/*
 * Runs periodic cloud refreshes for one account, based on the app's auto-update setting and its
 * interval in seconds. updateAutoRefresh stores the newest account and settings and restarts a
 * debounce timer. When that timer fires, the account becomes active and applyAutoRefresh either
 * posts an immediate refresh plus a self-repeating scheduled one, or removes both. checkAndInit
 * resumes the schedule from the account's saved load time. All runnables share the enabled,
 * intervalSeconds and account fields, and doRefresh stamps and saves the account's load time after
 * each attempt.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import app.volume.VolumeManager;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import org.apache.log4j.Logger;

public class CloudAutoUpdateManager {
    private Logger log = Logger.getLogger("CloudAutoUpdateManager");

    private static volatile CloudAutoUpdateManager instance;

    private CloudAccount pendingAccount;
    private boolean enabled;
    private long intervalSeconds;

    private CloudAccount account;

    /**
     * Bound to the main looper, so all three runnables run on the main thread one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CloudAutoUpdateManager() {
    }

    public static CloudAutoUpdateManager getInstance() {
        if (instance == null) {
            synchronized (CloudAutoUpdateManager.class) {
                if (instance == null) {
                    instance = new CloudAutoUpdateManager();
                }
            }
        }
        return instance;
    }

    public void updateAutoRefreshWithDefaultDelay(CloudAccount pendingAccount) {
        try {
            long delayMillis = 5000L;
            updateAutoRefresh(pendingAccount, delayMillis);
        } catch (Exception e) {
            log.error("updateAutoRefresh error", e);
        }
    }

    /**
     * Calls made within delayMillis of each other collapse into one: two calls 2000 ms apart with
     * the default 5000 ms delay give a single debounce run 5000 ms after the second call.
     */
    public void updateAutoRefresh(CloudAccount pendingAccount, long delayMillis) {
        if (pendingAccount == null) {
            return;
        }

        try {
            // Settings are read now, so a change made during the delay is seen only on the next
            // call.
            boolean enable = MirrorApplication.getInstance().isCloudAutoUpdate();
            long interval = MirrorApplication.getInstance().getCloudAutoUpdateInterval();

            log.info("updateAutoRefresh: open=" + enable + ", interval=" + interval);

            this.pendingAccount = pendingAccount;
            this.enabled = enable;
            this.intervalSeconds = interval;

            handler.removeCallbacks(debounceRunnable);
            handler.postDelayed(debounceRunnable, delayMillis);
        } catch (Exception e) {
            log.error("updateAutoRefresh error", e);
        }
    }

    /**
     * Schedules the next refresh based on the account's last refresh time, if auto refresh is enabled.
     */
    public void checkAndInit(CloudAccount pendingAccount) {
        if (pendingAccount == null) {
            return;
        }

        try {
            boolean enable = MirrorApplication.getInstance().isCloudAutoUpdate();
            // When auto refresh is off, nothing is scheduled or removed here.
            if (enable) {
                long interval = MirrorApplication.getInstance().getCloudAutoUpdateInterval();
                interval = interval * 1000;

                long lastTime = pendingAccount.getLoadTime();
                // The interval is now in milliseconds: 3600 seconds gives 3600000, and a load time
                // 600000 ms ago leaves 3000000, so the next refresh comes in 50 minutes.
                long leftTime = lastTime + interval - System.currentTimeMillis();

                log.info("checkAndInit: open=" + enable + ", interval=" + interval + "; lastRefreshTime = " + lastTime + "; leftTime = " + leftTime);

                // Once the interval has passed, the debounced path runs on the next handler turn,
                // rereading the settings and refreshing at once.
                if (leftTime <= 0) {
                    updateAutoRefresh(pendingAccount, 0);
                } else {
                    // Sets the active account directly, bypassing the debounce, and posts no
                    // immediate refresh; the first refresh waits out the remaining time.
                    this.account = pendingAccount;
                    this.enabled = true;
                    this.intervalSeconds = interval / 1000;
                    handler.removeCallbacks(scheduledRefreshRunnable);
                    handler.postDelayed(scheduledRefreshRunnable, leftTime);
                }
            }
        } catch (Exception e) {
            log.error("checkAndInit error", e);
        }
    }

    public void destroy() {
        handler.removeCallbacks(debounceRunnable);
        handler.removeCallbacks(refreshNowRunnable);
        handler.removeCallbacks(scheduledRefreshRunnable);
        pendingAccount = null;
        account = null;
        log.info("CloudAutoUpdateManager destroyed");
    }

    /**
     * Debounce execution body.
     */
    private final Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("Debounce finished, execute latest state");
            // The active account changes here, when a debounced update is applied, and when
            // checkAndInit schedules a delayed refresh.
            account = pendingAccount;
            applyAutoRefresh(enabled, intervalSeconds);
        }
    };

    /**
     * The parameters shadow the fields. Enabling with 900 seconds posts one refresh now and the
     * first scheduled one 900000 ms later. Removing each runnable before posting it leaves at most
     * one pending copy of each.
     */
    private void applyAutoRefresh(boolean enabled, long intervalSeconds) {
        log.info("applyStateChange:" + enabled + ", interval=" + intervalSeconds);

        if (enabled) {
            log.info("Enable auto refresh");

            handler.removeCallbacks(refreshNowRunnable);
            handler.post(refreshNowRunnable);

            handler.removeCallbacks(scheduledRefreshRunnable);
            handler.postDelayed(scheduledRefreshRunnable, intervalSeconds * 1000);
        } else {
            log.info("Disable auto refresh");
            handler.removeCallbacks(refreshNowRunnable);
            handler.removeCallbacks(scheduledRefreshRunnable);
        }
    }

    /**
     * Execute refresh immediately.
     */
    private final Runnable refreshNowRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("Execute immediate refresh");
            doRefresh();
        }
    };

    /**
     * Execute scheduled refresh and reschedule it while auto refresh is enabled.
     */
    private final Runnable scheduledRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("Execute scheduled refresh");
            doRefresh();

            // The shared field is read on each run, so a false stored by updateAutoRefresh ends
            // the chain even before its debounce applies it. doRefresh catches its own exceptions,
            // so a failed refresh still reschedules.
            if (enabled) {
                handler.postDelayed(
                        scheduledRefreshRunnable,
                        intervalSeconds * 1000
                );
            }
        }
    };

    private void doRefresh() {
        try {
            if (account != null) {
                log.info("=== AUTO REFRESH ===");
                log.info("Account=" + account.getAccountId());

                // A busy item manager skips the scan, but the load time below is still stamped, so
                // checkAndInit counts the next interval from this attempt.
                if (CloudItemManager.getInstance().isWorking()) {
                    log.info("Auto Refresh: It is refreshing, the WorkType = " + CloudItemManager.getInstance().getWorkType());
                } else {
                    String volumeUUID = VolumeManager.getInstance().getVolumeUuid();
                    // Null and empty UUIDs both skip the scan; resetState is called before
                    // startFind1001TVsFolder gets the UUID.
                    if (volumeUUID != null && !volumeUUID.isEmpty()) {
                        CloudItemManager.getInstance().resetState();
                        CloudItemManager.getInstance().startFind1001TVsFolder(volumeUUID);
                    } else {
                        log.info("Failed on auto refresh; volumeUUID is empty.");
                    }
                }

                account.setLoadTime(System.currentTimeMillis());
                // The saved load time is what checkAndInit reads back to compute the remaining
                // delay.
                CloudAccountStorage.getInstance().updateAndSaveAccount(account);
            } else {
                log.warn("CloudAccountInfo is null");
            }
        } catch (Exception e) {
            log.error("Exception on doRefresh; ex = " + e.getMessage());
        }
    }
}
