/*
 * Runs one connection on top of a SocketThread. Incoming frames are decoded into package entities
 * and handed to the dispatcher, while a send thread drains the RequestRepository. The sender loop
 * peeks the next package, writes it as a frame, then calls removeCurrent. When the queue is empty
 * it waits on a semaphore that wakeUp releases, or for at most 60 s. start launches the receiver
 * and then the sender, and stop tears them down in that order.
 */
package app.socket;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.message.PackageListener;
import app.message.ProtocolPackage;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SocketHandler implements SocketThread.DataListener {

    private SocketThread socketThread;
    private RequestRepository requestRepository;

    private Logger logger = Logger.getLogger("SocketHandler");
    private AtomicBoolean running = new AtomicBoolean(false);
    private Semaphore wakeSignal = new Semaphore(0);

    private SendThread sendThread;
    private PackageListener dispatcher;

    private SocketThread.CloseListener closeListener;


    SocketHandler(Socket socket, BufferedInputStream inputStream, RequestRepository requestRepository, String label) {
        this.requestRepository = requestRepository;
        socketThread = new SocketThread(socket, inputStream, label);
        socketThread.setDataListener(this);
    }

    private boolean send(MessageLite entity) {
        // The frame has no body and uses channel 0, with the message bytes as payload; a 20-byte
        // message gives a 29-byte frame.
        byte[] bytes = Frame.create(null, (byte) 0, entity.toByteArray()).toBytes();
        return socketThread.sendBytes(bytes);
    }

    private void awaitWork(long timeout) {
        // A positive timeout waits at most that long for a wakeUp permit; otherwise it waits
        // indefinitely. An interrupt just returns, so the loop rechecks running.
        try {
            if (timeout > 0) {
                wakeSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                wakeSignal.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onData(final byte[] data, int length, final boolean isTcpOnly) {
        Frame frame = Frame.parse(data);
        // Frames without a payload, or arriving before a dispatcher is set, are dropped;
        // undecodable payloads are logged and skipped.
        if (frame.getPayload() != null && null != dispatcher) {
            try {
                PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(frame.getPayload());
                dispatcher.onPackageReceived(entity, isTcpOnly);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return null != socketThread && socketThread.isConnected();
    }

    void wakeUp() {
        // Permits accumulate, so wakeUps made while the sender is busy still shorten later waits.
        wakeSignal.release();
    }

    void setDispatcher(PackageListener dispatcher) {
        this.dispatcher = dispatcher;
    }


    void setCloseListener(SocketThread.CloseListener closeListener) {
        this.closeListener = closeListener;
        socketThread.setCloseListener(closeListener);
    }

    void start() {
        // A second call while running does nothing.
        if (!running.get()) {
            logger.debug("start begin");
            running.set(true);

            socketThread.start();

            sendThread = new SendThread();
            sendThread.start();
            logger.debug("start end");
        }
    }

    void stop(boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin");
            running.set(false);

            // The socket is stopped first; interrupting the sender then breaks any semaphore wait
            // so the join can finish.
            socketThread.stop(isStopBeforeCreate);

            if (sendThread.isAlive()) {
                logger.debug("join send thread begin");
                sendThread.interrupt();
                try {
                    sendThread.join();
                } catch (Exception e) {
                    logger.debug("join InterruptedException:" + e.toString());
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
                ProtocolPackage protocolPackage = requestRepository.peekFirst();
                if (null != protocolPackage) {

                    // On a failed write the package stays queued, the socket is stopped,
                    // TargetNetworkDown is reported and the loop ends.
                    if (!send(protocolPackage.toProtoEntity())) {
                        socketThread.stop(false);
                        //通知TCP链路已关闭
                        if (null != closeListener) {
                            closeListener.onClosed(NetworkStatus.TargetNetworkDown);
                        }
                        break;
                    }
                    requestRepository.removeCurrent();
                    // Keep sending while entries remain; only an empty queue reaches the wait.
                    if (requestRepository.hasPending()) {
                        continue;
                    }
                }

                // The 60 s cap makes the loop recheck the queue even if no wakeUp arrives.
                awaitWork(60000);
            }

            logger.debug("SendThread end");
        }
    }

}
