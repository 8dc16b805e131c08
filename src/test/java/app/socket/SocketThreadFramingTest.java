package app.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.message.FeedbackPackage;

/**
 * Packet framing of the mirroring socket: a frame written by a client on loopback reaches the
 * receive thread whole, its payload is the PackageEntity sent, and a stream that ends inside a
 * frame is reported as TargetClosed.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketThreadFramingTest {

    @Test
    public void frameArrivesWholeAndCutStreamReportsTargetClosed() throws Exception {
        final BlockingQueue<byte[]> received = new ArrayBlockingQueue<>(4);
        final BlockingQueue<NetworkStatus> closed = new ArrayBlockingQueue<>(4);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            Socket accepted = server.accept();
            SocketThread thread = new SocketThread(accepted, new BufferedInputStream(accepted.getInputStream()), "test");
            thread.setDataListener((data, length, isTcpOnly) -> received.add(data));
            thread.setCloseListener(closed::add);
            thread.start();

            // A feedback package as the TV sends it: entity bytes as the payload of a Frame.
            ByteString requestId = ByteString.copyFromUtf8("0123456789abcdef");
            PackageProto.PackageEntity sent = (PackageProto.PackageEntity) new FeedbackPackage(requestId).toProtoEntity();
            byte[] frame = Frame.create(null, (byte) 0, sent.toByteArray()).toBytes();
            assertEquals(9 + sent.toByteArray().length, ByteBuffer.wrap(frame).getInt());

            OutputStream out = client.getOutputStream();
            // Written in two parts: the receive thread reads until the whole frame is there.
            out.write(frame, 0, 5);
            out.flush();
            Thread.sleep(50);
            out.write(frame, 5, frame.length - 5);
            out.flush();

            byte[] got = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(got);
            assertArrayEquals(frame, got);
            PackageProto.PackageEntity parsed = PackageProto.PackageEntity.parseFrom(Frame.parse(got).getPayload());
            assertEquals(PackageProto.EntityType.Feedback, parsed.getType());
            assertEquals(sent.getId(), parsed.getId());
            assertEquals(requestId, PackageProto.FeedbackEntity.parseFrom(parsed.getContent()).getRequestId());

            // A frame that announces 100 bytes but stops after 6, then the client goes away.
            out.write(ByteBuffer.allocate(6).putInt(100).put((byte) 1).put((byte) 1).array());
            out.flush();
            client.shutdownOutput();
            assertEquals(NetworkStatus.TargetClosed, closed.poll(5, TimeUnit.SECONDS));
            thread.stop(false);
        }
    }
}
