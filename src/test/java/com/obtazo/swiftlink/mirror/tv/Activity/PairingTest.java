package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.cloud2.DeviceType2;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorSessionTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Pairing: a phone on loopback asks GET /pair on the mirror socket; the current screen applies
 * the pair mode. Mode 1 accepts at once and stores the device with its type; mode 2 answers a
 * paired device Yes without the dialog and asks an unknown device with the ConnectDialog, where the
 * phone's POST /paircancelled closes the dialog and refuses, and No sends the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /** A phone of type 1 (iOS) asks; Device-Type comes last, as an iPhone sends it. */
    static Socket askPair(int port, String id, String name) throws Exception {
        return send(port, "GET /pair HTTP/1.1\r\nDevice-Id: " + id + "\r\nDevice-Name: " + name
                + "\r\nHost: 127.0.0.1\r\nDevice-Type: 1\r\n\r\n");
    }

    static Socket send(int port, String request) throws Exception {
        Socket phone = new Socket(InetAddress.getLoopbackAddress(), port);
        phone.setSoTimeout(10000);
        phone.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        phone.getOutputStream().flush();
        return phone;
    }

    private static void awaitDialog(BaseActivity2 screen) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((screen.pairDialog == null || !screen.pairDialog.isShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(screen.pairDialog != null && screen.pairDialog.isShowing());
    }

    /** Runs the main looper (EventBus MAIN events) until the TV answers, then reads the whole answer. */
    static String answer(Socket phone) throws Exception {
        InputStream in = phone.getInputStream();
        long end = System.currentTimeMillis() + 10000;
        while (in.available() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            all.write(buf, 0, n);
        }
        phone.close();
        return all.toString("UTF-8");
    }

    @Test
    public void pairModesAcceptAskAndTheDialogAnswersOrIsCancelled() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        ServiceController<MirrorService> controller = MirrorSessionTest.connectService(app);
        MirrorManager manager = MirrorManager.getInstance();
        try {
            AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
            assertTrue(app.isCurrentActivity(screen));
            long end = System.currentTimeMillis() + 10000;
            while (manager.getController().getLocalPort() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            int port = manager.getController().getLocalPort();

            app.setSendPairMode(1);
            String accepted = answer(askPair(port, "phone-1", "Pixel"));
            assertTrue(accepted, accepted.contains("\"pair_result\":\"1\""));
            assertTrue(accepted.contains(app.getDeviceIdentity()));
            assertEquals(DeviceType2.IOS, AlbumDeviceManager.getInstance().findDevice("phone-1").getType());
            // a phone that sends no Device-Type is taken as an Android phone
            String untyped = answer(send(port, "GET /pair HTTP/1.1\r\nDevice-Id: phone-4\r\nDevice-Name: Nokia\r\nHost: 127.0.0.1\r\n\r\n"));
            assertTrue(untyped, untyped.contains("\"pair_result\":\"1\""));
            assertEquals(DeviceType2.Android, AlbumDeviceManager.getInstance().findDevice("phone-4").getType());

            app.setSendPairMode(2);
            String known = answer(askPair(port, "phone-1", "Pixel"));
            assertTrue(known, known.contains("\"pair_result\":\"1\""));
            assertNull(screen.pairDialog);

            // the TV refuses the waiting phone before it answers the POST; No's refusal is sent on another thread, so it comes last
            Socket phone = askPair(port, "phone-2", "Galaxy");
            awaitDialog(screen);
            answer(send(port, "POST /paircancelled HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"));
            String cancelled = answer(phone);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cancelled, cancelled.contains("\"pair_result\":\"0\""));
            assertFalse(screen.pairDialog.isShowing());
            assertFalse(AlbumDeviceManager.getInstance().hasDevice("phone-2"));

            phone = askPair(port, "phone-3", "Moto");
            awaitDialog(screen);
            // a key or touch on the card calls its listener; its performClick only takes focus
            screen.pairDialog.findViewById(R.id.deny).callOnClick();
            assertFalse(screen.pairDialog.isShowing());
            String refused = answer(phone);
            assertTrue(refused, refused.contains("\"pair_result\":\"0\""));
            assertFalse(AlbumDeviceManager.getInstance().hasDevice("phone-3"));
        } finally {
            manager.disconnectService();
            controller.destroy();
        }
    }
}
