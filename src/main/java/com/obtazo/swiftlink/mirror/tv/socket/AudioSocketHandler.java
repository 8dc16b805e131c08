/*
 * Pairs an AudioSocketThread that reads from the socket with a SendThread that writes queued
 * requests to it. Incoming bytes arrive through onSocketDataReceived, are unwrapped from
 * PackageFormat into a PackageEntity and passed to the registered listener. Outgoing requests come
 * from the shared RequestRepository. The sender sleeps on a semaphore and is woken by notifyEvent
 * or by a one-minute timeout. Listeners should be set before start(). stop() clears the running
 * flag, stops the socket thread and then wakes and joins the sender.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.socket.impl.PackageEntityListener;
import com.obtazo.swiftlink.mirror.tv.socket.impl.RequestProcessor;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AudioSocketHandler implements AudioSocketThread.SocketThreadDataListener {

    private Logger mLogger = Logger.getLogger(getClass());

    private AudioSocketThread mSocketThread;
    private SendThread mSendThread;
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private RequestRepository mRequestRepository;
    private AudioSocketThread.SocketThreadStatusListener mSocketThreadStatusListener;
    /**
     * Starts with zero permits, so the sender blocks until notifyEvent releases one. Several
     * releases add up, letting the sender loop again without waiting.
     */
    private Semaphore mSemaphore = new Semaphore(0);
    private PackageEntityListener mListener;
    /**
     * 60000 ms: the longest the sender sleeps before polling the repository again, even without a
     * notification.
     */
    private static final long WAKE_INTERVAL = 1000 * 60;

    AudioSocketHandler(Socket socket, BufferedInputStream inputStream, RequestRepository requestRepository, String id) {
        mRequestRepository = requestRepository;
        mSocketThread = new AudioSocketThread(socket, inputStream, id);
        mSocketThread.setSocketDataListener(this);
    }

    void setSocketThreadStatusListener(AudioSocketThread.SocketThreadStatusListener listener) {
        mSocketThreadStatusListener = listener;
        // Also given to the socket thread, so one listener hears exits from both the reader and
        // the sender.
        mSocketThread.setSocketStatusListener(listener);
    }

    void setPackageEntityListener(PackageEntityListener listener) {
        mListener = listener;

    }

    void start() {
        // The running flag keeps repeated calls from starting the threads twice while running.
        if (!mIsRunning.get()) {
            mLogger.debug("start begin");
            mIsRunning.set(true);
            mSocketThread.start();
            mSendThread = new SendThread();
            mSendThread.start();
            mLogger.debug("start end");
        }
    }

    void stop(boolean isStopBeforeCreate) {
        if (mIsRunning.get()) {
            mLogger.debug("stop begin");
            mIsRunning.set(false);
            // The socket thread is stopped before the sender is joined, so no more incoming data
            // is delivered during shutdown.
            mSocketThread.stop(isStopBeforeCreate);
            if (mSendThread.isAlive()) {
                mLogger.debug("join send thread begin");
                try {
                    mSendThread.interrupt();
                    // The interrupt alone may be swallowed by waitEvent's catch. The extra permit
                    // also wakes a sender blocked on the semaphore, and the cleared flag then ends
                    // its loop so join returns.
                    notifyEvent();
                    mSendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mLogger.debug("join send thread end");
            }
            mLogger.debug("stop end");
        }
    }

    private boolean sendPackage(GeneratedMessageV3 entity) {
        // The protobuf bytes are wrapped in PackageFormat framing before they go to the socket
        // thread.
        byte[] requestData = PackageFormat.create(null, (byte) 0, entity.toByteArray()).toByteArray();
        return mSocketThread.sendData(requestData);
    }

    @Override
    public void onSocketDataReceived(byte[] data, int byteRead, boolean fromTcpSocket) {
        PackageFormat packageFormat = PackageFormat.parse(data);
        // Frames with no payload, or arriving before a listener is set, are dropped silently;
        // unparsable payloads are only printed.
        if (packageFormat.getData() != null && mListener != null) {
            try {
                mListener.onPackageEntityReceived(PackageProto.PackageEntity.parseFrom(packageFormat.getData()), fromTcpSocket);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    void notifyEvent() {
        mSemaphore.release();
    }

    /**
     * A positive timeout gives a bounded wait, and its result is ignored, so a timeout and a
     * notification are handled alike. A zero or negative timeout waits without limit.
     */
    private void waitEvent(long timeout) {
        try {
            if (timeout > 0) {
                mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                mSemaphore.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private class SendThread extends Thread {
        @Override
        public void run() {
            mLogger.debug("SendThread start");
            while (mIsRunning.get()) {

                RequestProcessor request =  mRequestRepository.getRequest();
                if (request != null) {
                    // A failed write is treated as a lost link. The socket thread is stopped, the
                    // status listener is told TargetNetworkDown, and the sender exits at once
                    // rather than retrying.
                    if (!sendPackage(request.getPackageEntity())) {
                        mSocketThread.stop(false);
                        if (mSocketThreadStatusListener != null) {
                            mSocketThreadStatusListener.onSocketThreadExited(SocketError.TargetNetworkDown);
                        }
                        break;
                    } else {
                        // Success is reported before checking for more work, so the repository can
                        // advance past the sent request.
                        mRequestRepository.onSendSuccessful();
                        // The sender sleeps only when the queue is empty; otherwise it sends the
                        // next request right away.
                        if (!mRequestRepository.hasAvailableRequest()) {
                            waitEvent(WAKE_INTERVAL);
                        }
                    }
                } else {
                    waitEvent(WAKE_INTERVAL);
                }
            }
            mLogger.debug("SendThread end");
        }
    }


}
