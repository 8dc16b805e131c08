/*
 * Tracks Wi-Fi connection state as a process-wide singleton. init registers a receiver for network
 * state broadcasts. Each broadcast clears and then refills the connected flag, IP and SSID from
 * the WifiManager, then calls every registered listener with the new values. A listener also gets
 * the current values once when it registers. destroy unregisters through the Context stored by
 * init, so it needs init to have run first.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obtazo.lib.dlna.util.CommonUtil;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * This class is used for listening wifi connection status
 */
public class WifiConnectionUtil {
    public interface OnWifiConnectionChangedListener {
        /**
         * A callback for Wifi connection changed
         * @param isConnected Wifi is connected or not
         * @param ssid connection ssid
         * @param ipAddress if not null, that means wifi network is available
         */
        void onWifiConnectionChanged(boolean isConnected, String ssid, String ipAddress);
    }

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile WifiConnectionUtil sInstance;
    /**
     * Guarded by its own monitor. As a set, it keeps a listener registered twice only once, so a
     * single unregister removes it.
     */
    private final HashSet<OnWifiConnectionChangedListener> mListeners =
            new HashSet<OnWifiConnectionChangedListener>();

    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * Only the receiver writes these three values, and the getters read them. They stay false,
     * null and null until the first broadcast.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    private AtomicReference<String> mIp = new AtomicReference<String>(null);
    private AtomicReference<String> mSSID = new AtomicReference<String>(null);

    public static WifiConnectionUtil getInstance() {
        if (sInstance == null) {
            synchronized (WifiConnectionUtil.class) {
                if (sInstance == null) {
                    sInstance = new WifiConnectionUtil();
                }
            }
        }
        return sInstance;
    }

    private WifiConnectionUtil() {

    }

    public void init(Context context) {
        mContext = context;
        // Uses the application context to obtain the system service rather than the caller's
        // context.
        mWifiManager = (WifiManager)
                mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    public void destroy() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public void registerOnWifiConnectionChangedListener(OnWifiConnectionChangedListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
            // Delivers the current state at once, outside the lock, so the listener need not wait
            // for the next broadcast.
            listener.onWifiConnectionChanged(isConnected(), getSSID(), getIp());
        }
    }

    public void unregisterOnWifiConnectionChangedListener(OnWifiConnectionChangedListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }
    }

    public boolean isConnected() {
        return mIsConnected.get();
    }

    public String getIp() {
        return mIp.get();
    }

    public String getSSID() {
        return mSSID.get();
    }

    private void reportWifiConnectionChanged() {
        synchronized (mListeners) {
            for (OnWifiConnectionChangedListener listener :
                    new HashSet<OnWifiConnectionChangedListener>(mListeners)) {
                listener.onWifiConnectionChanged(isConnected(), getSSID(), getIp());
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
         @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    // Clearing first means a broadcast with no connection info or a zero IP
                    // reports false with null IP and SSID.
                    mIsConnected.set(false);
                    mIp.set(null);
                    mSSID.set(null);
                    if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                        mIsConnected.set(true);
                        mIp.set(CommonUtil.ipIntToString(wifiInfo.getIpAddress()));
                        String ssid = wifiInfo.getSSID();
                        // Strips surrounding quotes, so a reported "\"Home\"" is stored as Home;
                        // unquoted values are kept as they are.
                        if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                            ssid = ssid.substring(1, ssid.length()-1);
                        }
                        mSSID.set(ssid);
                    }
                    // Listeners are notified on every matching broadcast, even when the values did
                    // not change.
                    reportWifiConnectionChanged();
                }
            }
    };
}
