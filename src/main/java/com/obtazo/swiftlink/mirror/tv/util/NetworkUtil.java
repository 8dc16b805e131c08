/*
 * Tracks the device's network connection and Wi-Fi hotspot state as a process-wide singleton and
 * pushes changes to registered listeners. init stores the context, fetches the Wi-Fi and
 * connectivity services, takes a first snapshot through updateNetworkInfo and registers a receiver
 * for connectivity and hotspot broadcasts, which destroy later unregisters. Each broadcast
 * recomputes the state and passes it to reportConnectivityChanged or reportApStatusChanged. Those
 * write the atomic fields and notify listeners only when some value differs, and the public
 * getters just read those fields. Separate helpers derive a hardware address, a host name and MAC
 * strings from the network interfaces.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obtazo.lib.dlna.util.CommonUtil;
import com.obtazo.swiftlink.mirror.tv.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class NetworkUtil {

    private Context mContext;
    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference to a not yet constructed object.
     */
    private static volatile NetworkUtil sInstance;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private Logger mLogger = Logger.getLogger(getClass());

    /**
     * A copy-on-write set ignores duplicate listeners and iterates over a snapshot, so a listener
     * may register or unregister from inside a callback without breaking the loop in
     * reportConnectivityChanged.
     */
    private final CopyOnWriteArraySet<OnConnectivityChangedListener> mConnectivityChangedListeners
            = new CopyOnWriteArraySet<>();
    /**
     * Last reported connection state, written only by reportConnectivityChanged, apart from the
     * placeholder SSID that init sets; a type of -1 means no connected network, matching
     * updateNetworkInfo's default.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    private AtomicReference<String> mIp = new AtomicReference<>(null);
    private AtomicInteger mType = new AtomicInteger(-1);
    private AtomicReference<String> mSSID = new AtomicReference<>(null);

    private final CopyOnWriteArraySet<OnApChangedListener> mApChangedListeners
            = new CopyOnWriteArraySet<>();
    /**
     * Last reported hotspot state, written by reportApStatusChanged, apart from the placeholder
     * SSID set in init.
     */
    private AtomicBoolean mIsApEnabled = new AtomicBoolean(false);
    private AtomicReference<String> mApSSID = new AtomicReference<>(null);
    private AtomicReference<String> mApIp = new AtomicReference<>(null);

    public static NetworkUtil getInstance() {
        if (sInstance == null) {
            synchronized (NetworkUtil.class) {
                if (sInstance == null) {
                    sInstance = new NetworkUtil();
                }
            }
        }
        return sInstance;
    }

    private NetworkUtil() {
    }

    /**
     * Must run before the getters return anything meaningful and before destroy, which unregisters
     * the receiver registered here on the same context.
     */
    public void init(Context context) {
        mLogger.info("init");
        mContext = context;

        // These placeholders last only until the first report: a disconnected result from
        // updateNetworkInfo carries a null SSID, which differs from the placeholder and so
        // replaces it.
        mSSID.set(mContext.getString(R.string.no_wifi));
        mApSSID.set(mContext.getString(R.string.no_hotspot));
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The snapshot is taken before the receiver is registered, so a listener registered with
        // immediateCallback right after init already sees real values.
        updateNetworkInfo(context);

        IntentFilter intentFilter = new IntentFilter();
        // This literal equals ConnectivityManager.CONNECTIVITY_ACTION, the constant onReceive
        // compares against.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        mLogger.info("init end");
    }

    public void destroy() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            mLogger.error(e);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts only trigger a recompute. Hotspot broadcasts first update
            // the hotspot state and then recompute connectivity, because updateNetworkInfo reads
            // isApEnabled.
            String action = intent.getAction();
            mLogger.info("action" + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                updateNetworkInfo(context);
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                //set when wifi ap state changed (11 = disabled, 13 = enabled)
                int apState = intent.getIntExtra("wifi_state", 11);
                // Any value other than 13 counts as disabled, including a missing extra, which
                // defaults to 11.
                final boolean isEnabled = apState == 13;

                WifiConfiguration apParam = null;
                String apIp = null;
                // The SSID starts as the unknown placeholder, so if reflection fails the hotspot
                // is still reported as enabled, just without a name.
                String apSsid = mContext.getString(R.string.unknown_hotspot);
                if (isEnabled){
                    try {
                        //通过放射获取 getWifiApConfiguration()方法
                        Method method = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                        //调用getWifiApConfiguration()方法 获取配置
                        apParam = (WifiConfiguration) method.invoke(mWifiManager);
                        apSsid = apParam.SSID;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when reflection failed and apParam is null; getApIp then falls
                    // back to its default address.
                    apIp = getApIp(apParam);
                } else {
                    apSsid = mContext.getString(R.string.no_hotspot);
                }
                if (apSsid == null) {
                    apSsid = mContext.getString(R.string.unknown_hotspot);
                }
                reportApStatusChanged(isEnabled, apSsid, apIp);

                // Must follow reportApStatusChanged so that the non-Wi-Fi branch of
                // updateNetworkInfo sees the new hotspot flag.
                updateNetworkInfo(context);
            }
        }
    };

    /**
     * Called from init and from the receiver. The whole body sits in one try block, so any failure
     * leaves the cached state untouched and fires no listener. When there is no connected network
     * it reports connected=false, type -1 and null SSID and IP.
     */
    void updateNetworkInfo(Context context) {
        mLogger.info("updateNetwork");

        try {

            // Covers calls made before init stored a context.
            if(mContext==null){
                mContext = context;
                mLogger.warn("empty again");
            }
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            String name = null, ip = null;
            mLogger.info("NetworkInfo "+netInfo);
            int type = -1;
            boolean isConnected = false;
            if (netInfo != null && netInfo.isConnected()) {
                type = netInfo.getType();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    mLogger.info("WifiInfo "+ wifiInfo);
                    // The Wi-Fi IP comes from WifiInfo's int address; later steps may replace it
                    // or add to it.
                    ip = CommonUtil.ipIntToString(wifiInfo.getIpAddress());
                    try {
                        name = wifiInfo.getSSID();
                        if (TextUtils.isEmpty(name) || name.contains("<unknown ssid>")){
                            // getSSID may return "<unknown ssid>", fall back to the network info
                            name = netInfo.getExtraInfo();
                        }
                        // Strips the quotes the platform puts around SSIDs, e.g. "\"Home\""
                        // becomes Home.
                        if (!TextUtils.isEmpty(name) && name.startsWith("\"") && name.endsWith("\"")) {
                            name = name.substring(1, name.length() - 1);
                        }
                        if (TextUtils.isEmpty(name) || "<unknown ssid>".equalsIgnoreCase(name.trim())){
                            // Last lookup, through the saved network configurations. It returns
                            // the literal <unknown ssid> when that also fails, and that value is
                            // caught by the check below.
                            name = getSSIDByNetworkId(getInstance().mContext).replace("\"", "");
                        }
                    } catch (Exception e) {
                        mLogger.error("updateNetwork : " + e.toString());
                    }
                    if (TextUtils.isEmpty(name) || "<unknown ssid>".equalsIgnoreCase(name.trim())) {
                        name = mContext.getString(R.string.unknown_wifi);
                    }
                    mLogger.info("get from wifiInfo ssid:"+name+" ip:"+ip);
                } else if (isApEnabled()) {
                    try {
                        // not on wifi: read the hotspot configuration
                        WifiManager wifiManagerten = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        Method method = wifiManagerten.getClass().getMethod("getWifiApConfiguration");
                        method.setAccessible(true);
                        WifiConfiguration configuration = (WifiConfiguration) method.invoke(wifiManagerten);
                        name = configuration.SSID;
                        ip = getApIp(configuration);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                // The type name, e.g. ETHERNET, becomes the display name when no usable SSID was
                // found.
                String typeName = netInfo.getTypeName();
                String networkIP = getIpAddress();
                mLogger.info("get from networkInfo again ssid:"+typeName+" ip:"+networkIP);
                Log.e("generateQRCode", "updateNetworkInfo: ip: " + ip );
                // Empty, link-local (169.254.x.x) or 0.0.x.x addresses are replaced by the first
                // IPv4 address found on any interface.
                if (ip == null || ip.length() == 0 || ip.startsWith("169.254") || ip.startsWith("0.0."))
                    ip = networkIP;

                Log.e("generateQRCode", "updateNetworkInfo: networkIP: " + networkIP );
                Log.e("generateQRCode", "updateNetworkInfo: mApIp.get(): " + mApIp.get() );

                if (ip != null && networkIP != null && !ip.contains(networkIP)) {
                    ip += "|" + networkIP;
                }

                // Both branches mark the network connected. The name becomes the type name only
                // when the SSID is unusable and the type name is usable, so an ethernet link with
                // the hotspot off is reported as ETHERNET.
                if ((!TextUtils.isEmpty(name) && !"<unknown ssid>".equalsIgnoreCase(name.trim()))
                        || (TextUtils.isEmpty(typeName) || "<unknown ssid>".equalsIgnoreCase(typeName.trim()))) {
                    isConnected = true;
                } else {
                    isConnected = true;
                    name = typeName;
                }

            }
            mLogger.info("ssid " + name + "  ip:"+ip);
            reportConnectivityChanged(isConnected, type, name, ip);

        } catch (Exception e) {
            mLogger.error("Exception"+ e);
        }
        mLogger.info("updateNetwork END");
    }

    /**
     * Finds the current network's entry among the saved configurations by network id. It returns
     * the stored SSID, still quoted, or the literal <unknown ssid> when location permission is
     * missing, nothing matches or the call throws.
     */
    private String getSSIDByNetworkId(Context context) {
        String ssid = "<unknown ssid>";
        if (mWifiManager != null) {
            try {
                int networkId = mWifiManager.getConnectionInfo().getNetworkId();
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return ssid;
                }
                for (WifiConfiguration wifiConfiguration : mWifiManager.getConfiguredNetworks()) {
                    if (wifiConfiguration.networkId == networkId) {
                        ssid = wifiConfiguration.SSID;
                        break;
                    }
                }
            } catch (Exception e) {
                mLogger.error("getSSIDByNetworkId : " + e.toString());
            }
        }
        return ssid;
    }

    /**
     * Returns the first IPv4 address that is neither wildcard nor loopback, in interface
     * enumeration order; it may belong to any interface. Returns null when there is none or on
     * error.
     */
    private String getIpAddress() {
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (!(ia instanceof Inet4Address)) {
                        continue;// only ipv4
                    }
                    if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
                        continue;
                    }
                    return ia.getHostAddress();
                }
            }
        } catch (Exception e) {
            mLogger.error("getIpAddress exception:"+e);
            return null;
        }
        return null;
    }

    /**
     * Looks through the configuration's declared fields for one whose name contains
     * HotspotProfile, then through that object's fields for names containing ip, and returns the
     * first non-empty one. It stops after the first profile field. A null configuration, a missing
     * field or a non-String value (the cast throws and the exception is caught) all yield the
     * fixed default.
     */
    private String getApIp(WifiConfiguration ParamConfig){
        String defaultHotspotIp = "192.168.43.1";
        try {
            if (ParamConfig != null) {
                for (Field field : ParamConfig.getClass().getDeclaredFields()) {
                    if (field.getName().contains("HotspotProfile")) {
                        field.setAccessible(true);
                        Object hotspotProfile = field.get(ParamConfig);
                        for (Field profileField : hotspotProfile.getClass().getDeclaredFields()) {
                            if (profileField.getName().contains("ip")) {
                                profileField.setAccessible(true);
                                String ip = (String) profileField.get(hotspotProfile);
                                if (!TextUtils.isEmpty(ip)) {
                                    return ip;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultHotspotIp;
    }

    /**
     * The immediate callback runs synchronously on the caller's thread with the cached values; it
     * fires even if the listener was already registered.
     */
    public void registerOnConnectivityChangedListener(OnConnectivityChangedListener listener, boolean immediateCallback) {
        if (listener != null) {
            mConnectivityChangedListeners.add(listener);
            if (immediateCallback) {
                listener.onConnectivityChanged(isConnected(), getType(), getSSID(), getIp());
            }
        }
    }

    public void unregisterOnConnectivityChangedListener(OnConnectivityChangedListener listener) {
        if (listener != null) {
            mConnectivityChangedListeners.remove(listener);
        }
    }

    public boolean isConnected() {
        return mIsConnected.get();
    }

    public int getType() {
        return mType.get();
    }

    /**
     * True for Wi-Fi or ethernet, never for other connected types.
     */
    public boolean isLAN() {
        return isConnected() && (getType() == ConnectivityManager.TYPE_WIFI || getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public boolean isWiFi() {
        return isConnected() && getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getIp() {
        return mIp.get();
    }

    public String getSSID() {
        return mSSID.get();
    }

    public void registerOnApChangedListener(OnApChangedListener listener, boolean immediateCallback) {
        if (listener != null) {
            mApChangedListeners.add(listener);
            if (immediateCallback) {
                listener.onApStatusChanged(isApEnabled(), getApSSID(), getApIp());
            }
        }
    }

    public void unregisterOnApChangedListener(OnApChangedListener listener) {
        if (listener != null) {
            mApChangedListeners.remove(listener);
        }
    }

    public boolean isApEnabled() {
        return mIsApEnabled.get();
    }

    public String getApSSID() {
        return mApSSID.get();
    }

    public String getApIp() {
        return mApIp.get();
    }

    /**
     * Compares all four values, using TextUtils.equals so nulls compare safely, and updates and
     * notifies only on a change, so repeated broadcasts with the same state stay silent. Listeners
     * run on the calling thread.
     */
    private void reportConnectivityChanged(boolean isConnected, int type, String ssid, String ip) {
        if (mIsConnected.get() != isConnected || mType.get() != type
                || !TextUtils.equals(mSSID.get(), ssid) || !TextUtils.equals(mIp.get(), ip)) {
            mIsConnected.set(isConnected);
            mType.set(type);
            mSSID.set(ssid);
            mIp.set(ip);

            mLogger.debug("Connection changed:" + isConnected + " type:" + type + " ssid:" + ssid + " ip:" + ip);
            for (NetworkUtil.OnConnectivityChangedListener listener : mConnectivityChangedListeners) {
                listener.onConnectivityChanged(isConnected, type, ssid, ip);
            }
        }
    }

    /**
     * Same change-only rule as reportConnectivityChanged, applied to the three hotspot values.
     */
    private void reportApStatusChanged(boolean isEnabled, String ssid, String ip) {
        if (mIsApEnabled.get() != isEnabled || !TextUtils.equals(mApSSID.get(), ssid)
                || !TextUtils.equals(mApIp.get(), ip)) {
            mIsApEnabled.set(isEnabled);
            mApSSID.set(ssid);
            mApIp.set(ip);

            mLogger.debug("Wifi AP changed:" + isEnabled + " ssid:" + ssid + " ip:" + ip);
            for (NetworkUtil.OnApChangedListener listener : mApChangedListeners) {
                listener.onApStatusChanged(isEnabled, ssid, ip);
            }
        }
    }

    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean isConnected, int type, String ssid, String ip);
    }

    public interface OnApChangedListener {
        void onApStatusChanged(boolean isEnabled, String ssid, String ip);
    }

    /**
     * Tries three sources in order, each yielding exactly six bytes. First, the first interface
     * that is not loopback or point-to-point and has a 6-byte address not rejected by
     * isBlockedHardwareAddress. Then the local host's IP bytes. Then a fixed constant.
     */
    public byte[] getHardwareAddress() {
        try {
            List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface ni : nilist) {
                if (ni.isLoopback() || ni.isPointToPoint())
                    continue;

                try {
                    byte[] hardwareAddress = ni.getHardwareAddress();
                    if (hardwareAddress != null && hardwareAddress.length == 6
                            && !isBlockedHardwareAddress(hardwareAddress))
                    {
                        mLogger.debug("Hardware address is " + toHexString(hardwareAddress)+" ("+ni.getDisplayName()+')');
                        // A copy is returned, so callers can't modify the interface's array.
                        return Arrays.copyOfRange(hardwareAddress, 0, 6);
                    }
                }
                catch (Throwable err) {}

            }

        } catch (Throwable err) {}

        try {

            final InetAddress addr = InetAddress.getLocalHost();
            final byte[] adr = addr.getAddress();

            byte[] retval = Arrays.copyOfRange(adr, 0, 6);
            mLogger.debug("Hardware address is " + toHexString(retval)+" (IP address)");

            return retval;

        }
        catch (Throwable err) {}

        // Last resort
        byte[] retval = {0x0, (byte)0xDE, (byte)0xAD, (byte)0xBE, (byte)0xEF, 0x00};
        // Reached only when both lookups threw, so callers still get six bytes.
        mLogger.debug("Hardware address is " + toHexString(retval)+" (last resort)");

        return retval;

    }


    /**
     * Produces two uppercase hex digits per byte with no separator.
     */
    private String toHexString(final byte[] bytearray) {

        StringBuilder b = new StringBuilder();
        for (byte bb: bytearray) {
            // OR-ing 0x100 forces at least three digits, so the last two are always the byte: 0x0A
            // gives 10a, hence 0A. A negative byte such as -1 sign-extends to ffffffff, hence FF.
            String tmp = Integer.toHexString(0x100 | bb);

            b.append(tmp.substring(tmp.length() - 2, tmp.length()).toUpperCase());
        }

        return b.toString();
    }



    /**
     * Reads only the first three bytes, so the array needs at least three. Beyond the flag bit in
     * the first byte, it rejects addresses whose first three bytes equal one of the listed
     * prefixes.
     */
    public boolean isBlockedHardwareAddress(final byte[] addr) {

        // Locally administered address
        if ((addr[0] & 2) != 0)
            return true;

        // Blocked vendor prefixes
        if (addr[0] == 0 && addr[1] == 0x50 && addr[2] == 0x56)
            return true;

        if (addr[0] == 0 && addr[1] == 0x1c && addr[2] == 0x42)
            return true;

        if (addr[0] == 0 && addr[1] == 0x25 && addr[2] == (byte)0xae)
            return true;

        return false;

    }

    /**
     * Returns the local host name up to its first dot, e.g. tvbox.local gives tvbox, or the fixed
     * default when the lookup throws.
     */
    public String getHostUtils() {
        String host = "DroidAirPlay";

        try {

            final InetAddress myhost = InetAddress.getLocalHost();
            final String name = myhost.getHostName();

            final String[] x = name.split("\\.");

            return x[0];
        }
        catch (Throwable x) {
        }

        return host;

    }

    /**
     * Always 12 uppercase hex characters, because getHardwareAddress always returns six bytes.
     */
    public String getHardwareAddressString() {
        byte[] hw = getHardwareAddress();

        return toHexString(hw);

    }


    /**
     * Returns the MAC of the interface holding the given address in two lowercase forms:
     * colon-separated at index 0 and plain at index 1, e.g. bytes 0x0A, 0x1B give 0a:1b and 0a1b.
     */
    public String[] getMACAddress(InetAddress ia) throws Exception {

        NetworkInterface network = NetworkInterface.getByInetAddress(ia);

        byte[] mac = network.getHardwareAddress();

        StringBuffer sb = new StringBuffer();
        StringBuffer sb1 = new StringBuffer();

        for (int i = 0; i < mac.length; i++) {

            if (i != 0) {
                sb.append( ":" );
            }

            String s = Integer.toHexString(mac[i] & 0xFF);
            // 0 + s is string concatenation, so a single hex digit gets a leading zero.
            sb.append(s.length()==1 ? 0 + s : s);

            // Create hex-string (no colon)
            s = Integer.toHexString(mac[i] & 0xFF);
            s = s.length()==1 ? 0 + s : s;
            sb1.append(s);

        }

        String t[] = new String[2];

        t[0] = sb.toString();
        t[1] = sb1.toString();

        return t;

    }


}
