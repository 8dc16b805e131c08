/*
 * Runs a TCP server for the TV side of screen mirroring and routes each accepted connection by its
 * first text line. Control connections get a packet handler wired back to this class, audio and
 * mic-audio connections get handlers that feed the audio frame pool, and anything else is answered
 * as a small HTTP request for pairing, stopping or cancelling. init starts the accept thread, and
 * destroy stops it along with every handler. Status changes go to registered listeners, and a
 * semaphore lets network changes and pair replies wake the accept loop early after an accept
 * failure. Pairing spans two threads: the request socket is held until a reply event arrives over
 * EventBus.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.analytics.model.EventConnectFail;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.tv.socket.impl.PackageEntityListener;
import com.obtazo.swiftlink.mirror.tv.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.tv.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.mirror.tv.util.AppUtil;
import com.obtazo.swiftlink.mirror.tv.util.Constants;
import com.obtazo.swiftlink.mirror.tv.util.DeviceInfo;
import com.obtazo.swiftlink.mirror.tv.util.Events;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The same instance listens for the control handler's packets and exit, and for connectivity and
 * hotspot changes. Audio handlers are given the frame pool as their listener instead of this
 * instance, so their packets do not come through these callbacks.
 */
public class SocketCore implements
        PackageEntityListener, SocketThread.SocketThreadStatusListener, NetworkUtil.OnConnectivityChangedListener, NetworkUtil.OnApChangedListener {
    private Logger mLogger = Logger.getLogger(this.getClass());
    /**
     * Upper bound, in milliseconds (30 s), on how long the accept loop pauses after an accept
     * failure before it retries. notifyEvent can end the pause sooner.
     */
    private final long RECONNECT_INTERVAL = 30000L;
    private ServerSocket mServerSocket;
    /**
     * Not a constant: it is incremented before each server socket creation. The first socket binds
     * 6001, and each recreation moves one port up (6002, 6003, ...). getPort reports the bound
     * value.
     */
    private int DEFAULT_PORT = 6000;
    private AcceptThread mAcceptThread;
    /**
     * Gates the accept loop and both send methods. It is set before the accept thread starts and
     * cleared before that thread is stopped.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    /**
     * Copy-on-write so that reportStatus can iterate while listeners register or unregister from
     * other threads. The set also drops duplicates.
     */
    private final CopyOnWriteArraySet<SocketStatusListener> mStatusListeners = new CopyOnWriteArraySet<>();
    /**
     * Current control-connection handler, replaced or cleared only while holding
     * mSocketHandlerLock. It is null while no phone is connected.
     */
    private SocketHandler mSocketHandler;
    /**
     * Single worker thread: received entities and feedback callbacks run one at a time in
     * submission order, off the thread that delivered them.
     */
    private final Executor mReceivedRequestExecutor = Executors.newFixedThreadPool(1);
    /**
     * Port actually bound, 0 until the first server socket is created.
     */
    private AtomicInteger mPort = new AtomicInteger(0);
    /**
     * Last values passed to reportStatus, replayed to each newly registered listener.
     */
    private AtomicReference<SocketStatus> mSocketStatus = new AtomicReference<SocketStatus>(SocketStatus.Idle);
    private AtomicReference<SocketError> mSocketError = new AtomicReference<SocketError>(SocketError.Ok);
    /**
     * Starts with no permits. Each notifyEvent adds one and each waitEvent consumes one, so a
     * wakeup sent while the accept loop is not waiting is kept and ends a later wait at once.
     */
    private Semaphore mSemaphore = new Semaphore(0);
    /**
     * Outgoing requests and responses for the control connection. Sent requests are looked up here
     * again when their feedback arrives.
     */
    private RequestRepository mRequestRepository = new RequestRepository(this);
    /**
     * Shared by the audio and mic-audio handlers; a new connection of either kind clears it.
     */
    private RequestRepository mAudioRequestRepository = new RequestRepository(this);
    /**
     * Separate locks let the three handler slots be replaced independently of one another.
     */
    private final Object mSocketHandlerLock = new Object();
    private final Object mAudioSocketHandlerLock = new Object();
    private final Object mMicAudioSocketHandlerLock = new Object();

    private NetworkUtil mNetworkUtil = NetworkUtil.getInstance();

    private static int result = -1;
    private AudioFramePool mAudioFramePool;
    private static String fromIp;
    private AudioSocketHandler mAudioSocketHandler;
    private AudioSocketHandler mMicAudioSocketHandler;

    public static interface SocketStatusListener {
        public void onSocketStatusChanged(SocketStatus status, SocketError error);
    }

    public SocketStatus getStatus() {
        return mSocketStatus.get();
    }

    public SocketError getError() {
        return mSocketError.get();
    }

    public int getPort() {
        return mPort.get();
    }

    /**
     * A newly added listener gets the current status and error at once, on the caller's thread, so
     * it need not poll. Null and repeated listeners are ignored.
     */
    public void registerStatusListener(SocketStatusListener listener) {
        if (null != listener && !mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
            listener.onSocketStatusChanged(getStatus(), getError());
        }
    }

    public void unregisterStatusListener(SocketStatusListener listener) {
        if (null != listener) {
            mStatusListeners.remove(listener);
        }
    }

    /**
     * Dropped without notice when the core is stopped or no control connection exists. Otherwise
     * the request is queued in the repository and the handler is woken to send it. Holding the
     * lock keeps the handler from being swapped between the null check and the notify.
     */
    public void sendRequest(RequestProcessor request) {
        if (mIsRunning.get()) {
            synchronized (mSocketHandlerLock) {
                if (null != mSocketHandler) {
                    mRequestRepository.addRequest(request);
                    mSocketHandler.notifyEvent();
                }
            }
        }
    }

    /**
     * Same path as sendRequest, but queued as a response; used for replies produced by received
     * processors.
     */
    public void sendResponse(RequestProcessor request) {
        if (mIsRunning.get()) {
            synchronized (mSocketHandlerLock) {
                if (null != mSocketHandler) {
                    mRequestRepository.addResponse(request);
                    mSocketHandler.notifyEvent();
                }
            }
        }
    }

    /**
     * Synchronized on this, as destroy is, so the two cannot interleave, and calling it again
     * while running does nothing. mIsRunning is set before the thread starts so that the loop
     * condition holds on its first check.
     */
    public void init() {
        synchronized (this) {
            if (!mIsRunning.get()) {
                mLogger.debug("init start");
                mIsRunning.set(true);
                mAcceptThread = new AcceptThread();
                mAcceptThread.setName("SocketServer-Thread");
                mAcceptThread.start();
                mNetworkUtil.registerOnConnectivityChangedListener(this, true);
                mNetworkUtil.registerOnApChangedListener(this, true);
                mLogger.debug("init end");
            }
        }
    }

    /**
     * Clearing mIsRunning first lets the accept loop exit at its next check.
     */
    public void destroy() {
        synchronized (this) {
            if (mIsRunning.get()) {
                mLogger.debug("destroy start");
                mIsRunning.set(false);
                if (mAcceptThread.isAlive()) {
                    mLogger.debug("join accept thread start");
                    try {
                        // Closing the server socket makes a blocked accept() throw, which
                        // interrupting the thread alone does not do. The interrupt that follows
                        // then breaks a pending waitEvent, so the loop sees mIsRunning as false.
                        if(mServerSocket != null ){
                            mServerSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    mAcceptThread.interrupt();
                    try {
                        // Waits at most 2 s; if the thread is still running after that, teardown
                        // carries on anyway.
                        mAcceptThread.join(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mLogger.debug("join accept thread end");
                }
                // Handlers are stopped with false, the flag value used when no replacement handler
                // follows.
                stopSocketHandler(false);
                stopAudioSocketHandler(false);
                stopMicAudioSocketHandler(false);
                mNetworkUtil.unregisterOnConnectivityChangedListener(this);
                mNetworkUtil.unregisterOnApChangedListener(this);
                mLogger.debug("destroy end");
            }
        }
    }

    public static String getFromIp() {
        return fromIp;
    }

    public static void setFromIp(String fromIp) {
        SocketCore.fromIp = fromIp;
    }

    /**
     * Drops only the control connection. Audio handlers and the server socket stay up, and status
     * returns to Accepting for the next phone.
     */
    public void disconnect() {
        mLogger.debug("disconnect");
        stopSocketHandler(false);
        reportStatus(SocketStatus.Accepting);
    }

    /**
     * isStopBeforeCreate is passed through to the handler and is true when a new handler is about
     * to replace this one. Listeners are cleared before stop so the handler stops calling back
     * into this core. The field is nulled inside the lock, so sendRequest cannot reach a stopped
     * handler.
     */
    private void stopSocketHandler(boolean isStopBeforeCreate) {
        synchronized (mSocketHandlerLock) {
            if (null != mSocketHandler) {
                mLogger.debug("stopSocketHandler");
                mSocketHandler.setPackageEntityListener(null);
                mSocketHandler.setSocketThreadStatusListener(null);
                mSocketHandler.stop(isStopBeforeCreate);
                mSocketHandler = null;
            }
        }
    }

    /**
     * Same teardown as stopSocketHandler, applied to the app-audio handler under its own lock.
     */
    private void stopAudioSocketHandler(boolean isStopBeforeCreate) {
        mLogger.debug("stopAudioSocketHandler  ");
        synchronized (mAudioSocketHandlerLock) {
            if (null != mAudioSocketHandler) {
                mAudioSocketHandler.setPackageEntityListener(null);
                mAudioSocketHandler.setSocketThreadStatusListener(null);
                mAudioSocketHandler.stop(isStopBeforeCreate);
                mAudioSocketHandler = null;
                mLogger.debug("mAudioSocketHandler stopped");
            }
        }
        mLogger.debug("stopAudioSocketHandler  end");
    }

    /**
     * Same teardown, applied to the mic-audio handler under its own lock.
     */
    private void stopMicAudioSocketHandler(boolean isStopBeforeCreate) {
        mLogger.debug("stopMicAudioSocketHandler  ");
        synchronized (mMicAudioSocketHandlerLock) {
            if (null != mMicAudioSocketHandler) {
                mMicAudioSocketHandler.setPackageEntityListener(null);
                mMicAudioSocketHandler.setSocketThreadStatusListener(null);
                mMicAudioSocketHandler.stop(isStopBeforeCreate);
                mMicAudioSocketHandler = null;
                mLogger.debug("mMicAudioSocketHandler stopped");
            }
        }
        mLogger.debug("mMicAudioSocketHandler  end");
    }

    private void reportStatus(SocketStatus status) {
        reportStatus(status, SocketError.Ok);
    }

    /**
     * Listeners run synchronously on the reporting thread, which may be the accept thread, a
     * per-connection thread or a handler thread. A slow listener delays that thread.
     */
    private void reportStatus(SocketStatus status, SocketError error) {
        mSocketStatus.set(status);
        mSocketError.set(error);
        for (SocketStatusListener listener : mStatusListeners) {
            listener.onSocketStatusChanged(status, error);
        }
    }

    /**
     * Called when the control handler's thread ends. Ok and TargetClosed count as a normal end and
     * return the status to Accepting. Any other error is reported as Disconnected with that error
     * and also sent as an analytics event.
     */
    @Override
    public void onSocketThreadExited(SocketError error) {
        if (SocketError.Ok == error || SocketError.TargetClosed == error) {
            reportStatus(SocketStatus.Accepting);
        } else {
            reportStatus(SocketStatus.Disconnected, error);
            NeroAnalyticsManager.getInstance().sendEvent(
                    new EventConnectFail().toJson(),
                    4
            );
        }
    }

    /**
     * Feedback entities answer earlier requests: their request id looks up the sent request, whose
     * onResult then runs on the executor. Other types get a processor from the factory, chosen by
     * type, and its reply, if any, goes back out through sendResponse. Unparseable feedback, empty
     * ids, unknown ids and unknown types are logged and dropped.
     */
    @Override
    public void onPackageEntityReceived(final PackageProto.PackageEntity entity, final boolean isFromTcp) {
        final PackageProto.EntityType type = entity.getType();
        if (PackageProto.EntityType.Feedback == type) {
            try {
                final PackageProto.FeedbackEntity feedbackEntity = PackageProto.FeedbackEntity.parseFrom(entity.getContent());
                final byte[] requestIdBytes = feedbackEntity.getRequestId().toByteArray();
                // An unset protobuf bytes field reads as an empty ByteString, so length 0 is the
                // case of a missing id.
                if (null != requestIdBytes && requestIdBytes.length > 0) {
                    mLogger.debug("Get feedback, request id:" + AppUtil.getUUIDString(requestIdBytes)
                            + " type:" + feedbackEntity.getType()
                            + " error:" + feedbackEntity.getError()
                            + " message:" + feedbackEntity.getMessage());
                    final RequestProcessor request = mRequestRepository.getAndRemoveSentRequestById(requestIdBytes);
                    if (null != request) {
                        mReceivedRequestExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                request.onResult(feedbackEntity);
                            }
                        });
                    } else {
                        mLogger.warn("No corresponding sent request");
                    }
                } else {
                    mLogger.error("Empty request id in feedback:" + feedbackEntity.toString());
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                mLogger.error("Parse feedback entity failed:" + e.getMessage());
            }
        } else {
            final ReceivedProcessor receivedProcessor = ReceivedProcessorFactory.createReceivedProcessor(type);
            if (null != receivedProcessor) {
                // Processing runs on the executor so the thread that delivered the packet is not
                // held up by it.
                mReceivedRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestProcessor response = receivedProcessor.onReceived(entity, isFromTcp);
                        if (null != response) {
                            sendResponse(response);
                        }
                    }
                });
            } else {
                mLogger.error("Invalid received processor type:" + type);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, int type, String ssid, String ip) {
        // Only a LAN connection wakes the accept loop, cutting short its 30 s retry pause.
        if (mNetworkUtil.isLAN()) {
            notifyEvent();
        }
    }

    @Override
    public void onApStatusChanged(boolean isEnabled, String ssid, String ip) {
        // A hotspot being switched on also wakes the loop.
        if (isEnabled) {
            notifyEvent();
        }
    }
    /**
     * Audio and mic-audio handlers get this pool as their packet listener when they are created,
     * so it must be set before those connections arrive. Handlers already running keep the value
     * they were given.
     */
    public void setAudioFramePool(AudioFramePool mAudioFramePool){
        this.mAudioFramePool = mAudioFramePool;
    }

    /**
     * Runs the server loop on its own thread. It is registered on EventBus while running, so pair
     * replies reach onPostResponseEvent only between thread start and exit.
     */
    private class AcceptThread extends Thread {

        @Override
        public void run() {
            try {
                EventBus.getDefault().register(this);
                mLogger.debug("AcceptThread start");
                while (mIsRunning.get()) {
                    mLogger.debug("AcceptThread start:" + DEFAULT_PORT);
                    // 初始化Socket
                    if (null == mServerSocket || mServerSocket.isClosed()) {
                        // The port moves up before every creation, including after a failed bind,
                        // so a port that could not be bound is skipped on the next pass.
                        DEFAULT_PORT += 1;
                        mLogger.debug("create mServerSocket");
                        // Idle is reported while no socket is listening. It turns into Accepting
                        // below once a socket exists.
                        reportStatus(SocketStatus.Idle);
                        try {
                            mServerSocket = new ServerSocket(DEFAULT_PORT);
                            mPort.set(mServerSocket.getLocalPort());
                            mLogger.debug("Server socket created, port:" +mPort.get());
                        } catch (IOException ex) {
                            // On failure mServerSocket keeps its old value. If that value is null,
                            // the loop reports SelfNetworkDown and tries the next port straight
                            // away. If it is the old closed socket, accept() fails and the loop
                            // takes the timed wait.
                            mLogger.error( "new ServerSocket:" + ex);
                        }
                    }
                    // 接收客户端请求
                    if (null != mServerSocket) {
                        mLogger.debug("null != mServerSocket");
                        // Accepting is reported only from Idle, so a Connected or Disconnected
                        // state is not overwritten each time the loop comes back here after an
                        // accept.
                        if (getStatus() == SocketStatus.Idle) {
                            reportStatus(SocketStatus.Accepting);
                        }
                        try {
                            mLogger.info("Trying to get info");
                            final Socket socket = mServerSocket.accept(); // 当没有客户端连接时，此处会一直阻塞。
                            // Each accepted socket is handled on its own short-lived thread, so
                            // the loop can accept the next connection at once. That thread decides
                            // the connection's role from its first line.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mLogger.info("mServerSocket.accept()");
                                    try {
                                        socket.setKeepAlive(true);// 侦测连接状态
                                    } catch (SocketException e) {
                                        mLogger.error("socket.close:" + e.toString());
                                    }
                                    // A single buffered stream is read for the first line and then
                                    // handed on to the handler, so bytes it has already buffered
                                    // past that line are not lost.
                                    BufferedInputStream is = null;
                                    try {
                                        is = new BufferedInputStream(socket.getInputStream());
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                        mLogger.error("socket  BufferedInputStream:" + e1.toString());
                                    }
                                    SocketCore.setFromIp(socket.getInetAddress().toString().replace("/", ""));
                                    // The first line is the handshake: "ScreenMirror:<id>", an
                                    // audio prefix, or an HTTP request line such as "GET /pair
                                    // HTTP/1.1".
                                    String info = readLine(is);
                                    mLogger.info("got info: " + info);
                                    if (info.startsWith("ScreenMirror")) {
                                        // "ScreenMirror:Phone" splits into ["ScreenMirror",
                                        // "Phone"]. Only client[1] is used, so anything after a
                                        // second colon is ignored.
                                        String[] client = info.split("\\:");
                                        if (client.length < 2) {
                                            mLogger.error("Invalid connection info:" + info);
                                            try {
                                                socket.close();
                                            } catch (IOException e) {
                                                mLogger.error("socket.close:" + e.toString());
                                            }
                                            return;
                                        }
                                        MirrorStatus status = MirrorManager.getInstance().getMirrorStatus();
                                        // The shown device name is replaced only when no mirroring
                                        // session is running.
                                        if(MirrorManager.getInstance().getMirrorStatus()!= MirrorStatus.Mirroring){
                                            MirrorManager.getInstance().setMirrorDeviceName(client[1]);
                                        }
                                        mLogger.debug("Create socket connection, id:" + client[1]);
                                        mLogger.debug("stop ScreenMirror socket before create new one");
                                        // A new control connection replaces the old one
                                        // unconditionally. The old handler is stopped and the
                                        // repository cleared before the new handler is created, so
                                        // the new handler starts with a cleared repository.
                                        stopSocketHandler(true);
                                        mRequestRepository.clear();
                                        synchronized (mSocketHandlerLock) {
                                            mSocketHandler = new SocketHandler(socket, is, mRequestRepository,info);// 创建socket处理对象
                                            mSocketHandler.setPackageEntityListener(SocketCore.this);
                                            mSocketHandler.setSocketThreadStatusListener(SocketCore.this);
                                            mSocketHandler.start();
                                        }
                                        mLogger.debug("socket start successfully");
                                        // Connected is reported after the handler starts; the
                                        // handler's later exit comes back through
                                        // onSocketThreadExited.
                                        reportStatus(SocketStatus.Connected);
                                    } else if (info.startsWith("AudioMirror") || info.startsWith("AppAudioMirror")) {
                                        mLogger.debug("stop AppAudioMirror socket before create new one");
                                        stopAudioSocketHandler(true);
                                        mAudioRequestRepository.clear();
                                        synchronized (mAudioSocketHandlerLock) {
                                            mAudioSocketHandler = new AudioSocketHandler(socket, is, mAudioRequestRepository,info);
                                            mAudioSocketHandler.setPackageEntityListener(mAudioFramePool);// 接收到数据的回调
                                            mAudioSocketHandler.start();
                                        }
                                    } else if (info.startsWith("MicAudioMirror")) {
                                        mLogger.debug("stop MicAudio socket before create new one");
                                        stopMicAudioSocketHandler(true);
                                        mAudioRequestRepository.clear();
                                        synchronized (mMicAudioSocketHandlerLock) {
                                            mMicAudioSocketHandler = new AudioSocketHandler(socket, is, mAudioRequestRepository,info);
                                            mMicAudioSocketHandler.setPackageEntityListener(mAudioFramePool);// 接收到数据的回调
                                            mMicAudioSocketHandler.start();
                                        }
                                    } else {
                                        // Any other first line is treated as an HTTP request line.
                                        mLogger.info("Receive http request:" + info);
                                        PrintWriter writer = null;
                                        try {
                                            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Pair request: its reply waits for a decision, so this
                                        // socket is stored instead of being closed.
                                        if (info.startsWith("GET") && info.toLowerCase().contains("/pair")) {

                                            mLogger.debug("Receive http request, pair info: " + info);
                                            // Reads the rest of the headers, and a body if
                                            // Content-Length gives one, from the same stream.
                                            String remainheadinfo = readInfo(is);
                                            String[] headers = remainheadinfo.split("\r\n");
                                            String id = null,name = null,type = null;
                                            // Matching uses contains, so a later line containing
                                            // the same text overwrites an earlier one. Device-Id
                                            // is checked before Type, and Type before Name.
                                            for (String header : headers) {
                                                if (header.contains("Device-Id")) {
                                                    id = header;
                                                }else if (header.contains("Type")) {
                                                    type = header;
                                                } else if (header.contains("Name")) {
                                                    name = header;
                                                }
                                            }

                                            // Decoding runs on the whole header line: "Name:
                                            // Living%20Room" becomes "Name: Living Room". A
                                            // missing or malformed name becomes "", which fails
                                            // the length check below.
                                            name = toURLDecoder(name);

                                            mLogger.info("get NAME :" + name);

                                            // Splitting on ": " puts the value at index 1, e.g.
                                            // "Device-Id: abc" gives ["Device-Id", "abc"]. A
                                            // request without a usable id or name is closed with
                                            // no reply.
                                            String[] ids = id != null ? id.split("\\: ") : new String[0];
                                            String[] names = name != null ? name.split("\\: ") : new String[0];
                                            if (ids.length > 1 && names.length > 1) {
                                                String[] types = type != null ? type.split("\\: ") : new String[0];
                                                // A missing or non-numeric Type leaves typeint at 0;
                                                // a missing Type gives an empty array, and that
                                                // index error is caught here too.
                                                int typeint = 0;
                                                try {
                                                    typeint = Integer.parseInt(types[1]);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                mLogger.info("name : " + name + "    <----->    " + names[1]);
                                                // Only one pair request is held at a time. Any
                                                // earlier pending request is first answered with a
                                                // deny and closed, and then this socket becomes the
                                                // pending one.
                                                synchronized (mPairLock) {
                                                    try {
                                                        String responseInfo = getDenyInfo();
                                                        pairResponse(responseInfo);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    pairPrintWriter = writer;
                                                    pairsocket = socket;
                                                }
                                                // Whoever handles PairDeviceEvent decides; the
                                                // answer comes back as a PairDeviceResponseEvent
                                                // handled by onPostResponseEvent.
                                                EventBus.getDefault().post(new Events.PairDeviceEvent(Events.EventRequest.PAIR, new DeviceInfo(names[1].toString(),ids[1], typeint)));

                                            } else {
                                                try {
                                                    socket.close();
                                                } catch (IOException e) {
                                                    mLogger.error("socket.close:" + e.toString());
                                                }
                                            }
                                        } else {
                                            // A stop is posted only when the headers or body
                                            // contain the current mirroring device's name,
                                            // compared case-insensitively, e.g. a body naming
                                            // "Phone" matches a current name of "phone".
                                            if (info.startsWith("POST") && info.toLowerCase().contains("/stop")) {
                                                String remainheadinfo = readInfo(is);
                                                String currentName = MirrorManager.getInstance().getMirrorDeviceName();
                                                if(remainheadinfo!=null && MirrorManager.getInstance().getMirrorDeviceName() != null && remainheadinfo.toLowerCase().contains(currentName.toLowerCase())) {
                                                    EventBus.getDefault().post(new Events.MirrorStopEvent());
                                                }
                                            }
                                            // This check runs after the stop check, and both fall
                                            // through to the same 200 reply.
                                            if(info.startsWith("POST") && info.toLowerCase().contains("/paircancelled")){
                                                EventBus.getDefault().post(new Events.PairCancelEvent());
                                            }
                                            // Every non-pair HTTP request gets the same JSON
                                            // status body, and then the socket is closed.
                                            String contentbody = getBody();
                                            // Content-Length counts chars; the body holds only
                                            // fixed text and digits, so that equals its byte
                                            // count.
                                            String responseBuilder = "HTTP/1.1 200 Ok\r\n" +
                                                    "Server: AndroidWebServer/1.0\r\n" +
                                                    "Content-Length: " + contentbody.length() + "\r\n" +
                                                    "Content-Type: application/json\r\n" +
                                                    "Connection: Close\r\n\r\n";
                                            if (writer != null) {
                                                writer.print(responseBuilder);
                                                writer.print(contentbody);
                                                writer.flush();
                                            }
                                            try {
                                                socket.close();
                                            } catch (IOException e) {
                                                mLogger.error("socket.close:" + e.toString());
                                            }
                                            mLogger.debug("socket closed successfully info : " + contentbody);
                                        }
                                    }
                                }
                            }).start();
                        } catch (Exception ex) {
                            // Reached when accept() fails, including when destroy closes the
                            // server socket. The loop then waits up to RECONNECT_INTERVAL or until
                            // notifyEvent, and checks mIsRunning again.
                            mLogger.error("SelfNetworkDown AcceptThread Exception:" + ex.toString());
                            reportStatus(SocketStatus.Idle, SocketError.SelfNetworkDown);
                            waitEvent(RECONNECT_INTERVAL);
                        }
                    } else {
                        mLogger.debug("SelfNetworkDown mSocketServer == null");
                        reportStatus(SocketStatus.Idle, SocketError.SelfNetworkDown);
                    }
                }
                mLogger.debug("AcceptThread exit");
            } catch (Exception ex) {
                mLogger.error("Exception" + ex.toString());
            } finally {
                // Unregistering in finally stops EventBus from delivering to this thread object
                // after it ends, even when the loop throws.
                EventBus.getDefault().unregister(this);
            }
        }

        /**
         * On SDK 30 this yields {"code":0,"msg":"OK",
         * "result":{"os_version":"30","client_type":N}}, with N the TV client type number.
         */
        private String getBody() {
            StringBuilder body = new StringBuilder();
            String result = "{\"os_version\":\"" + Build.VERSION.SDK_INT
                    + "\",\"client_type\":" + ScreenMirrorProto.ClientType.TV.getNumber()
                    + "}";

            body.append("{ \"code\":0,");
            body.append("\"msg\":\"OK\", ");
            body.append("\"result\":" + result);
            body.append("}");
            return body.toString();
        }

        /**
         * Accept body: pair_result "1" plus this TV's identity and name. The name is
         * percent-encoded when it is not plain printable ASCII.
         */
        private String getAgreeInfo() throws UnsupportedEncodingException {
            String deviceName = getValueEncoded(MirrorApplication.getInstance().getDeviceName());
            String result = "{\"pair_result\":\"" + "1"
                    + "\",\"Device-Id\":\"" + MirrorApplication.getInstance().getDeviceIdentity()
                    + "\",\"Device-Name\":\"" + deviceName
                    + "\"}";
            StringBuilder body = new StringBuilder();
            body.append("{ \"code\":0,");
            body.append("\"msg\":\"null\", ");
            body.append("\"result\":" + result);
            body.append("}");
            return body.toString();
        }

        /**
         * Same shape as getAgreeInfo but with pair_result "0"; it is also sent to a pending
         * request that a newer one pushes out.
         */
        private String getDenyInfo() throws UnsupportedEncodingException {
            String deviceName = getValueEncoded(MirrorApplication.getInstance().getDeviceName());
            String result = "{\"pair_result\":\"" + "0"
                    + "\",\"Device-Id\":\"" + MirrorApplication.getInstance().getDeviceIdentity()
                    + "\",\"Device-Name\":\"" + deviceName
                    + "\"}";
            StringBuilder body = new StringBuilder();
            body.append("{ \"code\":0,");
            body.append("\"msg\":\"null\", ");
            body.append("\"result\":" + result);
            body.append("}");
            return body.toString();
        }

        /**
         * EventBus runs this on its background pool (ASYNC), so the socket write does not run on
         * the poster's thread. Agree and Paired both send the accept body, and every other code
         * sends the deny body. With no pending pair socket, pairResponse does nothing.
         */
        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onPostResponseEvent(final Events.PairDeviceResponseEvent responseEvent) throws IOException {
            mLogger.debug("onPostResponseEvent");
            String responseInfo = null;
            if (responseEvent.responseCode == Events.EventResponse.Agree || responseEvent.responseCode == Events.EventResponse.Paired) {
                responseInfo = getAgreeInfo();
            } else {
                responseInfo = getDenyInfo();
            }

            pairResponse(responseInfo);
        }
    }

    /**
     * Writer and socket of the pending pair request, stored and cleared under mPairLock.
     */
    PrintWriter pairPrintWriter;
    Socket pairsocket;
    private final Object mPairLock = new Object();

    /**
     * Answers the pending pair request once: after writing, it closes the socket and clears both
     * fields, so a second reply finds nothing to send. notifyEvent then adds a semaphore permit.
     */
    private void pairResponse(String responseInfo) throws IOException {
        synchronized (mPairLock) {
            if(pairPrintWriter != null) {
                // Content-Length uses the string's char count, which matches the UTF-8 byte count
                // while the body is ASCII; getValueEncoded keeps the device name part ASCII.
                String http200 = "HTTP/1.1 200 Ok\r\n" +
                        "Server: AndroidWebServer/1.0\r\n" +
                        "Content-Length: " + responseInfo.length() + "\r\n" +
                        "Content-Type: application/json; charset=utf-8 \r\n" +
                        "Connection: Close\r\n\r\n";
                pairPrintWriter.print(http200);
                pairPrintWriter.print(responseInfo);
                pairPrintWriter.flush();
                pairsocket.close();
                pairPrintWriter = null;
                pairsocket = null;
                notifyEvent();
            }
        }
    }

    /**
     * Returns the text "null" for null and drops newlines. If any char left is below 32 or above
     * 126, the whole string is percent-encoded as UTF-8, so "Café" becomes "Caf%C3%A9" and spaces
     * become "+". Plain printable ASCII such as "Living Room" is returned unchanged.
     */
    private static String getValueEncoded(String value) throws UnsupportedEncodingException {
        if (value == null) return "null";
        value = value.replace("\n", "");
        int length = value.length();
        boolean isASCII = true;
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c <= 31 || c >= 127) {
                isASCII = false;
                break;
            }
        }

        if (!isASCII) {
            // Try to encode the string to %-encoding
            value = URLEncoder.encode(value, "UTF-8");
        }
        return value;
    }

    /**
     * Reads header lines up to the blank line that ends them, keeping each with CRLF. It then
     * reads Content-Length bytes of body, or up to end of stream, e.g. "Content-Length: 12"
     * appends 12 body bytes as ASCII. Errors are swallowed and whatever was read so far is
     * returned; the result is null only for a null stream.
     */
    private String readInfo(BufferedInputStream bis) {
        mLogger.info("start readInfo");
        if (null == bis) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        byte[] b2;
        try {

            String line;
            int contentLength = 0;
            // readLine returns "" both for the blank line and at end of stream, so either one ends
            // the header loop.
            while ((line = readLine(bis)) != null && !line.isEmpty()) {
                sb.append(line).append("\r\n");
                if (line.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so the rest of the line is the
                    // number; the prefix match ignores case.
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            }
            b2 = new byte[contentLength];
            int off = 0;
            // read can return fewer bytes than asked for, so this loops until the count is met or
            // -1 signals end of stream.
            while (off < contentLength) {
                int n = bis.read(b2, off, contentLength - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            sb.append(new String(b2, 0, off, StandardCharsets.US_ASCII));
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        mLogger.info("end readInfo");
        return sb.toString();
    }


    /**
     * Reads one byte at a time, so the stream is not consumed beyond the line end. It stops at
     * '\n', a NUL byte, end of stream, or once the text exceeds Constants.MAX_FIRST_LINE_LENGTH,
     * and it drops '\r'. "GET /stop HTTP/1.1\r\n" gives "GET /stop HTTP/1.1". The result is null
     * only for a null stream.
     */
    private String readLine(BufferedInputStream bis) {
        if (null == bis) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        byte[] b2;
        try {
            do {
                try {
                    b2 = new byte[1];
                    // At end of stream, read returns -1 and leaves the fresh zero byte in place,
                    // which the NUL check below treats as the end of the line.
                    bis.read(b2, 0, 1);  //保持读取到\n为止。
                    // Each byte is decoded on its own as US-ASCII, so bytes above 127 become the
                    // replacement character.
                    String value = new String(b2,StandardCharsets.US_ASCII);

                    //以下代码作用是解析从 建立连接后第一行非\r\n, 直到最近的 \r\n
                    if (b2[0] == '\n' || b2[0] == '\0') {
                        break;
                    } else if (b2[0] != '\r') {
                        sb.append(value);
                    }

                    if (sb.length() > Constants.MAX_FIRST_LINE_LENGTH) {//超过最大长度时停止读取
                        break;
                    }
                } catch (Exception ex) {
                    mLogger.error("read Exception:" + ex.toString());
                    break;
                }
            } while (true);

        } catch (Exception e) {
            mLogger.error("readLine Exception:" + e.toString());
        }

        return sb.toString();
    }

    /**
     * Releases one permit. It is called on network changes and after a pair reply, and any thread
     * may call it.
     */
    public void notifyEvent() {
        mSemaphore.release();
    }

    /**
     * A positive timeout bounds the wait; zero or less waits until notifyEvent. An interrupt, such
     * as the one destroy sends, ends the wait early.
     */
    private void waitEvent(long timeout) {
        try {
            if (timeout > 0L) {
                mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                mSemaphore.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input gives "". A malformed %-sequence also gives "", because the
     * IllegalArgumentException is caught, and '+' decodes to a space. The bytes-to-UTF-8 round
     * trip leaves the text unchanged when the default charset is UTF-8, as on Android.
     */
    public static String toURLDecoder(String value) {
        if (null == value || value.equals("")) {
            return "";
        }
        String result = "";
        try {
            result = URLDecoder.decode(new String(value.getBytes(), "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }


    public void notifyPairDeviceResponse(boolean paired){
    }
}
