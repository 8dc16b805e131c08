/*
 * Keeps one shared DLNA control point on Android: it binds the jUPnP Android service, follows
 * Wi-Fi and hotspot changes to track the local IPv4 address, runs a local HTTP media server and
 * sends AVTransport, RenderingControl and DigitalAlbum actions to remote devices. init must run
 * first, because it stores the Context and system managers and registers the receiver;
 * connectService then starts and binds the UPnP service, and the ServiceConnection stores the
 * binder that every other call depends on. Each action method checks that binder, looks the needed
 * service up on the device and hands an asynchronous jUPnP callback to the control point, which
 * later reports through a DLNAActionCallback. A locally held transport state is updated by action
 * results and by GENA LastChange events, and it gates play, pause, seek and stop, so a device
 * normally goes through mirror before those calls can reach it.
 */
package com.obtazo.lib.dlna.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.obtazo.lib.dlna.dms.LocalMediaServer;
import com.obtazo.lib.dlna.entity.DLNAActionCallback;
import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.lib.dlna.entity.SetNextAVTransportURI;
import com.obtazo.lib.dlna.entity.TransportState;
import com.obtazo.lib.dlna.entity.TransportStateListener;
import com.obtazo.lib.dlna.util.CommonUtil;
import com.obtazo.lib.dlna.util.MediaFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.renderingcontrol.callback.SetMute;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Used through getInstance only. Network state, the service binder, the HTTP server and the
 * transport state are all held here and shared by every caller.
 */
public class DLNAManager {
    //服务状态监听
    public interface OnDLNAConnectStatusChangedListener {
        void onDLNAConnectStatusChanged(boolean isConnected);
    }

    /**
     * Package-private listener for LAN and hotspot changes, called from the broadcast receiver.
     * Unlike the other two listener kinds it gets no call with the current state when it is
     * registered.
     */
    interface OnLANStatusChangedListener {
        void OnLANStatusChanged(boolean isConnected);

        void OnApStatusChanged(boolean isConnected);
    }

