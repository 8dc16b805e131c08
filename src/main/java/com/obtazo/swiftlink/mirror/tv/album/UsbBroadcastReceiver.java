/*
 * Debounces broadcasts: each one cancels the refresh still queued on the main-thread handler and
 * queues a new one. A burst of events therefore leads to a single VolumeManager.refreshVolumeList
 * call, two seconds after the last event.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.apache.log4j.Logger;

import app.volume.VolumeManager;

public class UsbBroadcastReceiver extends BroadcastReceiver {
    private Logger logger = Logger.getLogger("UsbBroadcastReceiver");
    /**
     * Static, so every receiver instance shares the handler and the pending task; a receiver
     * declared in the manifest gets a new instance for each broadcast.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pendingRefresh;
    private final Object lock = new Object();

    private void refreshVolume() {
        logger.debug("UsbBroadcastReceiver -- start to refresh volume");
        VolumeManager.getInstance().refreshVolumeList();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (lock) {
            String action = intent.getAction();
            logger.debug("UsbBroadcastReceiver -- onReceive: " + action);

            // Cancel the previously queued refresh task if it's still pending
            if (pendingRefresh != null) {
                handler.removeCallbacks(pendingRefresh);
            }

            // Define the new refresh task
            pendingRefresh = new Runnable() {
                @Override
                public void run() {
                    refreshVolume();
                }
            };

            // Delay execution by 2 seconds.
            handler.postDelayed(pendingRefresh, 2000);
        }
    }
}
