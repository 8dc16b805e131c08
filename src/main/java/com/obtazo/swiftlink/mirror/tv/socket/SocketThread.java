/*
 * Owns one connected TCP socket, its buffered output stream and a DatagramSocket opened on the
 * same local port. A TCPReceiveThread reads frames from the supplied input stream, each led by a
 * 4-byte big-endian length that counts itself, and passes each whole frame to the data listener.
 * sendData writes on the caller's thread. When the read loop ends with an error other than Ok, the
 * thread closes everything and reports the error to the status listener.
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

class SocketThread {

    private Socket mSocket = null;
    private DatagramSocket mDatagramSocket = null;
    private BufferedOutputStream mOutputStream = null;
    private SocketThreadDataListener mDataListener = null;
    private SocketThreadStatusListener mStatusListener = null;
    private TCPReceiveThread mTCPReceiveThread;
    private Logger mLogger = Logger.getLogger(getClass());
    private String mFirstLine;
    private BufferedInputStream mInputStream;
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static final int PACKAGE_LENGTH_BYTES = 4;

    interface SocketThreadStatusListener {
        void onSocketThreadExited(SocketError errorCode);
    }

    interface SocketThreadDataListener {
        void onSocketDataReceived(byte[] data, int length, boolean tcp);
    }

    /**
     * If getting the output stream or opening the DatagramSocket fails, the error is only logged
     * and a field stays null, so start later does nothing.
     */
    SocketThread(Socket socket, BufferedInputStream inputStream, String firstLine) {
        try {
            mFirstLine = firstLine;
            mSocket = socket;
            mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
            mDatagramSocket = new DatagramSocket(mSocket.getLocalPort());
            mInputStream = inputStream;
            mLogger.debug("create socket thread successful");
        } catch (IOException e) {
            mLogger.debug("create socket thread failed");
            mLogger.error(e.getMessage());
        }
    }

    void start() {
        if (!mIsRunning.get() && mSocket != null && mDatagramSocket != null) {
            mLogger.debug("start begin");
            mIsRunning.set(true);
            mTCPReceiveThread = new TCPReceiveThread();
            mTCPReceiveThread.start();
            mLogger.debug("start end");
        }
    }

    /**
     * Blocking socket reads do not react to Thread.interrupt, so closing the socket first makes
     * the read throw and lets the join finish.
     */
    void stop(boolean isStopBeforeCreate) {
        if (mIsRunning.get()) {
            mLogger.debug("stop begin,  isStopBeforeCreate" + isStopBeforeCreate);
            mIsRunning.set(false);
            closeSocket();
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
            mLogger.debug("stop end  isStopBeforeCreate" + isStopBeforeCreate);
        }
    }

    void setSocketDataListener(SocketThreadDataListener listener) {
        mDataListener = listener;
    }

    void setSocketStatusListener(SocketThreadStatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * Returns false if the socket is missing or closed or the write throws; the flush sends each
     * frame at once instead of holding it in the buffer.
     */
    boolean sendData(byte[] data) {
        boolean result = true;
        if (mSocket == null || mSocket.isClosed() || mOutputStream == null) {
            return false;
        }

        try {
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    private void reportData(byte[] data, int length, boolean tcp) {
        InternetSpeedMonitor.getInstance().AddData(length, true);
        if (mDataListener != null) {
            mDataListener.onSocketDataReceived(data, length, tcp);
        }
    }

    private void reportExit(SocketError errorCode) {
        mLogger.debug("reportExit  error:" + errorCode);
        if (mStatusListener != null) {
            mStatusListener.onSocketThreadExited(errorCode);
        }
    }

    /**
     * It may run twice, from stop and from the reader's exit path, so the sockets are closed only
     * if still open; any Throwable is printed and ignored.
     */
    private void closeSocket() {
        try {
            mLogger.debug("closeSocket");
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
            }

            if (mOutputStream != null) {
                mOutputStream.close();
            }

            if (mDatagramSocket != null && !mDatagramSocket.isClosed()) {
                mDatagramSocket.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private class TCPReceiveThread extends Thread {

        @Override
        public void run() {
            mLogger.debug("TCPReceiveThread start");
            SocketError error = SocketError.Ok;
            BufferedInputStream bis = null;

            try {
                bis = mInputStream;

                while (mIsRunning.get()) {
                    // A null or empty result is treated as the peer closing the stream.
                    final byte[] lengthInfo = AppUtil.readBytes(bis, PACKAGE_LENGTH_BYTES);
                    if (lengthInfo != null && lengthInfo.length > 0) {
                        final ByteBuffer byteBuffer = ByteBuffer.wrap(lengthInfo);
                        // ByteBuffer reads big-endian by default; for prefix bytes 00 00 00 0C the
                        // length is 12, so 8 more bytes are read and a 12-byte frame is built.
                        final int length = byteBuffer.getInt();
                        // An out-of-range length ends the loop as an abnormal exit, so the socket
                        // is closed and the exit is reported.
                        if (length >= PACKAGE_LENGTH_BYTES && length <= Constants.MAX_PACKAGE_LENGTH) {
                            byte[] remainData = AppUtil.readBytes(bis, length - PACKAGE_LENGTH_BYTES);
                            // A body shorter than expected means the stream ended inside a frame.
                            if (remainData != null && remainData.length > 0 && remainData.length >= (length - PACKAGE_LENGTH_BYTES)) {

                                // The frame handed on keeps its length prefix, so listeners
                                // receive the same bytes that came in.
                                final byte[] data = new byte[length];
                                System.arraycopy(lengthInfo, 0, data, 0, PACKAGE_LENGTH_BYTES);
                                System.arraycopy(remainData, 0, data, PACKAGE_LENGTH_BYTES, length - PACKAGE_LENGTH_BYTES);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportData(data, length, true);
                                    }
                                }).run();
                            } else {
                                error = SocketError.TargetClosed;
                                mLogger.error("error: TargetClosed, can't read remain data");
                                break;

                            }
                        } else {
                            error = SocketError.Unknown;
                            mLogger.error("Invalid package length:" + length);
                            break;
                        }

                    } else {
                        error = SocketError.TargetClosed;
                        mLogger.error("error: TargetClosed, can't read length firstline:" + mFirstLine);
                        break;
                    }
                }

                mLogger.debug("TCPReceiveThread quit loop, error:" + error);

            } catch (SocketTimeoutException timeOut) {
                timeOut.printStackTrace();
                error = SocketError.TargetNetworkDown;
                mLogger.error("error: TargetNetworkDown:" + timeOut);
            } catch (SocketException socketException) {
                mLogger.error("SocketException:" + socketException);
                // A message of "Socket closed" is mapped to Ok, so a socket closed by stop ends
                // the thread without reporting an exit.
                if (socketException.getMessage().equals("Software caused connection abort")) {
                    error = SocketError.SelfNetworkDown;
                    mLogger.error("SelfNetworkDown:" + socketException);
                } else if (socketException.getMessage().equals("Socket closed")) {
                    error = SocketError.Ok;
                } else {
                    error = SocketError.TargetClosed;
                }

            } catch (IOException ioe) {
                mLogger.error("IOException:" + ioe);
                ioe.printStackTrace();
                error = SocketError.Unknown;
            } finally {
                // The input stream passed in the constructor is closed here once reading ends.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Ok means a normal stop, either from the running flag or from a socket closed on
            // purpose, so nothing is reported.
            if (SocketError.Ok != error) {
                mLogger.debug("TCPReceiveThread get exception, error:" + error);
                closeSocket();
                reportExit(error);
            }

            mLogger.debug("TCPReceiveThread end");
        }
    }
}