    /**
     * These types are matched against a device's services with findService; a device that lacks
     * the needed one makes the action report InvalidOperation.
     */
    public static final ServiceType AV_TRANSPORT_SERVICE = new UDAServiceType("AVTransport");
    public static final ServiceType RENDERING_CONTROL_SERVICE = new UDAServiceType("RenderingControl");
    /**
     * Custom service type used only by getPortInfo and pairDevice, for the GetPort and PairDevice
     * actions.
     */
    public static final ServiceType DIGITAL_ALBUM_SERVICE = new UDAServiceType("DigitalAlbum");
    /**
     * volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a reference to an instance whose constructor has not finished.
     */
    private static volatile DLNAManager sInstance = null;
    private Logger mLogger = Logger.getLogger("DLNAManager");
    /**
     * Each listener set is guarded by synchronizing on the set itself, for both changes and
     * iteration. Because these are HashSets, adding the same listener twice keeps one entry and
     * one call per event.
     */
    private final HashSet<OnDLNAConnectStatusChangedListener> mConnectStatusChangedListeners = new HashSet<>();
    private final HashSet<TransportStateListener> mTransportStateListeners = new HashSet<>();
    private final HashSet<OnLANStatusChangedListener> mLANStateListeners = new HashSet<>();
    /**
     * Stays true from bindService until onServiceConnected or onServiceDisconnected runs, so a
     * second connectService call in that window does not bind again; disconnectService clears it
     * as well.
     */
    private AtomicBoolean mIsConnecting = new AtomicBoolean(false);
    /**
     * Set by connectService and cleared by disconnectService. reconnectToService rebinds only
     * while it is true, so calls made after a deliberate disconnect do not start the service
     * again.
     */
    private AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private Context mContext;
    private AndroidUpnpService mUpnpService;
    /**
     * Filled in by startHttpServer and kept after stopHttpServer. Until the first successful start
     * it holds the int default 0, and URLs built from it carry that port.
     */
    private int mHttpPort;
    private LocalMediaServer mHttpServer;
    /**
     * The local IPv4 address put into media URLs. The receiver sets it from Wi-Fi, interface or
     * hotspot data and sets it to null when no network is connected.
     */
    private AtomicReference<String> mIp = new AtomicReference<>();
    /**
     * Local copy of the renderer's transport state. It starts as Idle, and play and stop refuse to
     * run while it is Idle, so a successful mirror (which sets Stopped) or an incoming event has
     * to come first.
     */
    private AtomicReference<TransportState> mTransportState = new AtomicReference<>(TransportState.Idle);
    /**
     * The one active GENA subscription. It is assigned in established, cleared in ended only if it
     * still points at the callback that ended, and compared against in subscriptService.
     */
    private MediaStatusSubscriptionCallback mSubscriptionCallback;
    private WifiManager mWifiManager;//WIFI管理器
    private ConnectivityManager mConnectivityManager;//网络管理器
    /**
     * Both callbacks clear mIsConnecting and then notify listeners, so listeners always see a
     * settled connection state.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLogger.debug( "onServiceConnected");
            // This binder is the handle to the registry, the control point and the router. Every
            // action method and getter checks it against null before use.
            mUpnpService = (AndroidUpnpService) service;
            mIsConnecting.set(false);
            reportConnectStatusChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLogger.debug( "onServiceDisconnected");
            mUpnpService = null;
            mIsConnecting.set(false);
            reportConnectStatusChanged();
            // The system calls onServiceDisconnected when the service process dies, not when
            // unbindService is called. Rebinding here only happens while mIsStarted is true, and
            // the flag cleared just above keeps connectService from being blocked.
            reconnectToService();
        }
    };
    /**
     * Runs on the thread that delivers broadcasts for this registration, normally the main thread.
     * For that reason, the only wait it needs (in the hotspot branch) is moved onto a separate
     * thread.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Returns the first address, in interface enumeration order, that is IPv4 and neither a
        // wildcard nor a loopback address. It returns null when no address qualifies or when
        // enumeration throws. With several active networks, the result is whichever interface is
        // listed first.
        private String getIpAddress() {
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface nif = networkInterfaces.nextElement();
                    Enumeration<InetAddress> addresses = nif.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // Only IPv4 addresses that are not loopback count as usable. Unlike getIpAddress, this
        // check does not reject the wildcard address.
        private boolean isUsableAddress(InetAddress address) {
            // Skip non-IPv4 (e.g. IPv6) for now
            if (!(address instanceof Inet4Address)) {
                return false;
            }

            // Skip loopback
            if (address.isLoopbackAddress()) {
                return false;
            }

            return true;
        }

        // An interface counts as usable only if it is up, has at least one address, is not
        // loopback and its lower-cased name does not match any of the virtual or point-to-point
        // patterns below. Any exception, for example from isUp, makes it count as unusable.
        private boolean isUsableNetworkInterface(NetworkInterface networkInterface) {
            try {
                if (!networkInterface.isUp()) {
                    return false;
                }

                // Collections.list copies the address enumeration so it can be size-checked; an
                // interface with no addresses cannot supply a router endpoint.
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                if (addresses.size() == 0) {
                    return false;
                }

                // Skip vmware interfaces
                if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vmnet") ||
                        ((networkInterface.getDisplayName() != null) &&
                                networkInterface.getDisplayName().toLowerCase(Locale.ROOT).contains("vmnet"))) {
                    return false;
                }

                // Skip other virtual interfaces
                if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vnic")) {
                    return false;
                }

                // Name checks use Locale.ROOT so lower-casing does not depend on the device
                // locale; the prefixes are matched against the lower-cased interface name.
                if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vboxnet")) {
                    return false;
                }

                if (networkInterface.getName().toLowerCase(Locale.ROOT).contains("virtual")) {
                    return false;
                }

                // Skip point-to-point interfaces
                if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("ppp")) {
                    return false;
                }

                // Skip loopback
                if (networkInterface.isLoopback()) {
                    return false;
                }

                // Reached only when every filter above has passed.
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // Polls the interfaces at most 10 times, 100 ms apart, so it waits about one second at
        // most. It returns as soon as any usable interface has a usable address. If none appears
        // in that time, or an exception occurs, it still returns normally and the caller goes on
        // to enable the router anyway.
        private void waitNetworkInterfaceReady() {
            try {
                // If any interface is ready, then we assume
                // things are OK:
                for (int tries = 0; tries < 10; tries++) {
                    // The interface list is fetched fresh on each try, so an interface that comes
                    // up between tries is seen.
                    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (isUsableNetworkInterface(networkInterface)) {
                            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                                if (isUsableAddress(address)) {
                                    return;
                                }
                            }
                        }
                    }

                    mLogger.debug("No usable address for router:, wait to  try again");
                    // Sleeping blocks the calling thread; the only caller runs it on its own
                    // thread started by onReceive.
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Handles the two actions registered in init: a connectivity change recomputes mIp and
        // enables or disables the UPnP router, and a hotspot state change does the same using the
        // hotspot address.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            mLogger.info("monitor action:" + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Cleared first, so that mIp stays null when no connected network is active and
                // the disable branch below runs.
                mIp.set(null);
                NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    String ipAddress = null;
                    // Only a Wi-Fi connection reports an address through WifiInfo. That address is
                    // an int, and 0 means none, so it is converted only when non-zero; for other
                    // connection types ipAddress stays null here.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                            ipAddress = CommonUtil.ipIntToString(wifiInfo.getIpAddress());
                        }
                    }

                    // 从网络接口再次更新ip
                    String newIp = getIpAddress();
                    mLogger.info("get from networkInfo again  ip:" + newIp);
                    // Falls back to the interface address when the Wi-Fi address is missing or
                    // empty, is in the IPv4 link-local range 169.254.x.x, or starts with "0.0.".
                    // Over a non-Wi-Fi connection ipAddress is still null at this point, so the
                    // interface address is always used there. newIp can itself be null, which
                    // sends the code to the disable branch.
                    if (ipAddress == null || ipAddress.length() == 0 ||
                            ipAddress.startsWith("169.254") || ipAddress.startsWith("0.0.")) {
                        ipAddress = newIp;
                    }

                    mIp.set(ipAddress);
                }

                // mUpnpService.get() returns the underlying UpnpService, whose router handles the
                // network transport. Enabling it lets discovery and actions use the new network;
                // any exception is only logged.
                if (mIp.get() != null) {
                    try {
                        if (mUpnpService != null) {
                            mLogger.debug("Enable router:");
                            mUpnpService.get().getRouter().enable();
                        }
                    } catch (Exception ex) {
                        mLogger.error(ex.getMessage());
                    }

                    // LAN listeners get true once an address is known, whether or not the router
                    // enable above succeeded.
                    reportLANStatusChanged(true);
                } else {
                    try {
                        if (mUpnpService != null) {
                            // Remote devices found on the network that was lost are dropped before
                            // the router is disabled, so stale renderers do not stay in the
                            // registry.
                            mUpnpService.getRegistry().removeAllRemoteDevices();
                            mLogger.debug("Disable router:");
                            mUpnpService.get().getRouter().disable();
                        }
                    } catch (Exception ex) {
                        mLogger.error(ex.getMessage());
                    }

                    reportLANStatusChanged(false);
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // The state extra defaults to 11 when it is absent. Only the value 13 takes the
                // branch that brings the hotspot address up; every other value goes to the else
                // branch, which clears mIp and disables the router.
                int state = intent.getIntExtra("wifi_state", 11);
                if (state == 13) {
                    WifiConfiguration configuration = null;
                    try {
                        // The configuration is fetched by reflection. If the method is missing or
                        // the call fails, configuration stays null and getApIp returns its
                        // default.
                        Method method = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                        configuration = ((WifiConfiguration) method.invoke(mWifiManager));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 通过wifi热点模式下配置获取ip
                    mIp.set(getApIp(configuration));
                    // The router is enabled on a new thread after waitNetworkInterfaceReady,
                    // because the hotspot interface may not have an address yet and onReceive
                    // should not sleep. If mUpnpService is null here, the router is not enabled at
                    // all.
                    try {
                        if (mUpnpService != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Once started, this thread is not tracked; it reads
                                        // mUpnpService again inside run, after the wait.
                                        waitNetworkInterfaceReady();
                                        mLogger.debug("Enable router:");
                                        mUpnpService.get().getRouter().enable();
                                    } catch (Exception ex) {
                                        mLogger.error(ex.getMessage());
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception ex) {
                        mLogger.error(ex.getMessage());
                    }
                    // AP listeners are told true right away, before the background thread has
                    // waited or enabled the router.
                    reportApStatusChanged(true);
                } else {
                    // Any hotspot state other than 13 clears the address, drops remote devices and
                    // disables the router, the same steps as losing connectivity.
                    mIp.set(null);
                    try {
                        if (mUpnpService != null) {
                            mUpnpService.getRegistry().removeAllRemoteDevices();
                            mLogger.debug("Disable router:");
                            mUpnpService.get().getRouter().disable();
                        }
                    } catch (Exception ex) {
                        mLogger.error(ex.getMessage());
                    }
                    reportApStatusChanged(false);
                }
            }

        }
    };

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private DLNAManager() {
    }

    /**
     * Shorthand for results that carry no payload object.
     */
    private void execCallback(DLNAActionCallback callback, boolean success, DLNAError error) {
        execCallback(callback, success, error, null);
    }

