/*
 * Keeps a process-wide snapshot of the device's active network (connected flag, type, SSID, IP)
 * and of its Wi-Fi hotspot, and tells registered listeners whenever a snapshot changes. init must
 * run first: it stores the context, seeds placeholder SSIDs, gets the system services, registers a
 * NetworkCallback and a broadcast receiver, and does a first refresh. The callback's onAvailable
 * and the receiver both lead to updateNetwork, which probes the active network, derives SSID and
 * IP by network type with several fallbacks, and passes the result to updateConnectionState. The
 * receiver also reports hotspot changes through updateHotspotState, and release undoes both
 * registrations.
 */
package app.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obtazo.lib.dlna.util.CommonUtil;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class NetworkUtil {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private volatile static NetworkUtil instance = null;
    private Logger logger = Logger.getLogger(TAG);
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /**
     * Stops updateNetwork runs from overlapping; it is set inside a synchronized block and cleared
     * when a run ends.
     */
    volatile boolean updating = false;

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Set by init, or by updateNetwork if still null; used for string resources, for registering
     * the receiver and for unregistering it in release.
     */
    private Context context;
    private static final String TAG = "NetworkUtil";

    /**
     * Copy-on-write sets ignore duplicate registrations and let the notification loops iterate
     * while listeners are added or removed.
     */
    private final CopyOnWriteArraySet<ConnectivityListener> connectivityListeners = new CopyOnWriteArraySet<ConnectivityListener>();

    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicReference<String> connectionIp = new AtomicReference<String>(null);
    /**
     * -1 means no active network; otherwise it holds the ConnectivityManager TYPE_ constant
     * reported by NetworkInfo.
     */
    private AtomicInteger connectionType = new AtomicInteger(-1);
    private AtomicReference<String> connectionSsid = new AtomicReference<String>(null);

    private final CopyOnWriteArraySet<HotspotListener> hotspotListeners = new CopyOnWriteArraySet<>();
    private AtomicBoolean hotspotEnabled = new AtomicBoolean(false);
    private AtomicReference<String> hotspotSsid = new AtomicReference<>(null);
    private AtomicReference<String> hotspotIp = new AtomicReference<>(null);


    private NetworkUtil() {}

    /**
     * Reads the hotspot address by reflection. It finds a declared field of the configuration
     * whose name contains HotspotProfile, then the first field of that object whose name contains
     * ip and holds a non-empty string. A null config, a profile without such a value, a missing
     * field or any reflection failure all yield the built-in default address.
     */
    private String resolveHotspotIp(WifiConfiguration config) {
        String hotspotIP = "192.168.43.1";

        try {
            if (config == null) {
                return hotspotIP;
            }

            Field[] fields = config.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().contains("HotspotProfile")) {
                    field.setAccessible(true);
                    Object hotSpotProfile = field.get(config);

                    Field[] hotSpotProfileFields = hotSpotProfile.getClass().getDeclaredFields();
                    for (Field hotSpotProfileField : hotSpotProfileFields) {
                        if (hotSpotProfileField.getName().contains("ip")) {
                            hotSpotProfileField.setAccessible(true);
                            String hotspotIp = (String) hotSpotProfileField.get(hotSpotProfile);
                            if (!TextUtils.isEmpty(hotspotIp)) {
                                return hotspotIp;
                            }
                        }
                    }

                    // The profile field was found but gave no usable address, so the search stops
                    // here instead of checking later fields.
                    return hotspotIP;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hotspotIP;
    }

    /**
     * Lazy singleton using double-checked locking; the lock is taken only while the instance is
     * still null.
     */
    public static NetworkUtil getInstance() {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first IPv4 address that is neither wildcard nor loopback, in the order the
     * interfaces enumerate. It returns null if there is none or if enumeration throws.
     * updateNetwork uses it as the fallback IP.
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isAnyLocalAddress()
                            && !inetAddress.isLoopbackAddress()
                            && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getIpAddress exception:" + e);
        }
        return null;
    }

    /**
     * Finds the SSID of the current Wi-Fi network by matching its network id against the
     * configured networks. It returns the literal placeholder <unknown ssid> when there is no
     * WifiManager, fine location permission is missing, no entry matches, or a call throws. The
     * caller strips double quotes from the result.
     */
    private String getConnectedSsid(Context context) {
        if (wifiManager != null) {
            try {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int networkId = wifiInfo.getNetworkId();
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return "<unknown ssid>";
                }

                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration config : wifiConfigurations) {
                    if (config.networkId == networkId) {
                        return config.SSID;
                    }
                }
            } catch (Exception e) {
                logger.error("getSSIDByNetworkId : " + e.toString());
            }
        }
        return "<unknown ssid>";
    }

    /**
     * Stores and broadcasts the hotspot state only when at least one of the three values differs.
     * TextUtils.equals treats two nulls as equal, so a repeated identical report notifies nobody.
     * Listeners run on the calling thread.
     */
    private void updateHotspotState(boolean enabled, String ssid, String ip) {
        if (hotspotEnabled.get() != enabled
                || !TextUtils.equals(hotspotSsid.get(), ssid)
                || !TextUtils.equals(hotspotIp.get(), ip)) {
            hotspotEnabled.set(enabled);
            hotspotSsid.set(ssid);
            hotspotIp.set(ip);

            logger.debug("Wifi AP changed:" + enabled + " ssid:" + ssid + " ip:" + ip);

            for (HotspotListener listener : hotspotListeners) {
                listener.onHotspotChanged(enabled, ssid, ip);
            }
        }
    }

    /**
     * Uses the same change test as updateHotspotState, over four values. Listeners are called
     * synchronously here, so a slow listener delays the receiver or network callback that
     * triggered the refresh.
     */
    private void updateConnectionState(boolean connected, int type, String ssid, String ip) {
        if (this.connected.get() != connected
                || this.connectionType.get() != type
                || !TextUtils.equals(this.connectionSsid.get(), ssid)
                || !TextUtils.equals(this.connectionIp.get(), ip)) {
            this.connected.set(connected);

            this.connectionType.set(type);
            this.connectionSsid.set(ssid);
            this.connectionIp.set(ip);

            logger.debug("Connection changed:" + connected + " type:" + type + " ssid:" + ssid + " ip:" + ip);

            for (ConnectivityListener listener : connectivityListeners) {
                Log.d(TAG, "reportConnectivityChanged:");
                listener.onConnectivityChanged(connected, type, ssid, ip);
            }
        }
    }

    public void removeHotspotListener(HotspotListener listener) {
        if (listener != null) {
            this.hotspotListeners.remove(listener);
        }
    }

    public void removeConnectivityListener(ConnectivityListener listener) {
        if (listener != null) {
            connectivityListeners.remove(listener);
        }
    }

    /**
     * Rebuilds the connection snapshot from the active network. The run is skipped entirely until
     * the user agreement is accepted, and also while another run is in progress, so concurrent
     * triggers are dropped rather than queued.
     */
    public void updateNetwork(Context context) {
        logger.info("updateNetwork");
        if (!MirrorApplication.getInstance().isUserAgreementAgreed()) {
            logger.info("updateNetwork End: isUserAgreementAgreed = false;");
            return;
        }

        // The check and the set happen under one lock, so two threads cannot both start a run.
        synchronized (this) {
            if (updating) {
                logger.info("updateNetwork End: isUpdating = true;");
                return;
            }

            updating = true;
        }

        try {
            // Keeps the context from init and fills it in only when init has not run, because
            // later steps read this.context for strings.
            if (this.context == null) {
                this.context = context;
                logger.warn("empty again");
            }

            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            logger.info("NetworkInfo " + networkInfo);
            // These defaults describe the disconnected case. With no connected network they are
            // reported as they are, so listeners see connected false, type -1 and a null SSID and
            // IP.
            boolean connected = false;
            int type = -1;
            String ip = null;
            String ssid = null;

            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
                type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    logger.info("WifiInfo" + " " + wifiInfo);
                    ip = CommonUtil.ipIntToString(wifiInfo.getIpAddress());
                    try {
                        // SSID fallbacks, in order: WifiInfo, then NetworkInfo extra info, then
                        // the configured-network lookup, then the localized unknown-Wi-Fi label.
                        ssid = wifiInfo.getSSID();
                        if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                            ssid = networkInfo.getExtraInfo();
                        }

                        boolean isEmpty = TextUtils.isEmpty(ssid);
                        // Strips one pair of surrounding quotes, so the name Office wrapped in
                        // double quotes becomes Office.
                        if (!isEmpty && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }

                        if (TextUtils.isEmpty(ssid)
                                || "<unknown ssid>".equalsIgnoreCase(ssid.trim())) {
                            // Reads through the singleton's stored context. Double quotes are
                            // removed anywhere in the returned name, not only at the ends.
                            ssid = getConnectedSsid(NetworkUtil.getInstance().context).replace("\"", "");
                        }
                    } catch (Exception e) {
                        logger.error("updateNetwork : " + e.toString());
                    }

                    if (TextUtils.isEmpty(ssid)
                            || "<unknown ssid>".equalsIgnoreCase(ssid.trim())) {
                        ssid = this.context.getString(R.string.unknown_wifi);
                    }
                    logger.info("get from wifiInfo ssid:" + ssid + " ip:" + ip);
                } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                    try {
                        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = interfaces.nextElement();
                            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                                String interfaceName = networkInterface.getName();
                                if (interfaceName.startsWith("eth")
                                        || interfaceName.startsWith("usb")
                                        || interfaceName.startsWith("en")) {
                                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                                    while (addresses.hasMoreElements()) {
                                        InetAddress inetAddress = addresses.nextElement();
                                        if (!inetAddress.isLoopbackAddress()
                                                && inetAddress instanceof Inet4Address) {
                                            ip = inetAddress.getHostAddress();
                                            break;
                                        }
                                    }
                                    // Leaves the interface loop once an address is found;
                                    // otherwise the loop moves on to the next matching interface.
                                    if (!TextUtils.isEmpty(ip)) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Failed get Ethernet IP: " + e.toString());
                    }

                    ssid = this.context.getString(R.string.wired_network);
                    logger.info("get from Ethernet ip:" + ip);
                } else {
                    // Other network types: read the hotspot configuration instead
                    try {
                        // Any other connected type, such as mobile data, reports the hotspot
                        // configuration's SSID and address instead, fetched by reflection. A
                        // failure leaves SSID and IP null for the fallbacks below.
                        WifiManager localWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        Method method = localWifiManager.getClass().getMethod("getWifiApConfiguration");
                        method.setAccessible(true);
                        WifiConfiguration config = (WifiConfiguration) method.invoke(localWifiManager);

                        ssid = config.SSID;
                        ip = resolveHotspotIp(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // get from networkInfo again
                String typeNameAgain = networkInfo.getTypeName();
                String localIpAgain = getLocalIpAddress();

                logger.info("get from networkInfo again ssid:" + typeNameAgain + " ip:" + localIpAgain);
                Log.e("generateQRCode", "updateNetworkInfo: ip: " + ip);

                // Falls back to the first interface address when the type-specific IP is empty,
                // link-local (169.254 prefix) or begins with 0.0. For example, if the Ethernet
                // scan found nothing, ip becomes whatever getLocalIpAddress returns, which may
                // itself be null.
                if (TextUtils.isEmpty(ip)
                        || ip.length() == 0
                        || ip.startsWith("169.254")
                        || ip.startsWith("0.0.")) {
                    ip = localIpAgain;
                }

                Log.e("generateQRCode", "updateNetworkInfo: networkIP: " + localIpAgain);
                Log.e("generateQRCode", "updateNetworkInfo: mApIp.get(): " + hotspotIp.get());

                // A known SSID is kept. Only an empty or placeholder SSID is replaced by the
                // network type name, such as WIFI or MOBILE.
                if ((!TextUtils.isEmpty(ssid)
                        && !"<unknown ssid>".equalsIgnoreCase(ssid.trim()))) {

                } else if (!TextUtils.isEmpty(typeNameAgain)
                        && !"<unknown ssid>".equalsIgnoreCase(typeNameAgain.trim())) {
                    ssid = typeNameAgain;
                }
            }

            logger.info("ssid " + ssid + "  ip:" + ip);
            // Listeners are notified only if a value actually changed.
            updateConnectionState(connected, type, ssid, ip);


        } catch (Exception e) {
            logger.error("Exception" + e);
        }

        // Cleared after the try, so a run that hit a caught exception does not block later
        // refreshes.
        updating = false;
        logger.info("updateNetwork END");
    }

    /**
     * Unregisters the receiver and the network callback in separate try blocks, so a failure in
     * the first still lets the second run. Clearing networkCallback lets a later
     * registerNetworkCallback start fresh.
     */
    public void release() {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            logger.error(e);
        }
        try {
            if (networkCallback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        networkCallback = null;
    }

    public String getHotspotIp() {
        return hotspotIp.get();
    }

    public String getHotspotSsid() {
        return hotspotSsid.get();
    }

    public String getConnectionIp() {
        return connectionIp.get();
    }

    public interface HotspotListener {
        void onHotspotChanged(boolean enabled, String ssid, String ip);
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected, int type, String ssid, String ip);
    }

    /*
     *  NETWORK_BAND in results
     *
     *  24 = 2.4 GHz (802.11b/g/n)
     *  5 = 5 GHz (802.11a/n/ac)
     *  6 = 6 GHz (802.11ax)
     *  -1 = Unknown
     *  -2 = Wired Ethernet
     *
     */
    public int getNetworkBand() {
        // The band comes from the Wi-Fi frequency in MHz: 2400–2500 gives 24, 4900–5900 gives 5
        // and 5925–7125 gives 6. For example, 5180 returns 5, while 5910 falls between the ranges
        // and returns -1.
        Context applicationContext = MirrorApplication.getInstance().getApplicationContext();
        if (applicationContext == null) {
            return -1;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return -1;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return -1;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            return -1;
        }

        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            // wifiManager is set only once init or updateNetwork has run; before that, a Wi-Fi
            // network still returns -1.
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int frequency = wifiInfo.getFrequency();
                    if (frequency >= 2400 && frequency <= 2500) {
                        return 24;
                    } else if (frequency >= 4900 && frequency <= 5900) {
                        return 5;
                    } else if (frequency >= 5925 && frequency <= 7125) {
                        return 6;
                    }
                }
            }

            return -1;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return -2;
        } else {
            return -1;
        }
    }

    public String getConnectionSsid() {
        return connectionSsid.get();
    }

    public int getConnectionType() {
        return connectionType.get();
    }

    public void init(Context context) {
        logger.info("init");
        this.context = context;
        // Placeholder SSIDs are seeded first, so the getters return a label rather than null
        // before any refresh succeeds.
        connectionSsid.set(context.getString(R.string.no_wifi));
        hotspotSsid.set(context.getString(R.string.no_hotspot));

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The callback is registered before the first refresh. If its onAvailable fires while that
        // refresh is running, the updating flag drops the overlapping call.
        registerNetworkCallback(context);

        updateNetwork(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        this.context.registerReceiver(receiver, filter);
        logger.info("init end");
    }

    public boolean isHotspotEnabled() {
        return hotspotEnabled.get();
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * True only for Wi-Fi or Ethernet; a mobile connection counts as not on the LAN.
     */
    public boolean isConnectedToLan() {
        return isConnected() && (getConnectionType() == ConnectivityManager.TYPE_WIFI || getConnectionType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public boolean isConnectedToWifi() {
        return isConnected() && getConnectionType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Registers a callback for a request built with default settings. Any earlier callback is
     * unregistered first, so repeated calls leave only one registered. onAvailable logs the
     * transport and refreshes only when capabilities are available. onLost only logs, so the
     * snapshot is refreshed by the receiver or by the next onAvailable.
     */
    public void registerNetworkCallback(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .build();

            if (networkCallback != null) {
                cm.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            logger.info("NetworkCallback - Switched to Ethernet");
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            logger.info("NetworkCallback - Switched to Wi-Fi");
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            logger.info("NetworkCallback - Switched to Cellular");
                        } else {
                            logger.info("NetworkCallback - Switched to unknown network type");
                        }
                        updateNetwork(context);
                    }
                }

                @Override
                public void onLost(Network network) {
                    logger.info("NetworkCallback - Network lost: " + network.toString());
                }
            };
            cm.registerNetworkCallback(networkRequest, networkCallback);
        } catch (Exception e) {
            logger.error("registerNetworkCallback Exception" + e);
        }
    }

    /**
     * Adding the same listener twice keeps a single entry. With isCallBackImmediately, the
     * listener first hears the current snapshot on the calling thread, even if nothing has
     * changed.
     */
    public void addHotspotListener(HotspotListener listener, boolean isCallBackImmediately) {
        if (listener != null) {
            this.hotspotListeners.add(listener);
            if (isCallBackImmediately) {
                listener.onHotspotChanged(isHotspotEnabled(), getHotspotSsid(), getHotspotIp());
            }
        }
    }

    /**
     * Works the same way as addHotspotListener, but with the connection snapshot.
     */
    public void addConnectivityListener(ConnectivityListener listener, boolean isCallBackImmediately) {
        if (listener != null) {
            connectivityListeners.add(listener);
            if (isCallBackImmediately) {
                Log.d(TAG, "registerOnConnectivityChangedListener callbackImmediately:");
                listener.onConnectivityChanged(isConnected(), getConnectionType(), getConnectionSsid(), getConnectionIp());
            }
        }
    }

    /**
     * Connectivity broadcasts go straight to updateNetwork. Hotspot broadcasts first update the
     * hotspot snapshot and then also refresh the connection, because for non-Wi-Fi types the
     * connection SSID and IP come from the hotspot configuration. Every other action is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.info("action" + action);
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // hotspot state: 11 = disabled, 13 = enabled
                    int state = intent.getIntExtra("wifi_state", 11);
                    boolean enabled = state == 13;
                    String ssid = null;
                    String ip = null;

                    if (enabled) {
                        WifiConfiguration config = null;
                        try {
                            // If reflection fails, the SSID falls back to the unknown-hotspot
                            // label and config stays null, so resolveHotspotIp returns its default
                            // address.
                            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                            config = (WifiConfiguration) method.invoke(wifiManager);
                            ssid = config.SSID;
                        } catch (Exception e) {
                            e.printStackTrace();
                            ssid = NetworkUtil.this.context.getString(R.string.unknown_hotspot);
                        }

                        ip = resolveHotspotIp(config);
                    } else {
                        ssid = NetworkUtil.this.context.getString(R.string.no_hotspot);
                    }

                    // Covers a configuration whose SSID field is null.
                    if (ssid == null) {
                        ssid = NetworkUtil.this.context.getString(R.string.unknown_hotspot);
                    }


                    updateHotspotState(enabled, ssid, ip);
                } else {
                    return;
                }
            }

            updateNetwork(context);
        }
    };
}
