/*
 * Pairs a receive thread over a connected socket with a send thread that drains an outbound
 * request queue. Incoming bytes arrive through onPacket, are unwrapped from a Frame and parsed
 * into a package entity for the registered receiver. Outgoing packages are taken from the head of
 * the queue, serialized, framed and written, and an item leaves the queue only after its write
 * succeeds. The send thread waits on a semaphore between batches, so without a releasePermit call
 * after enqueuing, a new item waits for the one-minute timeout.
 */
package app.socket;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.message.PackageListener;
import app.message.ProtocolPackage;

public class AudioSocketHandler implements AudioSocketThread.PacketListener {
    private Logger logger = Logger.getLogger("AudioSocketHandler");
    private AudioSocketThread socketThread;
    private AtomicBoolean running = new AtomicBoolean(false);
    private SendThread sendThread;
    private PackageListener receiver;
    private AudioSocketThread.ExitListener exitListener;
    /**
     * Starts with zero permits, so the send thread blocks until releasePermit is called or its
     * wait times out; extra releases accumulate and each allows one more loop pass.
     */
    private Semaphore permits = new Semaphore(0);
    private RequestRepository queue;

    AudioSocketHandler(Socket connectedSocket, BufferedInputStream inputStream, RequestRepository queue, String debugName) {

        this.queue = queue;

        socketThread = new AudioSocketThread(connectedSocket, inputStream, debugName);
        socketThread.setPacketListener(this);
    }

    @Override
    public void onPacket(byte[] data, int length, boolean isNeedDispatch) {
        Frame frame = Frame.parse(data);
        // A frame with no payload, or a packet arriving before a receiver is set, is dropped
        // silently; a payload that fails to parse is dropped after printing the stack trace.
        if (frame.getPayload() != null && receiver != null) {
            try {
                PackageProto.PackageEntity packageEntity = PackageProto.PackageEntity.parseFrom(frame.getPayload());
                receiver.onPackageReceived(packageEntity,isNeedDispatch);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean writePacket(MessageLite entity) {
        byte[] payload = entity.toByteArray();
        Frame frame = Frame.create(null, (byte) 0, payload);
        // The result is false when the socket is closed or the write throws, which the send thread
        // treats as a lost connection.
        return socketThread.writeBytes(frame.toBytes());
    }

    /**
     * A positive timeout waits at most that many milliseconds and ignores whether a permit was
     * obtained, so the caller just loops again; zero or less waits without limit, and an interrupt
     * is printed and swallowed.
     */
    private void awaitPermit(long timeout) {
        try {
            if (timeout > 0) {
                permits.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                permits.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void releasePermit() {
        permits.release();
    }

    void setReceiver(PackageListener receiver) {
        this.receiver = receiver;
    }

    void setExitListener(AudioSocketThread.ExitListener exitListener) {
        this.exitListener = exitListener;
        socketThread.setExitListener(exitListener);
    }

    void start() {
        // The running flag turns a repeated start into a no-op.
        if (!running.get()) {
            logger.debug("start begin");
            running.set(true);
            socketThread.start();
            sendThread = new SendThread();
            sendThread.start();
            logger.debug("start end");
        }
    }

    /**
     * Clears running first so the send loop's condition fails, stops the socket side (closing the
     * socket and joining the receive thread), then wakes and joins the send thread; calling it
     * when not running does nothing.
     */
    void stop(boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin");
            running.set(false);
            socketThread.stop(isStopBeforeCreate);
            if (sendThread.isAlive()) {
                logger.debug("join send thread begin");
                try {
                    // Wake the send thread so it can leave its wait before joining
                    sendThread.interrupt();
                    releasePermit();
                    sendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("join send thread end");
            }
            logger.debug("stop end");
        }
    }

    private class SendThread extends Thread {
        @Override
        public void run() {
            logger.debug("SendThread start");
            while (running.get()) {
                // The head is read without removing it, so a failed write leaves the item at the
                // front of the queue.
                ProtocolPackage protocolPackage = queue.peekFirst();
                if (protocolPackage != null) {
                    if (!writePacket(protocolPackage.toProtoEntity())) {
                        // On a failed write the socket side is stopped, the exit is reported as
                        // TargetNetworkDown, and the send loop ends.
                        socketThread.stop(false);
                        if (exitListener != null) {
                            exitListener.onExit(NetworkStatus.TargetNetworkDown);
                        }
                        break;
                    } else {
                        queue.removeCurrent();
                    }

                    // While more items are pending, the next one is written at once instead of
                    // waiting for a permit.
                    if (queue.hasPending()) {
                        continue;
                    }
                }
                // Waits up to one minute (1 * 60 * 1000 = 60000 ms), then rechecks the queue even
                // without a permit, so an item that was never signalled is still sent within a
                // minute.
                awaitPermit(1 * 60 * 1000);
            }
            logger.debug("SendThread end");
        }
    }
}
