/*
 * Runs a TCP server and sorts each accepted connection by its first line. Screen-mirror control
 * channels go to a SocketHandler, audio and microphone channels go to AudioSocketHandlers, and
 * everything else is parsed as a small HTTP request. HTTP requests are routed to cloud-token,
 * album device, file, setting, pairing, stop or device-info handling. init starts the accept
 * thread and the network listeners, destroy stops them, and wake releases a semaphore that cuts
 * short the retry wait after accept fails. Connection state and reason are kept in atomics and
 * pushed to registered StateListeners on every change, while control packages are matched to
 * pending requests or handed to processors on one worker thread.
 */
package app.socket;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.AgreeInfo;
import com.obtazo.swiftlink.mirror.entity.CurrentDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumSettingManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

import app.mirror.MirrorState;
import app.device.CloudAccountStorage;
import app.message.PackageListener;
import app.message.PackageProcessor;
import app.message.ProtocolPackage;
import app.util.AppConstants;
import app.util.AuthResult;
import app.util.CommonUtils;
import app.util.ConsentHolder;
import app.util.EmptyPlaceholder;
import app.util.JsonUtils;
import app.util.NetworkUtil;
import app.util.PairEvent;
import app.util.PairInfo;
import app.util.PairType;
import app.util.StopEvent;

/**
 * Plays four callback roles: PackageListener for packages from the control handler, CloseListener
 * for the end of that handler, and the two NetworkUtil listeners, whose events only call wake.
 */
