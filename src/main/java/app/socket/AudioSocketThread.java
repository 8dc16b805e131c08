/*
 * Wraps one TCP connection: a receive thread reads length-prefixed packets from the supplied input
 * stream and passes each whole packet to a PacketListener, while writeBytes writes to the socket's
 * buffered output stream on the caller's thread. Each packet begins with a 4-byte big-endian
 * length that counts the prefix itself. When the receive loop ends with an error while still
 * running, the thread closes the socket and reports a NetworkStatus to the ExitListener. stop
 * closes the socket before joining so a blocked read can end, and a packet received before
 * setPacketListener is dropped.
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

public class AudioSocketThread {
    private Logger logger = Logger.getLogger("AudioSocketThread");
    private AtomicBoolean running = new AtomicBoolean(false);

    private Socket socket;
    private DatagramSocket udpSocket;

    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;
    private ReceiveThread receiveThread;
    private PacketListener packetListener;
    private ExitListener exitListener;
    /**
     * Decides dispatch in the receive loop, where only names starting with AppAudioMirror or
     * AudioMirror get packets delivered, and appears in log messages.
     */
    String name;

    AudioSocketThread(Socket socket, BufferedInputStream ins, String name) {
        try {
            this.name =name;
            this.socket = socket;
            this.inputStream = ins;
            // If the output stream cannot be obtained, the exception is only logged and
            // outputStream stays null, so every writeBytes call then returns false.
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            logger.debug("create socket thread successful");
        } catch (IOException e) {
            logger.debug("create socket thread failed");
            logger.error(e.getMessage());
        }
    }

    /**
     * Closing the socket before the receive thread is joined lets a read blocked on that socket's
     * stream end with a SocketException; any throwable here is printed and swallowed.
     */
    private void closeSocket(boolean isStopBeforeCreate) {
        try {
            logger.debug("closeSocket");
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (udpSocket != null && !udpSocket.isClosed()) {
                udpSocket.close();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void dispatchPacket(byte[] data, int length, boolean isNeedDispatch) {
        // The packet length, 4-byte prefix included, is added to the traffic monitor with a false
        // flag before the listener runs, even when no listener is set.
        NetworkSpeedMonitor.getInstance().addTraffic(length, false);
        if (packetListener != null) {
            packetListener.onPacket(data, length, isNeedDispatch);
        }
    }

    private void reportExit(NetworkStatus error) {
        logger.debug("reportExit  error:" + error);
        if (exitListener != null) {
            exitListener.onExit(error);
        }
    }

    /**
     * Returns true only after both the write and the flush succeed; a missing or closed socket, a
     * null output stream or an IOException gives false.
     */
    boolean writeBytes(byte[] data) {
        if (socket != null && !socket.isClosed() && outputStream != null) {
            try {
                outputStream.write(data);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        return false;
    }

    void setPacketListener(PacketListener packetListener) {
        this.packetListener = packetListener;
    }

    void setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    void start() {
        // Does nothing when already running or when no socket was given.
        if (!running.get() && socket != null) {
            logger.debug("start begin");
            running.set(true);
            receiveThread = new ReceiveThread();
            receiveThread.start();
            logger.debug("start end");
        }
    }

    /**
     * Clears running before closing the socket, so the receive thread, whose read then fails, sees
     * it is no longer running and reports no exit; without a prior start this does nothing.
     */
    void stop(Boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin " + "isStopBeforeCreate:" + isStopBeforeCreate);

            running.set(false);
            closeSocket(isStopBeforeCreate);

            if (receiveThread.isAlive()) {
                logger.debug("join tcp thread start");
                // A blocking socket read does not react to an interrupt, which is why the socket
                // was closed first; the interrupt only adds a wake-up.
                receiveThread.interrupt();
                try {
                    receiveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("join tcp thread end");
            }
            logger.debug("stop end, isStopBeforeCreate:" + isStopBeforeCreate);
        }
    }

    interface PacketListener {
        void onPacket(byte[] data, int length, boolean isNeedDispatch);
    }

    interface ExitListener {
        void onExit(NetworkStatus error);
    }

    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            logger.debug("TCPReceiveThread start");
            NetworkStatus status = NetworkStatus.Ok;
            BufferedInputStream inputStream = null;
            byte[] lengthData;

            try {
                inputStream = AudioSocketThread.this.inputStream;

                // Each pass reads one packet: a 4-byte length, then length minus 4 body bytes.
                while (running.get()) {


                    lengthData = CommonUtils.readFully(inputStream, 4);
                    // A null or empty result from readFully is taken as the peer closing the
                    // connection.
                    if (lengthData == null || lengthData.length <= 0) {
                        status = NetworkStatus.TargetClosed;
                        logger.error("error: TargetClosed, can't read length firstline:"+ name);
                        break;
                    }

                    ByteBuffer buffer = ByteBuffer.wrap(lengthData);
                    // The prefix is read big-endian, so bytes 00 00 00 0C give a length of 12 and
                    // a request for 8 body bytes.
                    final int length = buffer.getInt();
                    // Below 4 the prefix cannot cover itself, and the upper bound caps the
                    // allocation. A bad length ends the loop with an error status so the exit is
                    // reported.
                    if (length < 4 || length > AppConstants.MAX_UPLOAD_SIZE) {
                        status = NetworkStatus.Unknown;
                        logger.error("Invalid package length:" + length);
                        break;
                    }

                    byte[] data = CommonUtils.readFully(inputStream, length - 4);
                    // With a length of exactly 4 the body request is zero bytes, so a null or
                    // empty result here also ends the loop as TargetClosed.
                    if (data == null || data.length <= 0) {
                        status = NetworkStatus.TargetClosed;
                        logger.error("error: TargetClosed, can't read remainging data:" + name);
                        break;
                    }

                    try {
                        // The prefix is copied back in front of the body, so the packet handed on
                        // is exactly the bytes that were read.
                        final byte[] packet = new byte[length];
                        System.arraycopy(lengthData, 0, packet, 0, 4);
                        System.arraycopy(data, 0, packet, 4, length - 4);
                        // Runs synchronously on this thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Names matching neither prefix drop the packet; both branches
                                // pass true for isNeedDispatch.
                                if (name.startsWith("AppAudioMirror")) {
                                    dispatchPacket(packet, length, true);
                                } else if (name.startsWith("AudioMirror")) {
                                    dispatchPacket(packet, length, true);
                                }
                            }
                        }).run();
                    } catch (Exception e) {
                        // Because run executes on this thread, an exception from the listener
                        // lands here, is printed, and the loop continues with the next packet.
                        e.printStackTrace();
                    }
                }

                logger.debug("TCPReceiveThread quit loop, error:" + status);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A read timeout, when one is set on the socket, counts as the target network
                // being down.
                status = NetworkStatus.TargetNetworkDown;
            } catch (SocketException e) {
                logger.error("SocketException:" + e);
                // The status is chosen by matching the exception message text; "Socket closed" is
                // what a local close produces, so it counts as a normal end.
                if (e.getMessage().equals("Software caused connection abort")) {
                    status = NetworkStatus.SelfNetworkDown;
                    logger.error("SelfNetworkDown");
                } else if (e.getMessage().equals("Socket closed")) {
                    status = NetworkStatus.Ok;
                } else {
                    status = NetworkStatus.TargetClosed;
                }
            } catch (IOException e) {
                e.printStackTrace();
                status = NetworkStatus.Unknown;
            } finally {
                // The supplied input stream is closed on every exit path from the loop.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An error is reported only while running is still set; after stop has cleared it, the
            // read failure caused by the close is only logged. closeSocket runs before reportExit,
            // so the listener is told after the connection is shut.
            if (NetworkStatus.Ok != status) {
                if (!running.get()) {
                    logger.debug("Ignore not running error:" + status );
                } else {
                    logger.debug("TCPReceiveThread get exception, error:" + status );
                    closeSocket(false);
                    reportExit(status);
                }
            }
            logger.debug("TCPReceiveThread end");
        }

    }
}
