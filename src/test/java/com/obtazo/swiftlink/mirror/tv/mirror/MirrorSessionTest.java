/*
 * Runs a whole mirroring session over a loopback socket under Robolectric. connectService wires a
 * real MirrorService into the MirrorManager singleton. The test then writes raw frames built by
 * packet, reads the TV's replies with readFeedback, and uses awaitState to wait on a queue fed by
 * the manager's state callback. The main looper is advanced by hand between steps, because
 * activity starts and the begin feedback only happen once it runs. The finally block unregisters
 * the home screen and unbinds, because the manager and network singletons would otherwise keep the
 * test's objects.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.Activity.MainActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.SatisfactionActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.mirror.MirrorError;
import app.mirror.MirrorState;
import app.socket.Frame;
import app.util.NetworkUtil;

/**
 * The mirror session: a phone on loopback opens the service's socket with a ScreenMirror line,
 * exchanges client info, begins mirroring and sends frame data, as a phone does. The TV's state goes
 * Idle -> Prepared -> Mirroring, the home screen opens the mirror screen, the phone gets the TV's ClientInfo
 * and the mirror screen's begin feedback, a bad packet is dropped, and the frame reaches the display's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorSessionTest {

    /**
     * Serialises content into a PackageEntity with the given id and type, then wraps it in a Frame
     * created with a null first argument and byte 0; the result is written to the socket exactly
     * as returned.
     */
    static byte[] packet(PackageProto.EntityType type, ByteString id, MessageLite content) {
        PackageProto.PackageEntity entity = PackageProto.PackageEntity.newBuilder()
                .setId(id).setType(type).setContent(content.toByteString()).build();
        return Frame.create(null, (byte) 0, entity.toByteArray()).toBytes();
    }

    /**
     * The length prefix counts its own 4 bytes, and Frame.parse needs the whole frame, so the
     * buffer is rebuilt with the length at its front. For length 40, bytes 0..3 hold 40 and
     * readFully fills bytes 4..39. It blocks until a full frame arrives and fails unless the
     * entity is Feedback.
     */
    static PackageProto.FeedbackEntity readFeedback(DataInputStream in) throws Exception {
        int length = in.readInt();
        byte[] frame = ByteBuffer.allocate(length).putInt(length).array();
        in.readFully(frame, 4, length - 4);
        PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(Frame.parse(frame).getPayload());
        assertEquals(PackageProto.EntityType.Feedback, entity.getType());
        return PackageProto.FeedbackEntity.parseFrom(entity.getContent());
    }

    /**
     * Discards every state before the wanted one, so intermediate states are skipped. Each poll
     * waits up to 10 s, and an empty poll fails with "no <state>".
     */
    private static void awaitState(BlockingQueue<MirrorState> states, MirrorState wanted) throws Exception {
        MirrorState state;
        do {
            state = states.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + wanted, state);
        } while (state != wanted);
    }

    /**
     * The system's part, the service MirrorManager.connectService binds to, and the home screen's part: init,
     * display size, connect.
     */
    public static ServiceController<MirrorService> connectService(Application app) {
        // create() runs the service's onCreate, so onBind below sees an initialised service.
        ServiceController<MirrorService> controller = Robolectric.buildService(MirrorService.class);
        MirrorService service = controller.create().get();
        // Makes bindService for this component return this instance's binder; it must be
        // registered before connectService binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorService.class), service.onBind(new Intent()));
        MirrorManager manager = MirrorManager.getInstance();
        manager.init(app);
        manager.setDisplayMetrics(app.getResources().getDisplayMetrics());
        manager.connectService();
        // Runs the bind callback posted to the main looper, so manager.getService() is set when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void phoneMirrorsItsScreen() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        app.markUserAgreementAgreed();
        ServiceController<MirrorService> controller = connectService(app);
        MirrorService service = controller.get();
        MirrorManager manager = MirrorManager.getInstance();
        assertEquals(service, manager.getService());
        // the home screen listens from its first focus and opens the mirror screen when the phone begins; the album
        // and UPnP services are not part of this test: the system refuses their binding
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set only after setup, so the earlier MirrorService binding is unaffected; from here on,
        // every bindService throws.
        shadowOf(app).setThrowInBindService(new SecurityException());
        home.onWindowFocusChanged(true);
        BlockingQueue<MirrorState> states = new LinkedBlockingQueue<>();
        // The callback may run off the test thread; the blocking queue hands each state to
        // awaitState.
        manager.attachCallback((MirrorState state, MirrorError error) -> states.add(state));
        BlockingQueue<MirrorFrame> frames = new LinkedBlockingQueue<>();
        // Only frames are collected; mirror info changes are ignored here.
        service.registerMirrorInfoListener(new MirrorService.MirrorInfoListener() {
            @Override
            public void onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity) {
            }

            @Override
            public void onFrameData(MirrorFrame frame) {
                frames.add(frame);
            }
        });
        awaitState(states, MirrorState.Prepared);

        ActivityController<MirrorActivity> screen = null;
        try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), service.getStreamPort())) {
            OutputStream out = phone.getOutputStream();
            DataInputStream in = new DataInputStream(phone.getInputStream());
            // The handshake is one ASCII line ending in a newline, with the session id after the
            // colon, checked as "Pixel" below.
            out.write("ScreenMirror:Pixel\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            awaitState(states, MirrorState.Mirroring);
            assertEquals("Pixel", manager.getSessionId());
            Intent satisfaction = null;
            // Up to 200 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real
            // time (about 4 s), stopping once the home screen has started an activity.
            for (int i = 0; i < 200 && satisfaction == null; i++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                satisfaction = shadowOf(home).getNextStartedActivity();
            }
            // The home screen starts SatisfactionActivity; the intent that activity starts in turn
            // is used to build the mirror screen.
            screen = Robolectric.buildActivity(MirrorActivity.class, shadowOf(
                    Robolectric.buildActivity(SatisfactionActivity.class, satisfaction).setup().get()).getNextStartedActivity()).setup();

            // A packet whose payload is no PackageEntity is dropped; the session goes on.
            out.write(Frame.create(null, (byte) 0, new byte[]{(byte) 0xff, 1, 2}).toBytes());

            // Each request id is echoed as the feedback's requestId, which is how the reply is
            // matched below.
            ByteString exchangeId = ByteString.copyFromUtf8("exchange-000001");
            ScreenMirrorProto.ClientInfo phoneInfo = ScreenMirrorProto.ClientInfo.newBuilder()
                    .setType(ScreenMirrorProto.ClientType.Android).setName("Pixel").setVersion("2.1.0")
                    .setScreenWidth(1080).setScreenHeight(2340).setAdaptiveImageQuality(1).build();
            out.write(packet(PackageProto.EntityType.ExchangeClientInfo, exchangeId, phoneInfo));
            out.flush();
            // The TV answers the exchange on the same socket with Data feedback whose result is
            // its own serialised ClientInfo.
            PackageProto.FeedbackEntity reply = readFeedback(in);
            assertEquals(exchangeId, reply.getRequestId());
            assertEquals(PackageProto.FeedbackType.Data, reply.getType());
            assertEquals(ScreenMirrorProto.ClientType.TV, ScreenMirrorProto.ClientInfo.parseFrom(reply.getResult()).getType());
            // The service keeps the phone's ClientInfo from the exchange.
            assertEquals("Pixel", service.getClientInfo().getName());

            ByteString beginId = ByteString.copyFromUtf8("begin-000000001");
            ScreenMirrorProto.MirrorInfoEntity mirrorInfo = ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                    .setScreenWidth(1080).setScreenHeight(2340).setMirrorSizePercent(1f).setIsPortrait(true)
                    .setCodecInfo(ScreenMirrorProto.CodecInfoEntity.newBuilder().setFormat("video/avc")
                            .setBitRate(4000000).setFrameRate(30).setIFrameInterval(1)).build();
            // No reply comes until the mirror screen starts rendering, which needs the main
            // looper, hence the polling loop below.
            out.write(packet(PackageProto.EntityType.ScreenMirrorBegin, beginId, mirrorInfo));
            out.flush();
            // The mirror screen answers the begin when it starts rendering.
            for (int i = 0; i < 500 && in.available() == 0; i++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // The loop above runs up to 500 × 20 ms; this read still blocks if nothing arrived.
            PackageProto.FeedbackEntity begun = readFeedback(in);
            assertEquals(beginId, begun.getRequestId());
            assertEquals(PackageProto.FeedbackType.Received, begun.getType());

            // The data is sent as one package: index 0 of total 1, with totalLength equal to the 6
            // bytes sent.
            byte[] config = {0, 0, 0, 1, 0x67, 0x42};
            ScreenMirrorProto.FrameDataEntity data = ScreenMirrorProto.FrameDataEntity.newBuilder()
                    .setFrameIndex(0).setDataType(ScreenMirrorProto.FrameDataType.Config)
                    .setPackageIndex(0).setPackageTotal(1).setTotalLength(config.length)
                    .setData(ByteString.copyFrom(config)).build();
            out.write(packet(PackageProto.EntityType.ScreenMirrorData, ByteString.copyFromUtf8("data-0000000001"), data));
            out.flush();
            // The frame is delivered on the service's side; the 10 s poll returns null and fails
            // the assert if it never arrives.
            MirrorFrame frame = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame);
            assertArrayEquals(config, frame.mFrameData);
            // A frame sent with data type Config is expected with mFrameDataType 2.
            assertEquals(2, frame.mFrameDataType);
        } finally {
            // screen stays null if the test failed before the mirror screen was built.
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            // what the home's onDestroy undoes (its System.exit would end the test run)
            manager.removeListener(home);
            NetworkUtil.getInstance().removeConnectivityListener(home);
            NetworkUtil.getInstance().removeHotspotListener(home);
            // Unbind before destroying the service controller, which then runs the service's
            // onDestroy.
            manager.disconnectService();
            controller.destroy();
        }
    }
}