public class SocketCore implements PackageListener,
		SocketThread.CloseListener, NetworkUtil.ConnectivityListener, NetworkUtil.HotspotListener {

	/**
	 * Milliseconds the accept loop waits after accept throws before it tries again; wake ends the
	 * wait early.
	 */
	private final long connectTimeout = 30 * 1000;
	/**
	 * Incremented before every bind attempt, so the first server socket listens on 6001 and each
	 * rebind or failed bind moves one port higher.
	 */
	private int port = 6000;
	private Logger log = Logger.getLogger(SocketCore.class.getSimpleName());
	private String tag = SocketCore.class.getSimpleName() +" D";
	private AtomicBoolean running = new AtomicBoolean(false);
	private NetworkUtil networkManager = NetworkUtil.getInstance();
	private final CopyOnWriteArraySet<StateListener> stateListeners = new CopyOnWriteArraySet<>();
	private ServerSocket serverSocket;
	private final Executor executor = Executors.newFixedThreadPool(1);
	/**
	 * Port the current server socket is bound to; it stays 0 until the first bind succeeds.
	 */
	private AtomicInteger localPort = new AtomicInteger(0);
	private AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.Idle);
	private AtomicReference<NetworkStatus> reason = new AtomicReference<>(NetworkStatus.Ok);
	private SocketHandler socketHandler;
	/**
	 * Starts with no permits and each wake adds one, so wakes that arrive before a wait are not
	 * lost and let that many later waits return at once.
	 */
	private Semaphore wakeSignal = new Semaphore(0);
	/**
	 * Repository for the control channel, holding outgoing requests that await feedback and queued
	 * responses; it is passed to each new SocketHandler.
	 */
	private RequestRepository pendingRequests = new RequestRepository(this);
	private final Object socketLock = new Object();
	private AcceptThread acceptThread;
	private AudioSocketHandler  audioHandler;
	private final Object pairLock = new Object();
	private final Object audioLock = new Object();
	/**
	 * Both the audio and the microphone handlers use this one repository, so a new connection on
	 * either channel calls failAll on what the other channel has queued too.
	 */
	private RequestRepository micPendingRequests = new RequestRepository(this);
	private AudioSocketHandler  micAudioHandler;
	private final Object micAudioLock = new Object();
	private AudioFrameReceiver requestHandler;
	/**
	 * Static, so it holds the peer address of the most recently accepted connection of any kind,
	 * shared by all instances.
	 */
	private static String clientIp;
	/**
	 * True while a pair request's socket is held open waiting for an answer; the pair branch reads
	 * it under pairLock.
	 */
	private boolean isPairingDevice = false;

	public static String getClientIp() {
		return clientIp;
	}

	/**
	 * Returns the literal text "null" for null input. Newlines are removed, and the string comes
	 * back unchanged if every char is printable ASCII (0x20 to 0x7e). Otherwise the whole string
	 * is URL-encoded as UTF-8, e.g. "Café TV" becomes "Caf%C3%A9+TV"; the space turns into a plus
	 * only because encoding took place.
	 */
	public static String encodeNonAscii(String str) throws UnsupportedEncodingException {
		if (str == null) {
			return "null";
		}
		str = str.replace("\n", "");
		int sz = str.length();
		for (int i = 0; i < sz; i++) {
			if (str.charAt(i) < 0x20 || str.charAt(i) >= 0x7f) {
				return URLEncoder.encode(str, "UTF-8");
			}
		}
		return str;
	}

	/**
	 * Reads the header byte by byte up to the blank line. A counter tracks consecutive CR or LF
	 * bytes and any other byte resets it, so only four in a row, as in CRLF CRLF, ends the read.
	 * The first three of those bytes are kept in the result, which callers trim. A zero byte also
	 * ends the read, which covers end of stream because read then leaves the fresh array at zero.
	 * Each byte is decoded alone as US-ASCII, so bytes above 0x7f become replacement characters.
	 */
	private String readHttpHeader(BufferedInputStream bis){
		if(bis == null){
			return null;
		}
		int contentLengthByte = 0;
		StringBuilder lineSb = new StringBuilder();
		try {
			while (true) {
				try {
					byte[] lineB = new byte[1];
					bis.read(lineB, 0, 1);
					String lineStr = new String(lineB, StandardCharsets.US_ASCII);
					int lineByte = lineB[0];
					if ('\n' == lineByte || '\r' == lineByte) {
						// found \r\n or \n
						contentLengthByte++;
					} else {
						contentLengthByte = 0;
					}

					if ( 4 == contentLengthByte || 0 == lineByte){
						break;
					}

					lineSb.append(lineStr);

					// Caps the header at AppConstants.CONNECT_TIMEOUT_MS characters, using that
					// constant as a length limit.
					if (lineSb.length() > AppConstants.CONNECT_TIMEOUT_MS) {
						break;
					}
				} catch (Exception e) {
					log.error("readHttpHeader(line) Exception:" + e.toString());
					break;
				}
			}

		} catch (Exception e) {
			log.error("readHttpHeader Exception:" + e.toString());
		}

		return lineSb.toString();
	}


	/**
	 * Ends the header by the same rules as readHttpHeader, but the bytes are collected first and
	 * decoded as one UTF-8 array, so multi-byte characters in the header come through intact.
	 */
	private String readHttpHeaderUtf8(BufferedInputStream bis){
		if(bis == null){
			return null;
		}
		int contentLengthByte = 0;
		StringBuilder lineSb = new StringBuilder();
		try {
			List<Byte> headerByteList = new ArrayList<>();
			while (true) {
				try {
					byte[] lineB = new byte[1];
					bis.read(lineB, 0, 1);
					int lineByte = lineB[0];
					if ('\n' == lineByte || '\r' == lineByte) {
						// found \r\n or \n
						contentLengthByte++;
					} else {
						contentLengthByte = 0;
					}

					if ( 4 == contentLengthByte || 0 == lineByte){
						break;
					}

					headerByteList.add(lineB[0]);

					if( headerByteList.size() > AppConstants.CONNECT_TIMEOUT_MS){
						break;
					}
				} catch (Exception e) {
					log.error("readHttpHeaderUTF8(line) Exception:" + e.toString());
					break;
				}
			}

			// Copies the boxed list into a primitive array for the String constructor.
			byte[] headerByteArr = new byte[headerByteList.size()];
			for(int i = 0; i < headerByteList.size(); i++){
				headerByteArr[i] = headerByteList.get(i);
			}

			lineSb.append(new String(headerByteArr, StandardCharsets.UTF_8));

		} catch (Exception e) {
			log.error("readHttpHeaderUTF8 Exception:" + e.toString());
		}

		return lineSb.toString();
	}



	/**
	 * Returns the header, trimmed and followed by one blank line, then appends a body of
	 * Content-Length bytes read one at a time and decoded as US-ASCII. A zero byte or end of
	 * stream ends the body read early. If Content-Length is absent, empty, zero or not a number,
	 * only the header part comes back, because the NumberFormatException is caught after the
	 * header was already appended. Example: "Content-Length: 5" with body "hello" yields the
	 * header, "\n\n", then "hello".
	 */
	private String readInfo(BufferedInputStream bis){
		Log.d(tag, "start readInfo");
		if(bis == null){
			return null;
		}
		StringBuilder lineSb = new StringBuilder();
		try {

			String allHeader = readHttpHeader(bis);
			String contentLengthStr = AlbumSettingManager.getHeaderValue(allHeader, "Content-Length");
			lineSb.append(allHeader.trim() + "\n" + "\n");

			if(contentLengthStr != null && !contentLengthStr.isEmpty()){
				int contentLengthI = Integer.valueOf(contentLengthStr);
				if(contentLengthI > 0){
					int byteCount = 0;
					ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
					while (true) {
						try {
							byte[] lineB = new byte[1];
							bis.read(lineB, 0, 1);
							if(lineB[0] == 0){
								break;
							}
							contentBytes.write(lineB[0]);

							byteCount++;
							// Stops at exactly Content-Length bytes, so nothing past the declared
							// body is taken from the stream.
							if(byteCount >= contentLengthI){
								break;
							}
						} catch (Exception e) {
							log.error("readInfo - read Exception:" + e.toString());
							break;
						}
					}
					lineSb.append((new String(contentBytes.toByteArray(), StandardCharsets.US_ASCII)));
				}
			}
		} catch (Exception e) {
			log.error("readInfo Exception:" + e.toString());
		}

		Log.d(tag, "end readInfo");
		return lineSb.toString();
	}


	/**
	 * Works like readInfo but uses readHttpHeaderUtf8 and decodes the body as UTF-8; file requests
	 * that are not chunk uploads are read this way.
	 */
	private String readInfoUtf8(BufferedInputStream bis){
		Log.d(tag, "start readInfoWithUTF8");
		if(bis == null){
			return null;
		}
		StringBuilder lineSb = new StringBuilder();
		try {
			String allHeader = readHttpHeaderUtf8(bis);
			String contentLengthStr = AlbumSettingManager.getHeaderValue(allHeader, "Content-Length");
			lineSb.append(allHeader.trim() + "\n" + "\n");

			if(contentLengthStr != null && !contentLengthStr.isEmpty()){
				int contentLengthI = Integer.valueOf(contentLengthStr);
				if(contentLengthI > 0){
					int byteCount = 0;
					ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
					while (true) {
						try {
							byte[] lineB = new byte[1];
							bis.read(lineB, 0, 1);
							if(lineB[0] == 0){
								break;
							}
							contentBytes.write(lineB[0]);

							byteCount++;
							if(byteCount >= contentLengthI){
								break;
							}
						} catch (Exception e) {
							log.error("readInfoWithUTF8 - read Exception:" + e.toString());
							break;
						}
					}
					lineSb.append((new String(contentBytes.toByteArray(), StandardCharsets.UTF_8)));
				}
			}
		} catch (Exception e) {
			log.error("readInfoWithUTF8 Exception:" + e.toString());
		}

		Log.d(tag, "end readInfoWithUTF8");
		return lineSb.toString();
	}


	/**
	 * Reads one line up to LF and drops CR bytes, so "GET / HTTP/1.1\r\n" yields "GET / HTTP/1.1";
	 * a zero byte or end of stream also ends the line. The accept branch uses it for the first
	 * line, which decides how a connection is handled.
	 */
	private String readLine(BufferedInputStream bis) {
		if(bis == null){
			return null;
		}

		StringBuilder lineSb = new StringBuilder();
		try {
			while (true) {
				try {
					byte[] lineB = new byte[1];
					bis.read(lineB, 0, 1);
					String lineStr = new String(lineB, StandardCharsets.US_ASCII);
					if(lineB[0] == '\n' || lineB[0] == 0){
						break;
					}else if(lineB[0] != '\r'){
						lineSb.append(lineStr);
					}

					if(lineSb.length() > AppConstants.CONNECT_TIMEOUT_MS){
						break;
					}
				} catch (Exception e) {
					log.error("read Exception:" + e.toString());
					break;
				}
			}
		} catch (Exception e) {
			log.error("readLine Exception:" + e.toString());
		}
		return lineSb.toString();
	}

	private void updateState(ConnectionState newState) {
		notifyState(newState, NetworkStatus.Ok);
	}

	/**
	 * Sets state before reason, then calls each listener on the caller's thread, which may be the
	 * accept thread, a per-connection thread or the thread calling onClosed. CopyOnWriteArraySet
	 * lets listeners be added or removed during the loop.
	 */
	private void notifyState(ConnectionState newState, NetworkStatus newReason) {
		state.set(newState);
		reason.set(newReason);
		for (StateListener listener : stateListeners) {
			listener.onStateChanged(newState, newReason);
		}
	}

	public static void setClientIp(String clientIp) {
		SocketCore.clientIp = clientIp;
	}

	/**
	 * Detaches receiver and exit listener before stopping, then clears the field inside audioLock,
	 * the same lock the accept branch holds while creating a replacement. force is true when a new
	 * audio connection replaces the old one and false from destroy.
	 */
	private void stopAudioHandler(boolean force){
		log.debug("stopAudioSocketHandler  ");
		synchronized(audioLock) {
			if (null != audioHandler) {
				audioHandler.setReceiver(null);
				audioHandler.setExitListener(null);
				audioHandler.stop(force);
				audioHandler = null;
				log.debug("mAudioSocketHandler stopped");
			}
		}
		log.debug("stopAudioSocketHandler  end");
	}

	/**
	 * Works like stopAudioHandler for the microphone handler under micAudioLock.
	 */
	private void stopMicAudioHandler(boolean force){
		log.debug("stopMicAudioSocketHandler  ");
		synchronized(micAudioLock) {
			if (null != micAudioHandler) {
				micAudioHandler.setReceiver(null);
				micAudioHandler.setExitListener(null);
				micAudioHandler.stop(force);
				micAudioHandler = null;
				log.debug("mMicAudioSocketHandler stopped");
			}
		}
		log.debug("mMicAudioSocketHandler  end");
	}

	/**
	 * Detaches this object as dispatcher and close listener before stopping. The field is cleared
	 * under socketLock, where sendRequest and sendResponse check it, so later work sees null and
	 * is not queued for the stopped handler.
	 */
	private void stopSocketHandler(boolean force) {
		synchronized (socketLock) {
			if (null != socketHandler) {

				log.debug("stopSocketHandler");
				socketHandler.setDispatcher(null);
				socketHandler.setCloseListener(null);
				socketHandler.stop(force);
				socketHandler = null;

			}
		}
	}

	/**
	 * Returns "" for null or empty input. The string is re-read from its default-charset bytes as
	 * UTF-8 and then URL-decoded, so "Name:+Living%20Room" becomes "Name: Living Room".
	 */
	public static String decodeUrl(String url){
		if(null == url || url.equals("")){
			return "";
		}

		String decodePath = "";
		try {
			String originStr = new String(url.getBytes(), "UTF-8");
			decodePath = URLDecoder.decode(originStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On UnsupportedEncodingException the result stays "".
			e.printStackTrace();
		}
		return decodePath;
	}

	/**
	 * A positive millis waits at most that long for a wake permit, and zero or negative waits with
	 * no limit. An interrupt ends the wait early, which destroy relies on.
	 */
	private void waitWake(long millis) {
		try {
			if (millis > 0) {
				wakeSignal.tryAcquire(millis, TimeUnit.MILLISECONDS);
			} else {
				wakeSignal.acquire();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the same monitor as init and acts only while running. running is cleared first so the
	 * accept loop exits on its next check. Closing the server socket makes a blocked accept throw,
	 * and the interrupt ends the 30 second waitWake that the throw leads to. The join waits at
	 * most two seconds, then the handlers are stopped without force and the network listeners
	 * removed.
	 */
	public void destroy() {
		synchronized (this) {
			if (running.get()) {
				log.debug("destroy start");
				running.set(false);

				if (acceptThread.isAlive()) {
					log.debug("join accept thread start");
					try {
						if (serverSocket != null) {
							serverSocket.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					acceptThread.interrupt();
					try {
						acceptThread.join(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					log.debug("join accept thread end");
				}

				stopSocketHandler(false);
				stopAudioHandler(false);
				stopMicAudioHandler(false);

				networkManager.removeConnectivityListener(this);
				networkManager.removeHotspotListener(this);
				log.debug("destroy end");
			}
		}
	}

	/**
	 * Drops only the control channel; the server socket and the audio channels stay up, and the
	 * state returns to Accepting.
	 */
	public void disconnect() {
		log.debug("disconnect");
		stopSocketHandler(false);
		updateState(ConnectionState.Accepting);
	}

	public NetworkStatus getReason() {
		return reason.get();
	}

	public int getLocalPort() {
		return localPort.get();
	}

	public ConnectionState getState() {
		return state.get();
	}

	/**
	 * Only a LAN connection wakes the accept loop; other connectivity changes are ignored.
	 */
	@Override
	public void onConnectivityChanged(boolean online, int type,String ssid,String info) {
		if (networkManager.isConnectedToLan()) {
			wake();
		}
	}

	/**
	 * Does nothing if already running; after destroy it can start again with a fresh AcceptThread.
	 */
	public void init() {
		synchronized (this) {
			if (!running.get()) {
				log.debug("init start");
				running.set(true);

				acceptThread = new AcceptThread();
				acceptThread.setName("SocketServer-Thread");
				acceptThread.start();

				networkManager.addConnectivityListener(this, true);
				networkManager.addHotspotListener(this, true);

				log.debug("init end");
			}
		}
	}

	/**
	 * Adds one permit to wakeSignal; see waitWake.
	 */
	public void wake() {
		wakeSignal.release();
	}

	/**
	 * A new listener is told the current state and reason at once, so it need not wait for the
	 * next change; null and already-registered listeners are ignored.
	 */
	public void addStateListener(StateListener listener) {
		if (listener != null && !stateListeners.contains(listener)) {
			stateListeners.add(listener);
			listener.onStateChanged(getState(), getReason());
		}
	}

	/**
	 * A normal or peer-initiated close sends the state back to Accepting with reason Ok; any other
	 * reason is reported as Disconnected with that reason.
	 */
	@Override
	public void onClosed(NetworkStatus reason) {
		if (NetworkStatus.Ok == reason || NetworkStatus.TargetClosed == reason) {
			updateState(ConnectionState.Accepting);
		} else {
			notifyState(ConnectionState.Disconnected, reason);
		}
	}

	/**
	 * Queues only while running and while a control handler exists and reports connected;
	 * otherwise the request is dropped with no signal to the caller. wakeUp lets the handler pick
	 * the new entry from the shared repository.
	 */
	public void sendRequest(final ProtocolPackage request) {
		if (running.get()) {
			synchronized (socketLock) {
				if (null != socketHandler && socketHandler.isConnected()) {
					pendingRequests.addRequest(request);
					socketHandler.wakeUp();
				}
			}
		}
	}

	/**
	 * Feedback packages are matched by request id to a request sent earlier and taken from the
	 * repository; every other type goes to the processor EntityFactory makes for it. Both kinds of
	 * work run on the single-thread executor, so they happen one at a time in arrival order, off
	 * the caller's thread.
	 */
	@Override
	public void onPackageReceived(final PackageProto.PackageEntity entity, final boolean success) {
		PackageProto.EntityType type = entity.getType();
		if (PackageProto.EntityType.Feedback == type) {
			try {
				final PackageProto.FeedbackEntity feedback = PackageProto.FeedbackEntity
						.parseFrom(entity.getContent());
				// Matching uses the raw id bytes; the UUID string form is only for the log.
				byte[] requestId = feedback.getRequestId().toByteArray();
				if (requestId != null && requestId.length > 0) {
					String strId = CommonUtils.bytesToUuidString(requestId);
					log.debug("Get feedback, request id:" + strId
							+ " type:" + feedback.getType()
							+ " error:" + feedback.getError() + " message:"
							+ feedback.getMessage());
					final ProtocolPackage pending = pendingRequests
							.takeMatching(requestId);
					if (pending != null) {
						executor.execute(new Runnable() {

							@Override
							public void run() {
								pending.handleFeedback(feedback);
							}
						});
					} else {
						log.warn("No corresponding sent request");
					}
				} else {
					log.error("Empty request id in feedback:"
							+ feedback.toString());
				}
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				log.error("Parse feedback entity failed:" + e.getMessage());
			}
		} else {
			final PackageProcessor processor = EntityFactory.create(type);
			if (processor != null) {
				executor.execute(new Runnable() {

					@Override
					public void run() {
						// A null response means the processor has nothing to send back.
						ProtocolPackage response = processor.process(entity,
								success);
						if (null != response) {
							sendResponse(response);
						}
					}
				});
			} else {
				log.error("Invalid received processor type:" + type);
			}
		}
	}

	/**
	 * Unlike sendRequest, this queues the response whenever a handler exists, even if it does not
	 * report connected.
	 */
	public void sendResponse(final ProtocolPackage response) {
		if (running.get()) {
			synchronized (socketLock) {
				if (null != socketHandler) {
					pendingRequests.addResponse(response);
					socketHandler.wakeUp();
				}
			}
		}
	}

	/** Closes a connection the TV won't answer further; a failed close is only logged. */
	private void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			log.error("socket.close:" + e.toString());
		}
	}

	/**
	 * Each accepted socket gets its own thread, which reads the first line and picks a channel.
	 * "ScreenMirror:<id>" means control, "AudioMirror" or "AppAudioMirror" means audio,
	 * "MicAudioMirror" means the microphone, and anything else is handled as an HTTP request. The
	 * thread is registered on the default EventBus while it runs, so onPostResponseEvent can
	 * answer held pair requests.
	 */
	public class AcceptThread extends Thread {

		@Override
		public void run() {
			try {
				// Registered before the loop and unregistered in finally, so pair answers are
				// received only while the loop runs.
				org.greenrobot.eventbus.EventBus.getDefault().register(AcceptThread.this);

				log.debug("AcceptThread start");
				while (running.get()) {
					log.debug("AcceptThread start:"+port);
					// A missing or closed server socket is replaced, and the state drops to Idle
					// during the rebind. If the bind fails, the old value stays. A null value
					// leads to the SelfNetworkDown branch and another attempt on the next port
					// right away, while a closed socket makes accept throw and the loop wait.
					if (serverSocket == null || serverSocket.isClosed()) {
						port++;
						log.debug("create mServerSocket");
						updateState(ConnectionState.Idle);
						try {
							serverSocket = new ServerSocket(port);
							localPort.set(serverSocket.getLocalPort());
							log.debug("Server socket created, port:" + localPort.get());
						} catch (IOException e) {
							log.error("new ServerSocket:"+e);
						}
					}
					if (null != serverSocket) {
						log.debug("null != mServerSocket");
						// Moves Idle to Accepting but leaves Connected or Disconnected as they are
						// while waiting for more connections.
						if (SocketCore.this.getState() == ConnectionState.Idle) {
							updateState(ConnectionState.Accepting);
						}

						try {
							Socket socket;
							log.info("Trying to get info");
							// Blocks until a client connects; destroy closes the server socket to
							// end this call.
							socket = serverSocket.accept();

							// One thread per connection keeps the loop free to accept the next
							// client while this one is read and served.
							new Thread(new Runnable() {
                                public void run() {
									log.info("mServerSocket.accept()");

                                    try {
										socket.setKeepAlive(true);
									} catch (SocketException e2) {
										log.error("socket.close:"+e2.toString());
									}
                                    BufferedInputStream bis = null;
                                    try {
                                        bis = new BufferedInputStream(socket.getInputStream());
                                    } catch (IOException e) {
                                        e.printStackTrace();
										log.error("socket  BufferedInputStream:"+e.toString());
                                    }

                                    // InetAddress.toString puts a slash before the address, which
                                    // is removed here.
                                    setClientIp(socket.getInetAddress().toString().replace("/", ""));
                                    String info = readLine(bis);
									log.info("got info: "+info);
                                    if (info.startsWith("ScreenMirror")) {
                                        // Splits "ScreenMirror:<id>" on the colon, so id[1] is the
                                        // session id.
                                        String[] id=info.split("\\:");
										MirrorManager.getInstance().getServiceState();
										// While mirroring, the running session id is kept, so a
										// reconnect does not replace it; stop requests are checked
										// against this id.
										if((MirrorManager.getInstance().getServiceState())!= MirrorState.Mirroring)
										{
											MirrorManager.getInstance().setSessionId(id[1]);
										}
                                        log.debug("Create socket connection, id:"
                                                + id[1]);
                                        log.debug("stop ScreenMirror socket before create new one");
                                        // Only one control channel exists at a time, and a newer
                                        // ScreenMirror connection always replaces the older one.
                                        stopSocketHandler(true);
                                        pendingRequests.failAll();
                                        // The handler is built, wired and started inside
                                        // socketLock, so sendRequest and sendResponse never see
                                        // one without its dispatcher and close listener.
                                        synchronized (socketLock) {
                                            socketHandler = new SocketHandler(
                                                    socket, bis, pendingRequests,info);
                                            socketHandler.setDispatcher(SocketCore.this);
                                            socketHandler.setCloseListener(SocketCore.this);
                                            socketHandler.start();
                                        }
                                        log.debug("socket start successfully");
                                        updateState(ConnectionState.Connected);
                                    } else if(info.startsWith("AudioMirror") || info.startsWith("AppAudioMirror")){
                                    	log.debug("stop AppAudioMirror socket before create new one");
                                        stopAudioHandler(true);
                                        micPendingRequests.failAll();
                                        synchronized (audioLock) {
                                                // The receiver is whatever setRequestHandler last
                                                // stored; if it was never called, the handler gets
                                                // null.
                                                audioHandler = new AudioSocketHandler(
                                                    socket, bis, micPendingRequests,info);
                                            audioHandler.setReceiver(requestHandler);
                                            audioHandler.start();
                                        }
                                    }  else if (info.startsWith("MicAudioMirror")){
										log.debug("stop MicAudio socket before create new one");
										stopMicAudioHandler(true);
										micPendingRequests.failAll();
										synchronized (micAudioLock) {
											micAudioHandler = new AudioSocketHandler(
													socket, bis, micPendingRequests,info);
											micAudioHandler.setReceiver(requestHandler);
											micAudioHandler.start();
										}
									}
									else {

                                        // 不是scrrenmirror,应该是http请求，用来获取设备的基本信息
                                        log.info("Receive http request:"+info);
                                        // Wraps the output in an autoflush PrintWriter over UTF-8.
                                        // It stays null if the output stream cannot be opened, and
                                        // the default reply below then sends nothing but still
                                        // closes the socket.
                                        PrintWriter out = null;
                                        try{
                                            out = new PrintWriter(
                                                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                                        }catch (IOException e) {
                                            e.printStackTrace();
                                        }

										// The HTTP routes are tried in order and each of the first
										// five returns, so a request line containing several paths
										// goes to the first match. Paths are matched
										// case-insensitively anywhere in the line, query string
										// included.
										if((info.startsWith("GET") || info.startsWith("POST")) && info.toLowerCase().contains("/set_cloud_token")){
											try {
												String allMessage = readInfo(bis);
												Log.d(tag, "Receive http request - process [device] info: \r\n" + info + "\r\n" +" allMessage = " + allMessage);
												// Any exception while processing or replying closes
												// the socket without a reply.
												httpd.HttpServer.ApiResponse response = CloudAccountStorage.getInstance().processSetCloudToken(info, allMessage);
												sendHttpResponse(socket, out, response);

											}catch (Exception e) {
												log.info("Exception on process [device] info, ex: " + e);
												closeSocket(socket);
											}
											return;
										}

										if( (info.startsWith("GET") || info.startsWith("POST")) && info.toLowerCase().contains("/device/")){
                                            try {
                                                String allMessage = readInfo(bis);
												Log.d(tag, "Receive http request - process [device] info: \r\n" + info + "\r\n" +" allMessage = " + allMessage);
                                                httpd.HttpServer.ApiResponse response = AlbumDeviceManager.getInstance().processSocketRequest(info, allMessage);
												// Cover images are copied as raw bytes by
												// streamHttpResponse; other device replies go
												// through the text path.
												if(info.toLowerCase().contains("/device/cover")){
													streamHttpResponse(socket, response);
												}else {
													sendHttpResponse(socket, out, response);
												}
                                            }catch (Exception e) {
												log.info("Exception on process [device] info, ex: " + e);
												closeSocket(socket);
                                            }
                                            return;
                                        }

										if( (info.startsWith("GET") || info.startsWith("POST")) && info.toLowerCase().contains("/file/")){
											try {
												String allMsg;
												// For chunk uploads only the header is read here, so
												// the chunk bytes are still in bis for
												// AlbumFileManager, which gets the same stream.
												// Other file requests are read in full with UTF-8
												// decoding.
												if(info.toLowerCase().contains("/file/upload/chunk")){
													allMsg = readHttpHeader(bis);
												}else{
													allMsg = readInfoUtf8(bis);
												}
												Log.d(tag, "Receive http request - process [file] info: \r\n" + info + "\r\n" +" allMessage = " + allMsg);
												httpd.HttpServer.ApiResponse response = AlbumFileManager.getInstance().processSocketRequest(info, allMsg, bis);
												 // Thumbnails are streamed as raw bytes instead of
												 // being turned into a string.
												 if(info.toLowerCase().contains("/file/thumbnail")){
													 streamHttpResponse(socket, response);
												 }else{
													 sendHttpResponse(socket, out, response);
												 }
											}catch (Exception e) {
												log.error("Exception on process [file] info, ex: " + e);
												closeSocket(socket);
											}
											return;
										}

										if( (info.startsWith("GET") || info.startsWith("POST")) && info.toLowerCase().contains("/setting/")){
											try {
												String allMessage = readInfo(bis);
												Log.d(tag, "Receive http request - process [setting] info: \r\n" + info + "\r\n" +" allMessage = " + allMessage);
                                                httpd.HttpServer.ApiResponse response = AlbumSettingManager.getInstance().processSocketRequest(info, allMessage);
												sendHttpResponse(socket, out, response);
                                            }catch (Exception e) {
												log.error("Exception on process [setting] info, ex: " + e);
												closeSocket(socket);
											}
											return;
										}

										// The pairing answer is deferred: the socket and writer
										// are stored and kept open, a PairEvent is posted, and the
										// reply is written later by onPostResponseEvent or by a
										// refusal. Header lines are found by substring, Device-Id
										// is tested first, and a later line containing the same
										// word replaces an earlier match.
										if (info.startsWith("GET") && info.toLowerCase().contains("/pair")) {
											log.debug("Receive http request, pair info: " + info);
											String[] lines = readInfo(bis).split("\r\n");
											String idLine = null;
											String typeLine = null;
											String nameLine = null;
											for (String line : lines) {
												if (line.contains("Device-Id")) {
													idLine = line;
												} else if (line.contains("Type")) {
													typeLine = line;
												} else if (line.contains("Name")) {
													nameLine = line;
												}
											}
											// The Name line is URL-decoded as a whole. A missing
											// line decodes to "", which fails the length check
											// below and closes the socket.
											String name = decodeUrl(nameLine);
											log.info("get NAME :" + name);
											// Splits on colon and space, e.g. "Device-Id: abc"
											// gives ["Device-Id", "abc"]. A line without ": "
											// gives one part, and the request is rejected.
											String[] idParts = idLine != null ? idLine.split("\\: ") : new String[0];
											String[] nameParts = name.split("\\: ");
											if (idParts.length > 1 && nameParts.length > 1) {
												String[] typeParts = typeLine != null ? typeLine.split("\\: ") : new String[0];
												int pairType = 0;
												// A missing or non-numeric Type leaves pairType at
												// 0.
												try {
													pairType = Integer.parseInt(typeParts[1].trim());
												} catch (Exception e) {
													e.printStackTrace();
												}
												log.info("name : " + name + "    <----->    " + nameParts[1]);
												Log.d(tag, "mIsPairingDevice:" + isPairingDevice);
												synchronized (pairLock) {
													// An earlier pair request that is still open is
													// refused first. writeJsonResponse writes to the
													// stored writer, which still belongs to that earlier
													// request, closes its socket and clears the flag;
													// the new request then takes its place. Java
													// monitors are reentrant, so the nested pairLock in
													// writeJsonResponse does not block.
													if (isPairingDevice) {
														// a pairing is already pending: refuse it
														try {
															Log.d(tag, "mIsPairingDevice=true, refuse it");
															String body = buildPairRefused();
															writeJsonResponse(body);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													setPairingDevice(true);
													responseWriter = out;
													pairSocket = socket;
												}
												// Posted after pairLock is released, carrying the
												// name and id values taken after ": ".
												org.greenrobot.eventbus.EventBus.getDefault().post(new PairEvent(PairType.PAIR,
														new PairInfo(nameParts[1], idParts[1], pairType)));
											} else {
												closeSocket(socket);
											}
											return;
										}

                                        // A stop is posted only if the rest of the request
                                        // contains the current session id, compared
                                        // case-insensitively. There is no return, so this route
                                        // and /paircancelled also fall through to the default
                                        // reply below.
                                        if (info.startsWith("POST") && info.toLowerCase().contains("/stop")) {
                                            String info2;
                                            info2 = readInfo(bis);
                                            String sessionId = MirrorManager.getInstance().getSessionId();
                                            if (info2 != null
                                                    && (MirrorManager.getInstance().getSessionId() != null)
                                                    && (info2.toLowerCase().contains(sessionId.toLowerCase()))) {
                                                org.greenrobot.eventbus.EventBus.getDefault().post(new StopEvent());
                                            }
                                        }
                                        if (info.startsWith("POST") && info.toLowerCase().contains("/paircancelled")) {
                                            Log.d(tag, "pair cancelled");
                                            // A held pair request is refused before the cancel is
                                            // announced; EmptyPlaceholder is posted either way.
                                            if (responseWriter != null) {
                                                try {
                                                    String body = buildPairRefused();
                                                    writeJsonResponse(body);
                                                }catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new EmptyPlaceholder());
                                        }

                                        // The default reply is device info for a null client id;
                                        // for GET requests it is replaced by info for the
                                        // Device-Id header value. That value is everything after
                                        // the first colon, trimmed, so "Device-Id: abc" gives
                                        // "abc". For other POST requests the rest of the request
                                        // is not read.
                                        String body = buildBody(null);
                                        if(info.startsWith("GET")){
                                            // send back client_type = TV info
                                            String allMsg = readInfo(bis);
                                            if(!TextUtils.isEmpty(allMsg)){
                                                String[] lines = allMsg.split("\n");
                                                for(String line : lines){
                                                    if(!TextUtils.isEmpty(line) && line.contains("Device-Id") && line.contains(":")){
                                                        String deviceId = line.substring(line.indexOf(':') + 1).trim();
                                                        body = buildBody(deviceId);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Content-Length counts UTF-8 bytes rather than chars,
                                        // matching the writer's encoding, so a body with non-ASCII
                                        // text still carries the right length.
                                        String result = "HTTP/1.1 200 Ok\r\n"
                                                + "Server: AndroidWebServer/1.0\r\n"
                                                + "Content-Length: "
                                                + body.getBytes(StandardCharsets.UTF_8).length
                                                + "\r\n"
                                                + "Content-Type: application/json\r\n"
                                                + "Connection: Close\r\n\r\n";
                                        if (out != null) {
                                            out.print(result);
                                            out.print(body);
                                            out.flush();
                                        }

                                        closeSocket(socket);
										log.debug("socket closed successfully info : "+body);
                                    }

                                }
                            }).start();

						} catch (Exception e) {
							// Any accept failure, including the one destroy causes, reports
							// SelfNetworkDown and waits up to connectTimeout or until wake, e.g.
							// after a LAN or hotspot change.
							log.error("SelfNetworkDown AcceptThread Exception:" + e.toString());
							notifyState(ConnectionState.Idle, NetworkStatus.SelfNetworkDown);
							waitWake(connectTimeout);
						}
					} else {
						// There is no wait here, so a failed bind is retried at once on the next
						// port.
						log.debug("SelfNetworkDown mSocketServer == null");
						notifyState(ConnectionState.Idle, NetworkStatus.SelfNetworkDown);
					}
				}
				log.debug("AcceptThread exit");
			}catch (Exception e){
				log.error("Exception"+e.toString());
			} finally {
				// Unregisters even when the loop ends by an exception.
				org.greenrobot.eventbus.EventBus.getDefault().unregister(AcceptThread.this);
			}
		}

		/**
		 * Delivered on an EventBus background thread with the answer for the held pair request.
		 * Agree and Paired send the agree body and any other result sends a refusal; nothing is
		 * sent if no request is held.
		 */
		@Subscribe(threadMode = ThreadMode.ASYNC)
		public void onPostResponseEvent(ConsentHolder holder) throws IOException {
			log.debug("onPostResponseEvent");
			AuthResult r = holder.result;
			String body = "";
			if (r == AuthResult.Agree || r==AuthResult.Paired) {
				body = buildAgreeBody();
			} else{
				body = buildPairRefused();
			}
			writeJsonResponse(body);
		}

		/**
		 * Writes a complete HTTP reply with the given JSON to the held pair connection and closes
		 * it. The held writer, socket and pairing flag are cleared under pairLock, so each held
		 * request is answered at most once; a wake permit is also released. Does nothing when no
		 * request is held.
		 */
		private void writeJsonResponse(String body) throws IOException {
			synchronized (pairLock) {
				if(responseWriter != null) {
					String header = "HTTP/1.1 200 Ok\r\n" + "Server: AndroidWebServer/1.0\r\n"
							+ "Content-Length: "
							+ body.getBytes(StandardCharsets.UTF_8).length + "\r\n"
							+ "Content-Type: application/json; charset=utf-8 \r\n"
							+ "Connection: Close\r\n\r\n";

					responseWriter.print(header);
					responseWriter.print(body);
					responseWriter.flush();

					pairSocket.close();
					responseWriter = null;
					pairSocket = null;
					wake();

					setPairingDevice(false);
				}
			}
		}

		/**
		 * Wraps device info for the given client id in a code/msg/result envelope. If building it
		 * throws, a minimal body with the SDK level and the TV client type number is used instead.
		 */
		private String buildBody(String deviceId) {
			final String defaultBody = "{\"os_version\":\""+ Build.VERSION.SDK_INT+"\",\"client_type\":"+ ScreenMirrorProto.ClientType.TV.getNumber()+"}";
			String bodyStr = defaultBody;
			Log.d(tag, "getBody");
			try{
				bodyStr = getDeviceInfoJson(deviceId);
			}catch(Exception e){
				log.error("getBody Exception:"+e.toString());
			}

			String body = "{ \"code\":0,\"msg\":\"OK\", \"result\":" + bodyStr + "}";
			return body;
		}

		/**
		 * Builds the refusal body: pair_result "0" with this device's identity and its name passed
		 * through encodeNonAscii, wrapped in the same envelope.
		 */
		private String buildPairRefused() throws UnsupportedEncodingException {
			String norDeviceName = encodeNonAscii(MirrorApplication.getInstance().getDeviceName());
			String body = "{\"pair_result\":\"0\",\"Device-Id\":\"" + MirrorApplication
					.getInstance().getDeviceIdentity() + "\",\"Device-Name\":\""
					+ norDeviceName + "\"}";
			body = "{ \"code\":0,\"msg\":\"null\", \"result\":" + body + "}";
			return body;
		}

		/**
		 * Builds the agree body: an AgreeInfo with result 1, the identity and the encoded name,
		 * serialized by JsonUtils and wrapped in the envelope.
		 */
		private String buildAgreeBody() throws UnsupportedEncodingException {
			String norDeviceName = encodeNonAscii(MirrorApplication.getInstance().getDeviceName());

			AgreeInfo info = new AgreeInfo(1, MirrorApplication.getInstance().getDeviceIdentity(), norDeviceName);
			String code = JsonUtils.toJson(info);

			String body = "{ \"code\":0,\"msg\":\"null\", \"result\":" + code + "}";
			return body;
		}

		/**
		 * Sends a text reply. The status line comes from the response status description,
		 * Content-Length from available() on the data stream before it is read, and the body is
		 * read in full and printed through the UTF-8 writer. Errors while writing are only logged,
		 * and the socket is closed afterwards, but only when out is not null.
		 */
		private void sendHttpResponse(Socket socket, PrintWriter out, httpd.HttpServer.ApiResponse response) throws IOException {
			if(out != null){
				try {
					String strHeader = "HTTP/1.1 " + response.getStatus().getDescription() +"\r\n";
					strHeader += "Content-Type: " + response.getMimeType() + "\r\n";
					strHeader += "Content-Length: "+ response.getData().available() + "\r\n";
					strHeader += "Connection: close\r\n";
					strHeader += "\r\n";
					String body = readStreamToString(response);


					out.print(strHeader);
					out.print(body);
					out.flush();

				} catch (Exception e) {
					log.error("exception on sendResponse, Ex = " + e);
				}
				if (socket != null) {
					socket.close();
				}
			}
		}

		/**
		 * CurrentDeviceInfo.getCurrentDeviceInfo builds the info for the given client id, and
		 * JsonUtils turns it into JSON.
		 */
		public String getDeviceInfoJson(String clientInfo) {
			CurrentDeviceInfo info = CurrentDeviceInfo.getCurrentDeviceInfo(clientInfo);
			String jsonDeviceInfo = JsonUtils.toJson(info);
			return jsonDeviceInfo;
		}

		/**
		 * Reads the whole data stream in 1 KB chunks until end of stream and decodes it as UTF-8.
		 */
		public String readStreamToString(httpd.HttpServer.ApiResponse response) throws IOException{
			InputStream inputStream = response.getData();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;

			while((length = inputStream.read(buffer)) != -1){
				outputStream.write(buffer, 0, length);
			}

			return outputStream.toString("UTF-8");
		}

		/**
		 * Writes the header as UTF-8 bytes, copies the data in 4 KB chunks through a buffered
		 * stream, then flushes and closes the socket. Exceptions go to the caller, whose catch
		 * closes the socket.
		 */
		public void streamHttpResponse(Socket socket, httpd.HttpServer.ApiResponse response) throws IOException{

			OutputStream outputStream = socket.getOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);


			StringBuilder header = new StringBuilder();
			header.append("HTTP/1.1 " + response.getStatus().getDescription() +"\r\n");
			header.append("Content-Type: " + response.getMimeType() + "\r\n");
			header.append("Content-Length: "+ response.getData().available() + "\r\n");
			header.append("Connection: close\r\n");
			header.append("\r\n");

			bufferedOutputStream.write(header.toString().getBytes("UTF-8"));


			InputStream inputStream = response.getData();
			byte[] buf = new byte[4096];
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				bufferedOutputStream.write(buf, 0, len);
			}
			bufferedOutputStream.flush();
			socket.close();
		}
	}

	/**
	 * Applies to audio and microphone handlers created after this call; handlers already created
	 * are not updated.
	 */
	public void setRequestHandler(AudioFrameReceiver requestHandler) {
		this.requestHandler = requestHandler;
	}

	/**
	 * Called by the pair branch and by writeJsonResponse, both while holding pairLock.
	 */
	public void setPairingDevice(boolean paringDevice) {
		this.isPairingDevice = paringDevice;
		Log.d(tag, "setIsPairingDevice:" + paringDevice);
	}

	/**
	 * Socket and writer of the pair request awaiting an answer; writeJsonResponse uses them and
	 * then clears both together.
	 */
	Socket pairSocket;
	PrintWriter responseWriter;

	public interface StateListener {
		void onStateChanged(ConnectionState state, NetworkStatus reason);
	}

	/**
	 * null is ignored, and removing a listener that was never added has no effect.
	 */
	public void removeStateListener(StateListener listener) {
		if (listener != null) {
			stateListeners.remove(listener);
		}
	}

	/**
	 * Only turning the hotspot on wakes the accept loop.
	 */
	@Override
	public void onHotspotChanged(boolean enabled, String name, String address) {
		if (enabled) {
			wake();
		}
	}
}
