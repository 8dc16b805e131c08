/*
 * Owns one TCP connection, its buffered output stream and a UDP socket bound to the same local
 * port, and runs a receive thread over a supplied input stream. The receive thread reads 4-byte
 * big-endian length prefixes, rebuilds each frame and hands it synchronously to the DataListener.
 * When reading fails it maps the cause to a NetworkStatus; unless the exit was normal, it closes
 * the sockets and notifies the CloseListener. Other threads write through sendBytes, and stop
 * closes the sockets before joining the receive thread.
 */
package app.socket;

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

import app.util.AppConstants;
import app.util.CommonUtils;
import app.util.NetworkSpeedMonitor;

class SocketThread {

    private DataListener dataListener;
    private CloseListener closeListener;

    private DatagramSocket udpSocket;
    private Socket socket;  //tcp

    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;

    private ReceiveThread receiveThread;  //tcp接收线程

    private Logger logger = Logger.getLogger("SocketThread");
    private AtomicBoolean running = new AtomicBoolean(false);

    private String label;

    SocketThread(Socket socket, BufferedInputStream ins, String label) {
        // A failure opening the output stream or the UDP socket is only logged; udpSocket then
        // stays null and start does nothing.
        try {
            this.label = label;
            this.socket = socket;
            this.outputStream = new BufferedOutputStream(socket.getOutputStream());
            this.udpSocket = new DatagramSocket(socket.getLocalPort());
            this.inputStream = ins;
            logger.debug("create socket thread successful");
        } catch (IOException e) {
            logger.debug("create socket thread failed");
            logger.error(e.getMessage());
        }
    }

