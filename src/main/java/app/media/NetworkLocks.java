/*
 * Keeps the Wi-Fi radio on and lets the device receive multicast packets by holding Wi-Fi and
 * multicast locks from the application's WifiManager. The fields keep the locks between calls, so
 * releaseLocks can free what acquireLocks took.
 */
package app.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class NetworkLocks {

    Context context = null;
    WifiManager.WifiLock wifiLock = null;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.MulticastLock multicastLock = null;

    public NetworkLocks(Context context) {
        this.context = context;
    }

    public void acquireLocks() {
        if (context == null)
            return;

        // Nothing is acquired on televisions or without a context, and releaseLocks then finds no
        // held lock and does nothing.
        if (DeviceUtils.isTelevision(context))
            return;

        // A failure is logged. A Wi-Fi lock acquired before the failure stays held and is still
        // freed by releaseLocks.
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // acquire wifi lock
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MHR_WifiLock");
            if (wifiLock != null) wifiLock.acquire();

            // acquire multicast lock
            multicastLock = manager.createMulticastLock("MHR_MulticastLock");
            if (multicastLock != null) multicastLock.acquire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void releaseLocks() {
        // release wifi lock
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }

        // release multicast lock
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
        }
    }
}