    /**
     * A null callback is skipped, so every action method accepts null when the caller does not
     * need the result.
     */
    private void execCallback(DLNAActionCallback callback, boolean success, DLNAError error, Object obj) {
        if (callback != null) {
            callback.onResult(success, error, obj);
        }
    }

    /**
     * Searches the configuration's declared fields for one whose name contains "HotspotProfile",
     * then searches that object's fields for one whose name contains "ip", and returns the first
     * non-empty String value it finds. It falls back to the fixed default when the configuration
     * is null, no field matches, every value is empty, or any reflection or cast step throws.
     */
    private String getApIp(WifiConfiguration configuration) {
        String ip = "192.168.43.1";
        try {
            if (configuration != null) {
                // getDeclaredFields covers only the runtime class's own fields, not inherited
                // ones, and setAccessible is needed because those fields may be private.
                for (Field field : configuration.getClass().getDeclaredFields()) {
                    if (field.getName().contains("HotspotProfile")) {
                        field.setAccessible(true);
                        Object hotspotProfile = field.get(configuration);
                        // hotspotProfile would be null if the field holds null; the getClass call
                        // then throws, and the catch below returns the default.
                        for (Field ipField : hotspotProfile.getClass().getDeclaredFields()) {
                            if (ipField.getName().contains("ip")) {
                                ipField.setAccessible(true);
                                String value = (String) ipField.get(hotspotProfile);
                                if (!TextUtils.isEmpty(value)) {
                                    return value;
                                }
                            }
                        }
                        // Only the first HotspotProfile field is examined; if it has no usable ip
                        // value, the loop ends here and the default is returned.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * Double-checked locking: after creation the fast path reads the volatile field without taking
     * the lock, and the second check inside the lock stops two threads from each building an
     * instance.
     */
    public static DLNAManager getInstance() {
        if (sInstance == null) {
            synchronized (DLNAManager.class) {
                if (sInstance == null) {
                    sInstance = new DLNAManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Every action method and getter calls this when no binder is held. It rebinds only after
     * connectService has been requested, so a call made before connectService or after
     * disconnectService just fails with IllegalState.
     */
    private void reconnectToService() {
        if (mIsStarted.get()) {
            mLogger.debug("reconnectToService");
            connectService();
        }
    }

    /**
     * Listener calls run while holding the set's lock, so a listener that registers or unregisters
     * on another thread waits until every listener has been called.
     */
    private void reportApStatusChanged(boolean isOn) {
        synchronized (mLANStateListeners) {
            for (OnLANStatusChangedListener listener : mLANStateListeners) {
                listener.OnApStatusChanged(isOn);
            }
        }
    }

    /**
     * Every listener gets the same value: whether a binder is held at the moment of the call.
     */
    private void reportConnectStatusChanged() {
        synchronized (mConnectStatusChangedListeners) {
            for (OnDLNAConnectStatusChangedListener listener : mConnectStatusChangedListeners) {
                listener.onDLNAConnectStatusChanged(mUpnpService != null);
            }
        }
    }

    private void reportLANStatusChanged(final boolean on) {
        synchronized (mLANStateListeners) {
            for (OnLANStatusChangedListener listener : mLANStateListeners) {
                listener.OnLANStatusChanged(on);
            }
        }
    }

    /**
     * Listeners hear only about real changes. For example, a LastChange event reporting Playing
     * while the stored state is already Playing leaves everything as it is and calls no listener.
     */
    private void reportTransportStateChanged(TransportState state) {
        if (mTransportState.get() != state) {
            mTransportState.set(state);
            synchronized (mTransportStateListeners) {
                for (TransportStateListener listener : mTransportStateListeners) {
                    listener.onTransportStateChanged(state);
                }
            }
        }
    }

    /**
     * Keeps at most one GENA subscription. A request for the same device and service type as the
     * current subscription returns at once. Any other request ends the current subscription and
     * subscribes to the new service.
     */
    private void subscriptService(Service service) {
        if (mSubscriptionCallback != null) {
            Service subService = mSubscriptionCallback.getService();
            // Device equality plus service-type equality decides whether the existing subscription
            // already covers this service.
            if (!service.getDevice().equals(subService.getDevice()) || !service.getServiceType().equals(subService.getServiceType())) {
                mSubscriptionCallback.end();
            } else {
                return;
            }
        }

        // mSubscriptionCallback is set once the subscription is established
        MediaStatusSubscriptionCallback subscriptionCallback = new MediaStatusSubscriptionCallback(service);
        // Subscribing is asynchronous. Until established runs, the field still points at the ended
        // callback or is null, so a second call in that window subscribes again.
        mUpnpService.getControlPoint().execute(subscriptionCallback);
    }

    /**
     * Every action method follows this pattern. With no binder it reports IllegalState and starts
     * a rebind. A null device gives InvalidParam, and a device without the service gives
     * InvalidOperation; both are reported at once. Otherwise the action is sent and the callback
     * fires later from the control point. Here a successful result carries the TransportInfo as
     * its payload.
     */
    public void GetTransportInfo(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null) {
                Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new GetTransportInfo(service) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("GetTransportInfo failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            // The DLNAError is derived from the invocation's failure, so it
                            // reflects what the control point recorded rather than the HTTP status
                            // that is only logged.
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
                            execCallback(callback, true, DLNAError.Ok, transportInfo);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Exceptions thrown while registering, for example by the registry, are caught here, logged,
     * and turned into a false return.
     */
    public boolean addDevice(LocalDevice device) {
        try {
            return addDevice(device, new DiscoveryOptions(true, false));
        } catch (Exception e) {
            e.printStackTrace();
            mLogger.error("addDevice " + device.getDisplayString() + " Exception:" + e.toString());
            return false;
        }
    }

    /**
     * Returns false without registering when no binder is held (getRegistry then also requests a
     * rebind) or when device is null. A registry exception is not caught in this overload.
     */
    public boolean addDevice(LocalDevice device, DiscoveryOptions discoveryOptions) {
        Registry registry = getRegistry();
        if (registry != null && device != null) {
            registry.addDevice(device, discoveryOptions);
            return true;
        }

        return false;
    }

    /**
     * Requires init to have set mContext. It does nothing while a binder is held or a bind is
     * pending; otherwise it marks the manager started and pending before binding, so a bind
     * failure or a lost service leads to a retry through reconnectToService.
     */
    public void connectService() {
        mLogger.info("ConnectRemoteService:" + (mUpnpService == null) + " " + mIsConnecting.get());
        try {
            if (mUpnpService == null && !mIsConnecting.get()) {
                mIsStarted.set(true);
                mIsConnecting.set(true);
                Intent serviceIntent = new Intent(mContext, AndroidUpnpServiceImpl.class);
                // startService keeps the service running apart from the binding, which is why
                // disconnectService also calls stopService.
                mContext.startService(serviceIntent);
                mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
            mLogger.info("ConnectRemoteService END");
        } catch (Exception e) {
            // On failure only the pending flag is reset; mIsStarted stays true, so a later action
            // call tries to connect again.
            mIsConnecting.set(false);
            mLogger.error("Fail to connect service:" + e.toString());
        }
    }

    /**
     * Undoes only the receiver registration done in init; the service binding and the HTTP server
     * are released through disconnectService and stopHttpServer.
     */
    public void destroy() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Clears mIsStarted first so that nothing rebinds during or after the teardown, then removes
     * local devices while the registry is still reachable, then unbinds and stops the service.
     */
    public void disconnectService() {
        mLogger.debug("disconnectRemoteService:" + (mUpnpService != null));
        mIsStarted.set(false);
        // A bind still pending is undone as well as a bound service.
        boolean pending = mIsConnecting.getAndSet(false);
        boolean bound = mUpnpService != null;
        if (bound) {
            // Local devices added through addDevice are removed from the registry before the
            // binder reference is dropped.
            mUpnpService.getRegistry().removeAllLocalDevices();
            mUpnpService = null;
        }
        if (pending || bound) {
            try {
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                mLogger.error("unbindService" + e.toString());
            }
        }
        try {
            // Called even when nothing was bound, because a service started with startService
            // keeps running until it is stopped.
            mContext.stopService(new Intent(mContext, AndroidUpnpServiceImpl.class));
        } catch (Exception e) {
            mLogger.error("stopService" + e.toString());
        }
    }

    /**
     * Returns the Future from the control point, or null when no binder is held, in which case
     * getControlPoint has already requested a rebind.
     */
    public Future executeAction(ActionCallback callback) {
        ControlPoint controlPoint = getControlPoint();
        if (controlPoint != null) {
            return controlPoint.execute(callback);
        }
        return null;
    }

    /**
     * Returns null and requests a rebind when no binder is held; callers must handle null.
     */
    public ControlPoint getControlPoint() {
        if (mUpnpService != null) {
            return mUpnpService.getControlPoint();
        }

        reconnectToService();
        return null;
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public String getIp() {
        return mIp.get();
    }

    public LocalMediaServer getMediaServer() {
        return mHttpServer;
    }

    public String getMediaUrl(File file) {
        String filePath = file.getAbsolutePath();
        return "http://" + mIp.get() + ":" + mHttpPort + Uri.encode(filePath, "/");
    }

    public String getMediaUrl(String filePath) {
        return "http://" + mIp.get() + ":" + mHttpPort + Uri.encode(filePath, "/");
    }

    /**
     * Same checks as the other actions, but it looks up the DigitalAlbum service and sends
     * GetPort; on success the payload is the port as an Integer.
     */
    public void getPortInfo(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null) {
                Service service = device.findService(DIGITAL_ALBUM_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new GetPortInfo(service) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void received(ActionInvocation actionInvocation, int port) {
                            execCallback(callback, true, DLNAError.Ok, port);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * On success the payload is the PositionInfo returned by the renderer.
     */
    public void getPositionInfo(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null) {
                Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new GetPositionInfo(service) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("GetPositionInfo failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                            execCallback(callback, true, DLNAError.Ok, positionInfo);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Returns null and requests a rebind when no binder is held.
     */
    public Registry getRegistry() {
        if (mUpnpService != null) {
            return mUpnpService.getRegistry();
        }

        reconnectToService();
        return null;
    }

    /**
     * System services are taken from the application context, while the receiver is registered on
     * the Context passed in, which is also the one destroy unregisters from.
     */
    public void init(Context context) {
        mContext = context;
        //获取WIFI状态管理对象
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //获取网路状态变化管理对象
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The filter's two actions are the only ones onReceive handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    public boolean isConnectedToDLNAService() {
        return null != mUpnpService;
    }

    /**
     * Requires both a device and a URL/metadata pair, and starts the HTTP server even though the
     * URL is supplied by the caller. The callback receives the result of the play step that
     * follows, not of SetAVTransportURI itself, unless that first step fails.
     */
    public void mirror(Device device, Pair<String, String> initialUrlAndMetadata, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null && initialUrlAndMetadata != null) {
                // The assignment keeps startHttpServer's error, so HttpServerFailed reaches the
                // callback and no action is sent to the device.
                if (DLNAError.Ok != (error = startHttpServer())) {
                    execCallback(callback, false, error);
                    return;
                }

                final Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new SetAVTransportURI(service,
                            initialUrlAndMetadata.first, initialUrlAndMetadata.second) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            // Subscribing here is what later lets renderer events update
                            // mTransportState.
                            subscriptService(service);
                            // Stopped must be set before play, because play refuses to run while
                            // the state is Idle.
                            reportTransportStateChanged(TransportState.Stopped);
                            play(device, callback);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse
                                operation, String defaultMsg) {
                            mLogger.debug("Mirror failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            // A rejected URI leaves the manager Idle, so play, stop, pause and
                            // seek are refused until a mirror succeeds.
                            reportTransportStateChanged(TransportState.Idle);
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * The file must be non-null, exist, be readable and be a media file, or the call reports
     * InvalidParam. The server is started first so that mHttpPort is current when the URL is built
     * from mIp and that port.
     */
    public void mirror(Device device, File file, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null && file != null && file.exists() && file.canRead() && MediaFileUtil.isMediaFile(file)) {
                if (DLNAError.Ok != (error = startHttpServer())) {
                    execCallback(callback, false, error);
                    return;
                }

                final Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    // The URL and DIDL metadata come from MediaFileUtil and point at this device's
                    // HTTP server; the pair is logged before it is sent.
                    Pair<String, String> urlAndMetadata = MediaFileUtil.getUrlAndMetadata("", "", file, mIp.get(), mHttpPort);
                    mLogger.debug("Mirror file:" + file.getAbsolutePath() + "\nurlAndMetadata:" + urlAndMetadata);
                    mUpnpService.getControlPoint().execute(new SetAVTransportURI(service,
                            urlAndMetadata.first, urlAndMetadata.second) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            subscriptService(service);
                            reportTransportStateChanged(TransportState.Stopped);
                            play(device, callback);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse
                                operation, String defaultMsg) {
                            mLogger.debug("Mirror failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            reportTransportStateChanged(TransportState.Idle);
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });

                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Sends PairDevice to the DigitalAlbum service with the given name and id; on success the
     * payload is the Boolean result.
     */
    public void pairDevice(Device device, String name, String id, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null) {
                Service service = device.findService(DIGITAL_ALBUM_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new PairDevice(service, name, id) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse
                                operation, String defaultMsg) {
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void received(ActionInvocation actionInvocation, boolean result) {
                            execCallback(callback, true, DLNAError.Ok, result);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Allowed only while Playing; in any other state it reports InvalidOperation without
     * contacting the device. On success the state becomes Paused.
     */
    public void pause(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidOperation;
            if (mTransportState.get() == TransportState.Playing) {
                error = DLNAError.InvalidParam;
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Pause(service) {
                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Pause failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                reportTransportStateChanged(TransportState.Paused);
                                execCallback(callback, true, DLNAError.Ok);
                            }
                        });
                        return;
                    }

                    error = DLNAError.InvalidOperation;
                }
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Refused only in Idle, so it can resume from Paused or start from Stopped. Success sets
     * Playing; failure sets Stopped, which keeps later play calls allowed.
     */
    public void play(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidOperation;
            if (mTransportState.get() != TransportState.Idle) {
                error = DLNAError.InvalidParam;
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Play(service) {
                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse
                                    operation, String defaultMsg) {
                                mLogger.debug("Play failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                reportTransportStateChanged(TransportState.Stopped);
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                reportTransportStateChanged(TransportState.Playing);
                                execCallback(callback, true, DLNAError.Ok);
                            }
                        });
                        return;
                    }

                    error = DLNAError.InvalidOperation;
                }
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * The listener is called once right away with the current connection status, outside the lock.
     */
    public void registerOnConnectStatusChangedListener(OnDLNAConnectStatusChangedListener listener) {
        if (null != listener) {
            synchronized (mConnectStatusChangedListeners) {
                mConnectStatusChangedListeners.add(listener);
            }
            listener.onDLNAConnectStatusChanged(mUpnpService != null);
        }
    }

    /**
     * Unlike the other registrations, this one makes no immediate call.
     */
    void registerOnLANStatusChangedListener(OnLANStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mLANStateListeners) {
                this.mLANStateListeners.add(listener);
            }
        }
    }

    /**
     * The listener gets the current transport state right away, so it does not have to wait for
     * the next change.
     */
    public void registerTransportStateListener(TransportStateListener listener) {
        if (listener != null) {
            synchronized (mTransportStateListeners) {
                mTransportStateListeners.add(listener);
            }
            listener.onTransportStateChanged(mTransportState.get());
        }
    }

    /**
     * Returns false only when no binder is held; the device is passed to the registry as is.
     */
    public boolean removeDevice(LocalDevice device) {
        Registry registry = getRegistry();
        if (registry != null) {
            registry.removeDevice(device);
            return true;
        }
        return false;
    }

    /**
     * Allowed in Playing or Stopped but not Paused or Idle. time is passed unchanged as the Seek
     * target, and success does not change mTransportState.
     */
    public void seek(Device device, final DLNAActionCallback callback, String time) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidOperation;
            if (mTransportState.get() == TransportState.Playing || mTransportState.get() == TransportState.Stopped) {
                error = DLNAError.InvalidParam;
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Seek(service, time) {
                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse
                                    operation, String defaultMsg) {
                                mLogger.debug("Seek failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                execCallback(callback, true, DLNAError.Ok);
                            }
                        });
                        return;
                    }

                    error = DLNAError.InvalidOperation;
                }
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Needs the RenderingControl service and does not look at the transport state.
     */
    public void setMute(Device device, final DLNAActionCallback callback, boolean mute) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null) {
                Service service = device.findService(RENDERING_CONTROL_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new SetMute(service, mute) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("SetMute failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void success(ActionInvocation invocation) {
                            execCallback(callback, true, DLNAError.Ok);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }
            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Same file checks as mirror, but the HTTP server is not started here, so the URL uses
     * whatever mHttpPort already holds. The transport state is left unchanged.
     */
    public void setNextFile(Device device, File file, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null && file != null && file.exists() && file.canRead() && MediaFileUtil.isMediaFile(file)) {
                Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    Pair<String, String> urlAndMetadata = MediaFileUtil.getUrlAndMetadata("", "", file, mIp.get(), mHttpPort);
                    mLogger.debug("SetNextFile:" + file.getAbsolutePath() + "\nurlAndMetadata:" + urlAndMetadata);
                    mUpnpService.getControlPoint().execute(new SetNextAVTransportURI(service,
                            urlAndMetadata.first, urlAndMetadata.second) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("SetNextFile failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void success(ActionInvocation invocation) {
                            execCallback(callback, true, DLNAError.Ok);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * volume is passed to SetVolume unchecked; any range limit is up to the renderer.
     */
    public void setVolume(Device device, final DLNAActionCallback callback, long volume) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidParam;
            if (device != null) {
                Service service = device.findService(RENDERING_CONTROL_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new SetVolume(service, volume) {
                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("SetVolume failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }

                        @Override
                        public void success(ActionInvocation invocation) {
                            execCallback(callback, true, DLNAError.Ok);
                        }
                    });
                    return;
                }

                error = DLNAError.InvalidOperation;
            }
            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Starting is idempotent: once a server exists, later calls return Ok without restarting it.
     */
    public DLNAError startHttpServer() {
        if (mHttpServer == null) {
            DLNAError error = DLNAError.HttpServerFailed;
            try {
                mHttpServer = new LocalMediaServer();
                mHttpServer.start();
                mHttpPort = mHttpServer.getPort();
                return DLNAError.Ok;
            } catch (IOException e) {
                // The field is reset on IOException, so the next call tries to create a new
                // server.
                mHttpServer = null;
                e.printStackTrace();
                mLogger.error(e.getMessage());
            }

            return error;
        }

        return DLNAError.Ok;
    }

    /**
     * Refused in Idle; on success the state becomes Stopped, which still allows play and seek
     * afterwards.
     */
    public void stop(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            DLNAError error = DLNAError.InvalidOperation;
            if (mTransportState.get() != TransportState.Idle) {
                error = DLNAError.InvalidParam;
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Stop(service) {
                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse
                                    operation, String defaultMsg) {
                                mLogger.debug("Stop failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                reportTransportStateChanged(TransportState.Stopped);
                                execCallback(callback, true, DLNAError.Ok);
                            }
                        });
                        return;
                    }

                    error = DLNAError.InvalidOperation;
                }
            }

            execCallback(callback, false, error);
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Nulling the field lets a later startHttpServer create a new server, possibly on a different
     * port.
     */
    public void stopHttpServer() {
        if (mHttpServer != null) {
            mHttpServer.stop();
            mHttpServer = null;
        }
    }

    public void unregisterOnConnectStatusChangedListener(OnDLNAConnectStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mConnectStatusChangedListeners) {
                mConnectStatusChangedListeners.remove(listener);
            }
        }
    }

    void unregisterOnLANStatusChangedListener(OnLANStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mLANStateListeners) {
                this.mLANStateListeners.remove(listener);
            }
        }
    }

    public void unregisterTransportStateListener(TransportStateListener listener) {
        if (listener != null) {
            synchronized (mTransportStateListeners) {
                mTransportStateListeners.remove(listener);
            }
        }
    }

    /**
     * Removes the old device, waits 500 ms on the calling thread, then adds the new one with the
     * same options as addDevice. Any exception, including an interrupted sleep, is only logged,
     * which can leave the old device removed and the new one not added.
     */
    public void updateDevice(LocalDevice old, LocalDevice newDevice) {
        try {
            Registry registry = getRegistry();
            if (registry != null) {
                registry.removeDevice(old);
                Thread.sleep(500);
                registry.addDevice(newDevice, new DiscoveryOptions(true, false));
            }

        } catch (Exception e) {
            mLogger.info("restartDevice error, e:" + e.toString());
        }
    }

    /**
     * Callback for the DigitalAlbum GetPort action, which sends no inputs; subclasses implement
     * received to get the port.
     */
    public abstract class GetPortInfo extends ActionCallback {

        public GetPortInfo(final Service service) {
            // The one-argument form fills in an instance id of 0 and passes the service on.
            this(new UnsignedIntegerFourBytes(0), service);
        }

        public GetPortInfo(UnsignedIntegerFourBytes instanceId, Service service) {
            // getAction returns null if the service has no GetPort action.
            super(new ActionInvocation(service.getAction("GetPort")));
        }

        @Override
        public void success(ActionInvocation invocation) {
            // The Port output must hold an Integer, which is unboxed to int before received is
            // called.
            received(invocation, (Integer) ((ActionArgumentValue) invocation.getOutputMap().get("Port")).getValue());
        }

        public abstract void received(final ActionInvocation actionInvocation, int result);
    }

    /**
     * Callback for the DigitalAlbum PairDevice action; subclasses implement received to get the
     * Boolean result.
     */
    public abstract class PairDevice extends ActionCallback {
        public PairDevice(final Service service, final String name, final String id) {
            this(new UnsignedIntegerFourBytes(0), name, id, service);
        }

        public PairDevice(final UnsignedIntegerFourBytes instanceId, final String name, final String id, Service service) {
            super(new ActionInvocation(service.getAction("PairDevice")));
            getActionInvocation().setInput("Name", name);
            getActionInvocation().setInput("Id", id);
            // The Type input is always 0; only Name and Id come from the caller.
            getActionInvocation().setInput("Type", 0);
        }

        @Override
        public void success(ActionInvocation invocation) {
            received(invocation, (Boolean) ((ActionArgumentValue) invocation.getOutputMap().get("Result")).getValue());
        }

        public abstract void received(final ActionInvocation actionInvocation, boolean result);
    }

    /**
     * GENA subscription to a renderer service. It keeps mSubscriptionCallback pointing at itself
     * while established and turns LastChange events into transport-state reports.
     */
    private class MediaStatusSubscriptionCallback extends SubscriptionCallback {
        protected MediaStatusSubscriptionCallback(Service service) {
            super(service);
        }

        /**
         * i is passed straight to the SubscriptionCallback constructor.
         */
        protected MediaStatusSubscriptionCallback(Service service, int i) {
            super(service, i);
        }

        @Override
        protected void ended(GENASubscription subscription, CancelReason cancelReason, UpnpResponse responseStatus) {
            // Clears the field only if this callback is still the current subscription, so an
            // older subscription ending later cannot erase a newer one.
            if (mSubscriptionCallback == this) {
                mSubscriptionCallback = null;
            }
        }

        @Override
        protected void eventReceived(GENASubscription subscription) {
            // LastChange holds an XML string. The first TransportState element with attributes,
            // found among the children of InstanceID elements, supplies its val attribute; for
            // example, a child TransportState with val="PLAYING" passes "PLAYING" to
            // TransportState.fromUpnpValue.
            StateVariableValue variableValue = (StateVariableValue) subscription.getCurrentValues().get("LastChange");
            if (variableValue != null) {
                Datatype datatype = variableValue.getDatatype();
                // Only string-typed values are parsed; an empty value or any other datatype is
                // ignored.
                if (datatype.getBuiltin().equals(Datatype.Builtin.STRING)) {
                    String value = (String) variableValue.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            try {
                                // Documents that declare a DOCTYPE are rejected where the parser
                                // supports this feature; otherwise parsing goes on without it.
                                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException ignored) {
                                // Parser does not support this feature
                            }
                            // Entity references are kept as nodes instead of being replaced by
                            // their content.
                            factory.setExpandEntityReferences(false);
                            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                            Document document = documentBuilder.parse(new InputSource(new StringReader(value)));
                            // Elements are matched by tag name, so every InstanceID element in the
                            // event is scanned, in document order.
                            NodeList nodeList = document.getElementsByTagName("InstanceID");
                            for (int i = 0; i < nodeList.getLength(); ++i) {
                                Node node = nodeList.item(i);
                                NodeList nodes = node.getChildNodes();
                                for (int j = 0; j < nodes.getLength(); ++j) {
                                    Node item = nodes.item(j);
                                    String nodeName = item.getNodeName();
                                    if ("TransportState".equals(nodeName) && item.hasAttributes()) {
                                        // getNamedItem returns null if the element has attributes
                                        // but no val, and the resulting exception is caught below.
                                        TransportState state = TransportState.fromUpnpValue(item.getAttributes().getNamedItem("val").getNodeValue());
                                        reportTransportStateChanged(state);
                                        // Only the first matching TransportState is used; later
                                        // instances in the same event are ignored.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Parse errors are printed and the stored transport state is left
                            // unchanged.
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Missed events are ignored; the next LastChange event brings the state up to date.
         */
        @Override
        protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
        }

        /**
         * A failed subscription leaves mSubscriptionCallback as it was, so it never points at a
         * callback that failed to subscribe.
         */
        @Override
        protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
        }

        @Override
        protected void established(GENASubscription subscription) {
            // From here on, subscriptService sees this device and service type as covered and
            // skips subscribing to them again.
            mSubscriptionCallback = this;
        }
    }
}
