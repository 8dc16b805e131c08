/*
 * Tracks the device's Wi-Fi client connection and hotspot state for the whole app through one
 * lazily created shared instance. init must run first: it seeds placeholder SSIDs, fetches the
 * WifiManager and registers a receiver for network-state and hotspot-state broadcasts. Each
 * broadcast is reduced to a (state, SSID, IP) triple and passed to a report method, which stores
 * it in atomic fields and notifies listeners only when some part differs from what is stored.
 * Registering a listener immediately replays the stored state to it, and destroy unregisters the
 * receiver.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.obtazo.lib.dlna.util.CommonUtil;
import com.obtazo.swiftlink.mirror.tv.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class WiFiUtil {
    private Logger mLogger=Logger.getLogger(getClass());
    /**
     * Copy-on-write sets let the report methods iterate while listeners are added or removed, and
     * adding the same listener twice keeps a single entry, so it is notified once.
     */
    private final CopyOnWriteArraySet<OnWifiChangedListener> mWifiChangedListeners=new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnApChangedListener> mApChangedListeners=new CopyOnWriteArraySet<>();
    private Context mContext;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static WiFiUtil sInstance;
    private WifiManager mWifiManager;

    /**
     * The Wi-Fi fields hold the last reported state; reportWifiConnectionChanged compares new
     * values against them to suppress repeat notifications.
     */
    private AtomicBoolean mIsWifiConnected=new AtomicBoolean(false);
    private AtomicReference<String> mWifiIp=new AtomicReference<>(null);
    private AtomicReference<String> mWifiSSID=new AtomicReference<>(null);

    /**
     * Hotspot counterpart of the Wi-Fi fields, compared and updated by reportApStatusChanged.
     */
    private AtomicBoolean mIsApEnabled=new AtomicBoolean(false);
    private AtomicReference<String> mApSSID=new AtomicReference<>(null);
    private AtomicReference<String> mApIp=new AtomicReference<>(null);

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static WiFiUtil getInstance(){
        if (sInstance == null) {
            synchronized (WiFiUtil.class) {
                if (sInstance == null) {
                    sInstance = new WiFiUtil();
                }
            }
        }
        return sInstance;
    }

    private WiFiUtil(){ }

    /**
     * Must run before destroy, before any listener relies on real state, and before broadcasts are
     * handled, since the receiver uses mWifiManager and mContext.
     */
    public void init(Context context){
        this.mContext =context;
        // Seeds readable placeholders so listeners registered before the first broadcast get a
        // name rather than null; both IPs stay null.
        mWifiSSID.set(mContext.getString(R.string.no_wifi));
        mApSSID.set(mContext.getString(R.string.no_hotspot));
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The hotspot action is matched by this literal string, the same one onReceive compares
        // against.
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);

    }

    /**
     * Release resource
     *
     */
    public void destroy(){
        // mContext is only set by init, so calling this first throws a NullPointerException.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Each branch rebuilds the full state from the WifiManager instead of trusting earlier values,
     * then lets the report methods decide whether anything changed.
     */
    private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                boolean isConnected=false;
                WifiInfo wifiInfo=mWifiManager.getConnectionInfo();
                String ip=null;
                String ssid=null;
                // Connection is judged only by a non-zero IPv4 address; a WifiInfo with address 0
                // counts as disconnected.
                if (wifiInfo!=null&&wifiInfo.getIpAddress()!=0){
                    isConnected=true;
                }
                if(isConnected) {
                    ip=CommonUtil.ipIntToString(wifiInfo.getIpAddress());
                    try{
                        ssid=wifiInfo.getSSID();
                        if (TextUtils.isEmpty(ssid)||ssid.contains("<unknown ssid>")){
                            //Sometimes device can't get ssid by wifiInfo.getSSID()
                            ConnectivityManager conManager=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo networkInfo=conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            ssid=networkInfo.getExtraInfo();
                        }
                        // Strips one pair of surrounding quotes: the six-character "\"Home\""
                        // becomes substring(1, 5), which is "Home".
                        if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(ssid)){
                        ssid=mContext.getString(R.string.unknown_wifi);
                    }
                }else {
                    // The disconnected triple (false, no-wifi name, null) equals what init seeds,
                    // so a disconnected broadcast right after init notifies nobody.
                    ssid=mContext.getString(R.string.no_wifi);
                }
                reportWifiConnectionChanged(isConnected, ssid, ip);
            }else if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)){
                final String EXTRA_WIFI_AP_STATE = "wifi_state";
                boolean isWifiApEnabled=false;
                // A missing extra defaults to 11, which the check below treats as disabled; every
                // state other than 13 leaves the flag false.
                int wifiApState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, 11);
               if (wifiApState == 11 | wifiApState == 10) {    // disabled, disabling
                    isWifiApEnabled = false;
                }else if(wifiApState == 13){    // enabled
                    isWifiApEnabled = true;
                }
               String ssid=null;
                String ip=null;
                if(isWifiApEnabled){
                    WifiConfiguration wificonfiguration=null;
                    try{
                        // The configuration getter is reached by reflection; if it is absent,
                        // fails, or returns null (the SSID read then throws), the catch supplies
                        // the unknown-hotspot name and wificonfiguration may stay null.
                        Method method= mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                        wificonfiguration=(WifiConfiguration)method.invoke(mWifiManager);
                        ssid=wificonfiguration.SSID;
                    }catch (Exception e){
                        e.printStackTrace();
                        ssid=mContext.getString(R.string.unknown_hotspot);
                    }
                    // getApIp accepts a null configuration and then returns its default address.
                    ip=getApIp(wificonfiguration);
                }else {
                    // Like the Wi-Fi branch, the disabled triple matches the init seed, so a first
                    // disabled broadcast produces no notification.
                    ssid=mContext.getString(R.string.no_hotspot);
                }
                reportApStatusChanged(isWifiApEnabled,ssid,ip);
            }
        }
    };

    /**
     * Finds the first declared field whose name contains "HotspotProfile", then inside that object
     * the first field whose name contains "ip" holding a non-empty string; the fixed default is
     * returned when the configuration is null, nothing matches, or reflection throws.
     */
    private String getApIp(WifiConfiguration configuration){
        String apIp="192.168.43.1";
        try{
            if (configuration!=null){
                Field[] fields=configuration.getClass().getDeclaredFields();
                for (Field field:fields){
                    if (field.getName().contains("HotspotProfile")){
                        field.setAccessible(true);
                        Object obj=field.get(configuration);
                        fields=obj.getClass().getDeclaredFields();
                        for (Field field1:fields){
                            if(field1.getName().contains("ip")){
                                field1.setAccessible(true);
                                String ip=(String)field1.get(obj);
                                if(!TextUtils.isEmpty(ip)){
                                    apIp=ip;
                                    break;
                                }
                            }
                        }
                        // Stops after the first profile field whether or not an address was found
                        // in it.
                        break;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return apIp;
    }

    /**
     * The new listener is called synchronously with the stored state, so it need not wait for the
     * next change; null is ignored.
     */
    public void registerOnWifiChangedListener(OnWifiChangedListener onWifiChangedListener){
        if (onWifiChangedListener!=null) {
            mWifiChangedListeners.add(onWifiChangedListener);
            onWifiChangedListener.onWifiConnectionChanged(isWifiConnected(), getWifiSSID(), getWifiIp());
        }
    }

    public void unregisterOnWifiChangedListener(OnWifiChangedListener onWifiChangedListener){
        if (onWifiChangedListener!=null) {
            mWifiChangedListeners.remove(onWifiChangedListener);
        }
    }

    public boolean isWifiConnected(){
       return  mIsWifiConnected.get();
    }

    public String getWifiIp(){
        return  mWifiIp.get();
    }

    public String getWifiSSID(){
        return  mWifiSSID.get();
    }


    /**
     * Same replay-on-register behaviour as the Wi-Fi listener, using the hotspot state.
     */
    public void registerOnApChangedListener(OnApChangedListener onApChangedListener){
        if (onApChangedListener!=null) {
            mApChangedListeners.add(onApChangedListener);
            onApChangedListener.onApStatusChanged(isApEnabled(), getApSSID(), getApIp());
        }
    }

    public void unregisterOnApChangedListener(OnApChangedListener onApChangedListener){
        if (onApChangedListener!=null) {
            mApChangedListeners.remove(onApChangedListener);
        }
    }

    public boolean isApEnabled(){
        return mIsApEnabled.get();
    }

    public String getApSSID(){
        return mApSSID.get();
    }

    public String getApIp(){
        return mApIp.get();
    }

    private void reportWifiConnectionChanged(boolean isWifiConnected,String ssid,String ip){
        // Fires only when at least one value differs; TextUtils.equals treats two nulls as equal.
        // Fields are stored before the loop, so listeners calling the getters see the new values.
        if(mIsWifiConnected.get()!=isWifiConnected||!TextUtils.equals(mWifiSSID.get(),ssid)||!TextUtils.equals(mWifiIp.get(),ip)){
            mIsWifiConnected.set(isWifiConnected);
            mWifiSSID.set(ssid);
            mWifiIp.set(ip);
            mLogger.debug("Wifi connection changed:"+isWifiConnected+" ssid:"+ssid+" ip:"+ip);
            for (OnWifiChangedListener listener:mWifiChangedListeners){
                listener.onWifiConnectionChanged(isWifiConnected,ssid,ip);
            }
        }
    }

    /**
     * Same change test and store-then-notify order as the Wi-Fi report, applied to the hotspot
     * fields.
     */
    private void reportApStatusChanged(boolean isApEnabled,String ssid,String ip ){
        if(mIsApEnabled.get()!=isApEnabled||!TextUtils.equals(mApSSID.get(),ssid)||!TextUtils.equals(mApIp.get(),ip)){
            mIsApEnabled.set(isApEnabled);
            mApSSID.set(ssid);
            mApIp.set(ip);
            mLogger.debug("Wifi AP changed:"+isApEnabled+" ssid:"+ssid+" ip:"+ip);
            for (OnApChangedListener listener:mApChangedListeners){
                listener.onApStatusChanged(isApEnabled,ssid,ip);
            }
        }
    }

    /**
     * Receives the Wi-Fi triple; ip is null whenever isWifiConnected is false.
     */
    public static interface OnWifiChangedListener{
        void onWifiConnectionChanged(boolean isWifiConnected,String ssid,String ip);
    }

    /**
     * Receives the hotspot triple; ip is null whenever isApEnabled is false.
     */
    public static interface OnApChangedListener{
        void onApStatusChanged(boolean isApEnabled,String ssid,String ip);
    }
}