    private void closeSocket() {
        // Closing the TCP socket makes a blocked read on its stream throw, which is how stop and
        // the error path end the receive loop; close errors are printed and ignored.
        try {
            logger.debug("closeSocket");
            if (null != socket && !socket.isClosed()) {
                socket.close();
            }
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != udpSocket && !udpSocket.isClosed()) {
                udpSocket.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void dispatch(byte[] data, int length, boolean isTcpOnly) {
        // Each received frame's full length is recorded with the traffic monitor, even when no
        // listener is set.
        NetworkSpeedMonitor.getInstance().addTraffic(length, true);

        if (null != dataListener) {
            dataListener.onData(data, length, isTcpOnly);
        }
    }

    private void reportExit(NetworkStatus error) {
        logger.debug("reportExit  error:" + error);
        if (null != closeListener) {
            closeListener.onClosed(error);
        }
    }

    public boolean isConnected() {
        return running.get() && null != socket && !socket.isClosed();
    }

    boolean sendBytes(final byte[] data) {
        // Writes and flushes the whole frame at once; an IOException becomes false rather than
        // propagating.
        if (null == socket || socket.isClosed() || null == outputStream) {
            return false;
        }

        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    void start() {
        // Both sockets must exist, and a second call while running does nothing.
        if (!running.get() && null != socket && null != udpSocket) {
            logger.debug("start begin");
            running.set(true);

            receiveThread = new ReceiveThread();
            receiveThread.start();

            logger.debug("start end");
        }
    }

    void stop(boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin,  isStopBeforeCreate" + isStopBeforeCreate);
            running.set(false);

            // Closing first matters because an interrupt does not unblock a java.net socket read.
            // A read ended this way usually surfaces as "Socket closed", which maps to Ok, so a
            // deliberate stop is not reported.
            closeSocket();

            if (receiveThread.isAlive()) {
                logger.debug("join tcp thread start");
                receiveThread.interrupt();
                try {
                    receiveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("join tcp thread end");
            }
            logger.debug("stop end  isStopBeforeCreate" + isStopBeforeCreate);
        }
    }

    interface DataListener {
        /**
         * data holds the whole frame including its length prefix; the receive thread always passes
         * true for isTcpOnly.
         */
        void onData(byte[] data, int length, boolean isTcpOnly);
    }

    interface CloseListener {
        /**
         * Called on an abnormal receive exit, and by SocketHandler's sender after a failed write.
         */
        void onClosed(NetworkStatus error);
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            logger.debug("TCPReceiveThread start");
            NetworkStatus error = NetworkStatus.Ok;
            BufferedInputStream inputStream = null;
            try {
                inputStream = SocketThread.this.inputStream;
                while (running.get()) {
                    //4字节包总长度（包含长度字段本身）
                    byte[] packageLengthBuffer = CommonUtils.readFully(inputStream, 4);
                    // A null or empty result is taken as the peer having closed the stream.
                    if (null != packageLengthBuffer && packageLengthBuffer.length > 0) {
                        // ByteBuffer reads the prefix big-endian, matching how Frame writes it.
                        int frameLength = ByteBuffer.wrap(packageLengthBuffer).getInt();

                        // Length includes its own 4 bytes, so anything under 4 is invalid. Leaving
                        // here is an abnormal exit: the sockets are closed and the exit is reported.
                        if (frameLength < 4 || frameLength > AppConstants.MAX_UPLOAD_SIZE) {
                            logger.error("Invalid package length:" + frameLength);
                            error = NetworkStatus.Unknown;
                            break;
                        }

                        // A prefix of 22 leaves 18 more bytes to read; the frame is rebuilt with
                        // its prefix so Frame.parse sees the full layout.
                        int restSize = frameLength - 4;
                        byte[] restBytes = CommonUtils.readFully(inputStream, restSize);
                        // Fewer bytes than requested means the stream ended mid-frame.
                        if (null != restBytes && restBytes.length > 0 && restBytes.length >= restSize) {
                            byte[] frameBytes = new byte[frameLength];

                            System.arraycopy(packageLengthBuffer, 0, frameBytes, 0, 4);
                            System.arraycopy(restBytes, 0, frameBytes, 4, restSize);
                            final int finalFrameLength = frameLength;
                            final byte[] packet = frameBytes;
                            //在当前线程中同步分发
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // The wrapping Thread is run() rather than started, so this
                                    // executes on the receive thread and the next read waits for
                                    // the listener, keeping frames in order.
                                    SocketThread.this.dispatch(packet, finalFrameLength, true);
                                }
                            }).run();
                        } else {
                            error = NetworkStatus.TargetClosed;
                            logger.error("error: TargetClosed, can't read remain data");
                            break;
                        }
                    } else {
                        error = NetworkStatus.TargetClosed;
                        logger.error("error: TargetClosed, can't read length firstline:" + label);
                        break;
                    }
                }
                logger.debug("TCPReceiveThread quit loop, error:" + error);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A read timeout, if one is set on the socket, is taken as the peer going silent.
                error = NetworkStatus.TargetNetworkDown;
                logger.error("error: TargetNetworkDown:" + e);
            } catch (SocketException e) {
                logger.error("SocketException:" + e);
                // The exception text picks the status: a local connection abort is
                // SelfNetworkDown, a local close is Ok, and anything else is TargetClosed.
                if (e.getMessage().equals("Software caused connection abort")) {
                    error = NetworkStatus.SelfNetworkDown;
                    logger.error("SelfNetworkDown:" + e);
                } else if (e.getMessage().equals("Socket closed")) {
                    error = NetworkStatus.Ok;
                } else {
                    error = NetworkStatus.TargetClosed;
                }
            } catch (IOException e) {
                logger.error("IOException:" + e);
                e.printStackTrace();
                error = NetworkStatus.Unknown;
            } finally {
                // The input stream is closed on every exit, including a deliberate stop.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Only abnormal exits close the sockets and notify; a loop that ended because running
            // turned false keeps Ok.
            if (NetworkStatus.Ok != error) {
                logger.debug("TCPReceiveThread get exception, error:" + error);
                closeSocket();
                reportExit(error);
            }

            logger.debug("TCPReceiveThread end");
        }
    }

}
