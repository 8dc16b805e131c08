/*
 * Joins a SocketThread that reads incoming frames with a SendThread that drains the
 * RequestRepository onto the same socket. Received frames are unwrapped with PackageFormat, parsed
 * as protobuf PackageEntity and passed to the package listener. The sender sleeps on a semaphore
 * that notifyEvent releases after new work is queued, and it also wakes on its own every minute.
 * Listeners should be set before start, since both threads read them once running.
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

public class SocketHandler implements SocketThread.SocketThreadDataListener {

    private static final long WAKE_INTERVAL = 60 * 1000;

    private SocketThread mSocketThread;
    private RequestRepository mRequestRepository;
    private SendThread mSendThread;
    private PackageEntityListener mListener;
    private Logger mLogger = Logger.getLogger(getClass());
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    /**
     * Starts with no permits; each notifyEvent adds one, so a release made while the sender is
     * busy still ends its next wait at once.
     */
    private Semaphore mSemaphore = new Semaphore(0);
    private SocketThread.SocketThreadStatusListener mSocketThreadStatusListener;

    SocketHandler(Socket socket, BufferedInputStream inputStream, RequestRepository requestRepository, String firstLine) {
        mRequestRepository = requestRepository;
        mSocketThread = new SocketThread(socket, inputStream, firstLine);
        mSocketThread.setSocketDataListener(this);
    }

    void setSocketThreadStatusListener(SocketThread.SocketThreadStatusListener listener) {
        mSocketThreadStatusListener = listener;
        mSocketThread.setSocketStatusListener(listener);
    }

    void setPackageEntityListener(PackageEntityListener listener) {
        this.mListener = listener;
    }

    void start() {
        if (!mIsRunning.get()) {
            mLogger.debug("start begin");
            mIsRunning.set(true);
            mSocketThread.start();
            mSendThread = new SendThread();
            mSendThread.start();
            mLogger.debug("start end");
        }
    }


    /**
     * The socket thread is stopped first, which closes the socket, and then the interrupt breaks
     * the sender out of waitEvent so the join can finish.
     */
    void stop(boolean isStopBeforeCreate) {
        if (mIsRunning.get()) {
            mLogger.debug("stop begin");
            mIsRunning.set(false);
            mSocketThread.stop(isStopBeforeCreate);
            if (mSendThread.isAlive()) {
                mLogger.debug("join send thread begin");
                mSendThread.interrupt();
                try {
                    mSendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mLogger.debug("join send thread end");
            }
            mLogger.debug("stop end");
        }
    }

    private boolean sendPackage(GeneratedMessageV3 packageEntity) {
        // The serialized entity is wrapped in a PackageFormat frame with a null first argument and
        // a zero byte before writing.
        byte[] output = PackageFormat.create(null, (byte) 0, packageEntity.toByteArray()).toByteArray();
        if (mSocketThread.sendData(output)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSocketDataReceived(byte[] data, int length, boolean tcp) {
        // Frames whose payload parses to null, or that fail protobuf parsing, are dropped after
        // printing the error.
        PackageFormat format = PackageFormat.parse(data);
        if (format.getData() != null) {
            if (mListener != null) {
                try {
                    PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(format.getData());
                    mListener.onPackageEntityReceived(entity, tcp);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void notifyEvent() {
        mSemaphore.release();
    }

    /**
     * A positive timeout bounds the wait, so the sender polls the repository at least once per
     * WAKE_INTERVAL even without notifyEvent; an interrupt just returns.
     */
    private void waitEvent(final long timeout) {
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
                RequestProcessor request = mRequestRepository.getRequest();
                if (request != null) {
                    // After a failed write the sender stops the socket itself and reports
                    // TargetNetworkDown, then leaves the loop.
                    if (sendPackage(request.getPackageEntity())) {
                        mRequestRepository.onSendSuccessful();
                    } else {
                        mSocketThread.stop(false);
                        if (mSocketThreadStatusListener != null) {
                            mSocketThreadStatusListener.onSocketThreadExited(SocketError.TargetNetworkDown);
                        }
                        break;
                    }

                    // The sender waits only when the queue is empty, so queued items go out back
                    // to back.
                    if (!mRequestRepository.hasAvailableRequest()) {
                        waitEvent(WAKE_INTERVAL);
                    }
                } else {
                    waitEvent(WAKE_INTERVAL);
                }
            }
            mLogger.debug("SendThread end");
        }
    }
}
