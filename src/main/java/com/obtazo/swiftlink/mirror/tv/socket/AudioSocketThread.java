/*
 * Receives length-prefixed packages from an already-connected TCP socket on a background thread
 * and hands each complete package, header included, to a data listener. start launches the receive
 * thread. stop clears the running flag, closes the sockets and then interrupts and joins that
 * thread. The receive thread maps read failures and socket exceptions to a SocketError. Only while
 * the flag is still set does it close the socket and report the exit to the status listener, so
 * failures caused by stop are not reported. sendData writes to the same socket through a buffered
 * stream.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import com.obtazo.swiftlink.mirror.tv.util.AppUtil;
import com.obtazo.swiftlink.mirror.tv.util.Constants;
import com.obtazo.swiftlink.mirror.tv.util.InternetSpeedMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AudioSocketThread {

	interface SocketThreadStatusListener {
		void onSocketThreadExited(SocketError error);
	}

	interface SocketThreadDataListener {
		void onSocketDataReceived(byte[] data, int length,boolean isFromTcp);
	}

	private Logger mLogger = Logger.getLogger(this.getClass());

	private Socket mSocket;
	private BufferedOutputStream mOutputStream;
	private BufferedInputStream mInputStream;
	/**
	 * Its prefix decides whether received packages are passed on; it is read on every package, so
	 * it must be non-null before start.
	 */
	String mFirstLine;

	private SocketThreadStatusListener mStatusListener;
	private SocketThreadDataListener mDataListener;

	private TCPReceiveThread mTCPReceiveThread;

	private DatagramSocket mDatagramSocket;

	/**
	 * Each package begins with a 4-byte big-endian length that counts these 4 bytes as well.
	 */
	private static final int PACKAGE_LENGTH_BYTES = 4;

	/**
	 * Shared by the caller's thread and the receive thread: start sets it, stop clears it, and the
	 * receive loop and its error reporting both check it.
	 */
	private AtomicBoolean mIsRunning = new AtomicBoolean(false);

	/**
	 * If getOutputStream fails, the error is only logged and mOutputStream stays null, so sendData
	 * later returns false.
	 */
	AudioSocketThread(Socket socket, BufferedInputStream inputStream, String firstLine) {
		try {
			mFirstLine = firstLine;
			this.mSocket = socket;
			mInputStream = inputStream;
			mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
			mLogger.debug("create socket thread successful");
		} catch (IOException e) {
			mLogger.debug("create socket thread failed");
			mLogger.error(e.getMessage());
		}
	}

	void start() {

		// Guarded so a second start while running, or a start without a socket, does nothing.
		if (!mIsRunning.get() && this.mSocket != null) {

			mLogger.debug("start begin");

			mIsRunning.set(true);

			mTCPReceiveThread = new TCPReceiveThread();
			mTCPReceiveThread.start();

			mLogger.debug("start end");
		}
	}

	void stop(Boolean isStopBeforeCreate) {

		if (mIsRunning.get()) {

			mLogger.debug("stop begin isStopBeforeCreate:" + isStopBeforeCreate);

			this.mIsRunning.set(false);

			// The flag is cleared before closing, so the read failure this causes in the receive
			// thread is ignored rather than reported; closing also lets the join below finish.
			closeSocket(isStopBeforeCreate);

			if (mTCPReceiveThread.isAlive()) {
				mLogger.debug("join tcp thread start");
				mTCPReceiveThread.interrupt();
				try {
					mTCPReceiveThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mLogger.debug("join tcp thread end");
			}

			mLogger.debug("stop end, isStopBeforeCreate:" + isStopBeforeCreate);
		}
	}

	void setSocketDataListener(SocketThreadDataListener listener) {
		this.mDataListener = listener;
	}

	void setSocketStatusListener(SocketThreadStatusListener listener) {
		this.mStatusListener = listener;
	}

	/**
	 * Reports failure as false instead of throwing, whether the socket is missing or closed or the
	 * write fails.
	 */
	boolean sendData(byte[] data) {
		if (this.mSocket == null || this.mSocket.isClosed() ||  this.mOutputStream == null) {
			return false;
		}
		try {
			this.mOutputStream.write(data);
			this.mOutputStream.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Counts the bytes with InternetSpeedMonitor before the listener sees them.
	 */
	private void reportData(final byte[] data, final int length,final boolean isFromTcp) {
		InternetSpeedMonitor.getInstance().AddData(length, false);
		if (null != this.mDataListener) {
			this.mDataListener.onSocketDataReceived(data, length,isFromTcp);
		}
	}

	private void reportExit(SocketError error) {
		mLogger.debug("reportExit  error:" + error);
		if (null != this.mStatusListener) {
			this.mStatusListener.onSocketThreadExited(error);
		}
	}

	/**
	 * All closes share one try, so if an earlier close throws, the later ones are skipped; the
	 * Throwable is only printed.
	 */
	private void closeSocket(boolean isStopBeforeCreate) {
		try {
			mLogger.debug("closeSocket");

			if (this.mSocket != null && !this.mSocket.isClosed()) {
				this.mSocket.close();
			}
			if (this.mOutputStream != null) {
				this.mOutputStream.close();
			}

			if(null != this.mDatagramSocket && !this.mDatagramSocket.isClosed())
				this.mDatagramSocket.close();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private class TCPReceiveThread extends Thread {
		@Override
		public void run() {
			mLogger.debug("TCPReceiveThread start");

			SocketError error = SocketError.Ok;
			BufferedInputStream inputStream = null;

			try {
				inputStream = mInputStream;
				while (mIsRunning.get()) {
					// A null or empty result is taken as the peer having closed the connection.
					final byte[] headerBytes = AppUtil.readBytes( inputStream, PACKAGE_LENGTH_BYTES);
					if (headerBytes != null && headerBytes.length > 0) {
						ByteBuffer bb = ByteBuffer.wrap(headerBytes);
						// Example: header bytes 00 00 01 00 give 256, so 252 more bytes are read
						// and a 256-byte package is passed on.
						final int packageLength = bb.getInt();

						// The lower bound keeps the second read count from going negative. An
						// out-of-range length sets error to Unknown, so the loop ends with
						// reportExit.
						if (packageLength > Constants.MAX_PACKAGE_LENGTH || packageLength < PACKAGE_LENGTH_BYTES) {
							//Invalid package length
							mLogger.error("Invalid package length:" + packageLength);
							error = SocketError.Unknown;
							break;
						}

						byte[] remainingBytes = AppUtil.readBytes( inputStream,(packageLength - PACKAGE_LENGTH_BYTES));
						if (remainingBytes != null && remainingBytes.length > 0) {

							// Rebuilds the whole package, length header first, so listeners get
							// the same bytes the peer sent.
							final byte[] data = new byte[packageLength];
							System.arraycopy(headerBytes, 0, data, 0, PACKAGE_LENGTH_BYTES);
							System.arraycopy(remainingBytes, 0, data,
									PACKAGE_LENGTH_BYTES, (packageLength - PACKAGE_LENGTH_BYTES));

							// Runs on the current thread, so packages are handled in order
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Only "AppAudioMirror" or "AudioMirror" connections report
									// data; "MicAudioMirror" packages, and any other prefix, are
									// read and discarded.
									if(mFirstLine.startsWith("AppAudioMirror") || mFirstLine.startsWith("AudioMirror")) {
										reportData(data, packageLength,true);   // isFromTcp = true 来自tcp
									}else if(mFirstLine.startsWith("MicAudioMirror")){
									}
								}
							}).run();
						} else {
							error = SocketError.TargetClosed;
							mLogger.error("error: TargetClosed, can't read remainging data:"+ mFirstLine);
							break;
						}
					} else {
						//Client closed!
						mLogger.error("error: TargetClosed, can't read length firstline:"+ mFirstLine);
						error = SocketError.TargetClosed;
						break;
					}
				}
				mLogger.debug("TCPReceiveThread quit loop, error:" + error);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				error = SocketError.TargetNetworkDown;
			}  catch (SocketException e){
				mLogger.error("SocketException:" + e);
				// "Socket closed" is treated as a normal close and maps to Ok; any other message
				// that is not a connection abort maps to TargetClosed.
				if(e.getMessage().equals("Software caused connection abort")) {
					error = SocketError.SelfNetworkDown;
					mLogger.error("SelfNetworkDown");
				}
				else if (e.getMessage().equals("Socket closed")) {
					error = SocketError.Ok;
				}
				else {
					error = SocketError.TargetClosed;
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = SocketError.Unknown;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Ok, including the loop ending because the flag was cleared, reports nothing.
			if (SocketError.Ok != error) {
				if (!mIsRunning.get()) {
					mLogger.debug("Ignore not running error:" + error);
				}
				else {
					mLogger.debug("TCPReceiveThread get exception, error:" + error);
					closeSocket(false);
					reportExit(error);
				}
			}

			mLogger.debug("TCPReceiveThread end");
		}
	}
}
