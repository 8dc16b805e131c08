/*
 * A bound Android service at the center of mirroring on the receiver. It owns the SocketCore
 * streamer that talks to the phone, the MirrorFramePool that rebuilds frames, the UPnP device
 * advertised through DLNAManager, and three listener sets. Socket state changes arrive through
 * onStateChanged and pass to reportMirrorStatusChanged, which stores the state and tells status
 * listeners. Frames completed by the pool reach mirror-info listeners through
 * notifyMirrorInfoListeners. A mirror request's info and message id are stored by
 * reportMirrorInfoChanged and acknowledged later by beginPendingMirror. Clients reach the instance
 * through LocalBinder.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.upnp.MirrorScreen;
import com.obtazo.swiftlink.mirror.tv.upnp.TVs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import app.mirror.MirrorError;
import app.mirror.MirrorOptions;
import app.mirror.MirrorRequest;
import app.mirror.MirrorState;
import app.mirror.RestartCodecRequest;
import app.mirror.StopMirrorRequest;

import org.apache.log4j.Logger;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

import app.socket.AudioFrameReceiver;
import app.socket.ConnectionState;
import app.socket.NetworkStatus;
import app.socket.SocketCore;

import app.util.AppConstants;
import app.util.CommonUtils;
import app.util.NetworkUtil;

import app.message.FeedbackPackage;

import mirror.decode.AudioOutput;

public class MirrorService extends Service implements SocketCore.StateListener, DLNAManager.OnDLNAConnectStatusChangedListener {

    private Logger logger = Logger.getLogger("MirrorService");
    private SocketCore streamer;
    /**
     * Held in atomic references, read by the getters and replayed to each newly registered status
     * listener.
     */
    private AtomicReference<MirrorState> mirrorStatus = new AtomicReference<MirrorState>(MirrorState.Idle);
    private AtomicReference<MirrorError> errorCode = new AtomicReference<MirrorError>(MirrorError.Ok);
    private AtomicReference<ScreenMirrorProto.MirrorInfoEntity> mirrorInfo = new AtomicReference<>();
    /**
     * Holds the message id of the mirror request awaiting acknowledgment; beginPendingMirror takes
     * it and clears it.
     */
    private AtomicReference<ByteString> pendingRequest = new AtomicReference<>();
    private MirrorFramePool framePool;
    private ScreenMirrorProto.ClientInfo clientInfo;
    private AudioFrameReceiver socketListener;

    /**
     * Copy-on-write sets let listeners be added or removed while a notification loop is iterating
     * over them.
     */
    private final CopyOnWriteArraySet<MirrorStatusListener> statusListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<MirrorInfoListener> mirrorInfoListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<FrameDataListener> frameListeners = new CopyOnWriteArraySet<>();

    private NetworkUtil networkInfo = NetworkUtil.getInstance();


    private LocalDevice upnpDevice;
    private DLNAManager dlnaManager;
    public ScreenMirrorProto.MirrorInfoEntity currentMirrorInfo = null;
    private String lastMessage = "";
    public boolean mirrorPaused = false;


    public static Object lock = new Object();

    public interface MirrorStatusListener {
        void onMirrorStatusChanged(MirrorState status, MirrorError error);
    }

    public interface MirrorInfoListener {
        void onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity);

        void onFrameData(MirrorFrame frame);
    }

    public interface FrameDataListener {
        void onFrameData(MirrorFrame frameDataEntity);
    }

    class LocalBinder extends Binder {
        MirrorService getService() {
            return MirrorService.this;
        }
    }

    /**
     * Does nothing unless the DLNA service is connected and the device was built.
     * onDLNAConnectStatusChanged calls it again once the connection comes up.
     */
    private void addUpnpDevice() {
        logger.info("start addUpnpDevice");
        if (dlnaManager != null && dlnaManager.isConnectedToDLNAService() && upnpDevice != null) {
            boolean result = dlnaManager.addDevice(upnpDevice);
            logger.info("addUpnpDevice result = " + result);
        }
    }

    /**
     * Builds the advertised device from several parts: a UDN from the app's device id, the device
     * name, a 48x48 PNG icon made from the logo resource, and two services bound from the
     * annotated MirrorScreen and TVs classes. Any failure is logged and yields null, which
     * addUpnpDevice and removeUpnpDevice check before using the device.
     */
    private LocalDevice createUpnpDevice() {
        try {
            UDADeviceType type = new UDADeviceType("1001TVs");
            DeviceIdentity identity = new DeviceIdentity(UDN.valueOf(MirrorApplication.getInstance().getDeviceId1()));
            DeviceDetails details = new DeviceDetails(MirrorApplication.getInstance().getDeviceName(),
                    new ManufacturerDetails("Nero AG"),
                    new ModelDetails("Swift Mirror TV Receiver", "TV", "1.0"));

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] iconImageBytes = baos.toByteArray();
            Icon icon = new Icon("image/png", 48, 48, 8, "logo", iconImageBytes);

            LocalService<MirrorScreen> service = new AnnotationLocalServiceBinder().read(MirrorScreen.class);
            DefaultServiceManager<MirrorScreen> manager = new DefaultServiceManager<>(service, MirrorScreen.class);
            // Each local service gets its manager before the services are placed in the device.
            service.setManager(manager);

            LocalService<TVs> tVsLocalService = new AnnotationLocalServiceBinder().read(TVs.class);
            DefaultServiceManager<TVs> tvDefaultServiceManager = new DefaultServiceManager<>(tVsLocalService, TVs.class);
            tVsLocalService.setManager(tvDefaultServiceManager);

            LocalService[] services = {service, tVsLocalService};
            logger.info("Create UPNP device successfully");
            LocalDevice LocalDevice = new LocalDevice(identity, type, details, icon, services);
            return LocalDevice;
        } catch (Exception e) {
            logger.error("Create UPNP device failed:" + e.getMessage());
            return null;
        }
    }

    private void removeUpnpDevice() {
        logger.info("start removeUpnpDevice");
        if (dlnaManager != null && dlnaManager.isConnectedToDLNAService() && upnpDevice != null) {
            boolean result = dlnaManager.removeDevice(upnpDevice);
            logger.info("removeUpnpDevice result = " + result);
        }
    }

    public void removeFrameListener(FrameDataListener listener){
        if (listener != null){
            this.frameListeners.remove(listener);
        }
    }

    void removeMirrorInfoListener(MirrorInfoListener listener){
        if (listener != null){
            this.mirrorInfoListeners.remove(listener);
        }
    }

    void removeStatusListener(MirrorStatusListener listener){
        if (listener != null){
            this.statusListeners.remove(listener);
        }
    }

    /**
     * Replaces the registered device with a newly built one, so the current device name and id are
     * advertised. It is skipped when DLNA is not connected or no device exists.
     */
    public void restartDevice() {
        logger.info("start restartDevice");
        if (dlnaManager != null && dlnaManager.isConnectedToDLNAService() && upnpDevice != null) {
            LocalDevice newDevice = createUpnpDevice();
            dlnaManager.updateDevice(upnpDevice, newDevice);
            upnpDevice = newDevice;
            logger.info("restartDevice over");
        }
    }

    @Override
    public void onStateChanged(ConnectionState status, NetworkStatus Error) {
        logger.info("onSocketStatusChanged status:" + status + "  Error:" + Error);
        // Converts by ordinal, so ConnectionState and NetworkStatus must list their values in the
        // same order as MirrorState and MirrorError. A socket value with no counterpart would
        // throw ArrayIndexOutOfBoundsException.
        reportMirrorStatusChanged(MirrorState.values()[status.ordinal()], MirrorError.values()[Error.ordinal()]);
    }

    public ScreenMirrorProto.ClientInfo getClientInfo() {
        return clientInfo;
    }

    MirrorOptions getMirrorOptions(){
        return null;
    }

    /**
     * Builds connection details from the current network. With a hotspot on, the address is the
     * hotspot IP, plus the regular connection IP after a '|' when there is one, and the SSID is
     * the hotspot's. Otherwise both come from the regular connection.
     */
    ConnectionInfo createConnectionInfo() {

        ConnectionInfo _connectionInfo = new ConnectionInfo();
        String ip = null;
        if (networkInfo.isHotspotEnabled()) {
            if(networkInfo.getConnectionIp()!=null) {
                ip = networkInfo.getHotspotIp() + "|" + networkInfo.getConnectionIp();
            }else{
                ip = networkInfo.getHotspotIp();
            }
            Log.e("generateQRCode","APIp: "+networkInfo.getHotspotIp()+"    Ip:"+networkInfo.getConnectionIp());
        } else {
            ip = networkInfo.getConnectionIp();
        }
        if (ip!=null){
            String[] split = ip.split("\\|");
            Log.e("generateQRCode","ips : "+Arrays.toString(split));
            // Join the addresses with '|' and skip repeated ones
            String ips = "";
            for (String s: split) {
                // Empty parts count as seen and are skipped, so no leading or doubled '|' appears.
                boolean seen = s.isEmpty() || Arrays.asList(ips.split("\\|")).contains(s);
                if (ips.length()!=0&&!seen){
                    ips=ips+"|"+s;
                }else if (!seen){
                    ips=ips+s;
                }
            }
            ip = ips;
        }
        _connectionInfo.setIp(ip);

        _connectionInfo.setSSID(networkInfo.isHotspotEnabled()?networkInfo.getHotspotSsid():networkInfo.getConnectionSsid());
        // The port is the streamer's local port, so the streamer must have been set up in onCreate
        // before this is called.
        _connectionInfo.setPort(getStreamPort());
        _connectionInfo.setVersion(CommonUtils.getVersionName(this));
        _connectionInfo.setName(MirrorApplication.getInstance().getDeviceName());
        _connectionInfo.setRequiredPhoneVersion(AppConstants.APP_VERSION);
        _connectionInfo.setId(MirrorApplication.getInstance().getDeviceIdentity());
        return _connectionInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dlnaManager = DLNAManager.getInstance();
        upnpDevice = createUpnpDevice();
        logger.info("create UpnpDevices " + upnpDevice);
        logger.info("onCreate");
        streamer = new SocketCore();
        // The state listener is registered before init and the request handler after it. The DLNA
        // listener is registered last, after upnpDevice is built, because its callback adds that
        // device.
        streamer.addStateListener(this);
        streamer.init();
        framePool = new MirrorFramePool(this);
        AudioOutput.getInstance().init();
        socketListener = new AudioFrameReceiver(MirrorService.this);
        streamer.setRequestHandler(socketListener);
        dlnaManager.registerOnConnectStatusChangedListener(this);
    }

    @Override
    public void onDLNAConnectStatusChanged(boolean connected) {
        logger.info("onDLNAConnectStatusChanged:" + connected);
        // Only a new connection triggers registration; a disconnect is just logged.
        if (connected) {
            addUpnpDevice();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the UPnP device and the DLNA listener before the streamer is destroyed.
        removeUpnpDevice();
        dlnaManager.unregisterOnConnectStatusChangedListener(this);
        streamer.removeStateListener(this);
        streamer.destroy();
        logger.debug("onDestroy");
    }

    MirrorError getErrorCode() {
        return errorCode.get();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    MirrorFramePool getFramePool() {
        return framePool;
    }

    int getStreamPort() {
        return streamer.getLocalPort();
    }

    MirrorState getMirrorStatus() {
        return mirrorStatus.get();
    }

    public SocketCore getStreamer() {
        return streamer;
    }

    ScreenMirrorProto.VideoCapabilities getVideoCapabilities() {
        // Requires setClientInfo to have run, as it does while the client-info exchange is
        // processed; before that, clientInfo is null.
        return clientInfo.getVideoCapabilities();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void beginPendingMirror() {
        // getAndSet clears the id, so each mirror request is acknowledged at most once. A second
        // call logs an error and sends nothing.
        ByteString mirroringId = pendingRequest.getAndSet(null);
        if (mirroringId != null) {
            streamer.sendResponse(new FeedbackPackage(mirroringId));
        } else {
            logger.error("Empty mirror begin request id");
        }
    }

    void registerStatusListener(MirrorStatusListener listener){
        // A new status listener at once gets the current state and error, so it need not wait for
        // the next change.
        if (listener!=null&&!statusListeners.contains(listener)) {
            this.statusListeners.add(listener);
            listener.onMirrorStatusChanged(getMirrorStatus(), getErrorCode());
        }
    }

    /**
     Add frame listeners
     */
    public void addFrameListener(FrameDataListener listener) {
        if (listener!=null&&!frameListeners.contains(listener)) {
            this.frameListeners.add(listener);
        }
    }

    void registerMirrorInfoListener(MirrorInfoListener listener) {
        logger.info("registerMirrorInfoListener");
        if (listener!=null&&!mirrorInfoListeners.contains(listener)) {
            this.mirrorInfoListeners.add(listener);
            // A new info listener is sent the last stored info, if any. reportMirrorStatusChanged
            // clears that info in any state other than Mirroring, so info from an earlier session
            // is not sent.
            ScreenMirrorProto.MirrorInfoEntity infoEntity = mirrorInfo.get();
            logger.info("registerMirrorInfoListener mirrorInfoEntity:"+infoEntity);
            if (infoEntity != null) {
                listener.onMirrorInfoChanged(infoEntity);
            }
        }
    }

    public void notifyFrameListeners(MirrorFrame frame) {

        for (FrameDataListener listener : frameListeners) {
            listener.onFrameData(frame);
        }

    }

    /**
     * MirrorFramePool calls this for each completed frame while holding its own lock.
     */
    void notifyMirrorInfoListeners(MirrorFrame frame) {
        for (MirrorInfoListener listener : mirrorInfoListeners) {
            listener.onFrameData(frame);
        }
    }

    void reportMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity, ByteString protoMsgId) {
        logger.info("reportMirrorInfoChanged");
        mirrorInfo.set(mirrorInfoEntity);
        pendingRequest.set(protoMsgId);
        logger.info("mMirrorInfoListeners  size:"+mirrorInfoListeners.size());
        // Info listeners are called only when at least one status listener is registered.
        // Otherwise the info is only stored, for replay on registration, and currentMirrorInfo is
        // reset.
        if(statusListeners.size()>0) {
            for (MirrorInfoListener listener : mirrorInfoListeners) {
                logger.info("reportMirrorInfoChanged-->onMirrorInfoChanged");
                listener.onMirrorInfoChanged(mirrorInfoEntity);
            }
        }else{
            currentMirrorInfo = null;
        }
    }

    void reportMirrorStatusChanged(MirrorState status, MirrorError code) {
        logger.info("reportMirrorStatusChanged status:" + status + "  Error:" + code);
        if (status != MirrorState.Mirroring){
            mirrorInfo.set(null);
        }
        // In effect this fires only on the step from Idle to Prepared. It advertises the UPnP
        // device only when the network gives a valid address and port.
        if (status != MirrorState.Idle &&
                status == MirrorState.Prepared &&
                mirrorStatus.get() == MirrorState.Idle) {
            ConnectionInfo info = createConnectionInfo();
            if (info.isValid()) {
                addUpnpDevice();
            }
        }
        logger.info("set status:" + status);
        // Status is stored before listeners run, so a listener that calls getMirrorStatus sees the
        // new value.
        mirrorStatus.set(status);
        errorCode.set(code);
        for (MirrorStatusListener statusListener : statusListeners) {
            statusListener.onMirrorStatusChanged(status, code);
        }
    }

    void setClientInfo(ScreenMirrorProto.ClientInfo _clientInfo) {
        this.clientInfo = _clientInfo;
    }

    void sendMirrorRequest(MirrorRequest request) {
        // Only the request's size percentage is forwarded, wrapped in a resize request.
        streamer.sendRequest(new ResizeMirrorRequestProcessor(request.getRequestEntity().getMirrorSizePercent()));
    }

    void restartVideoCodec() {
        logger.info("Restart Video Codec");
        currentMirrorInfo = null;
        streamer.sendRequest(new RestartCodecRequest());
    }

    void resetMirrorSession() {
        // Clears the app-wide mirroring flag before disconnecting the streamer.
        MirrorApplication.getInstance().setMirroring(false);
        streamer.disconnect();
    }

    void stopTargetScreen() {
        logger.info("Stop Target Mirror Screen");
        streamer.sendRequest(new StopMirrorRequest());
    }

}
