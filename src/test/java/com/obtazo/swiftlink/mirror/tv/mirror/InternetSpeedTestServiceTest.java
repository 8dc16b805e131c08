package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.tv.Activity.MainActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The throughput test, which the home screen starts: a client on this machine connects to port 5050 and receives 20 MiB;
 * a client that hangs up midway does not stop the service for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetSpeedTestServiceTest {

    private static final long TWENTY_MIB = 20L * 1024 * 1024;

    /** Connects, reads until the service closes or {@code upTo} bytes came, then hangs up. */
    private static long download(long upTo) throws Exception {
        long total = 0;
        try (Socket client = new Socket("127.0.0.1", 5050)) {
            client.setSoTimeout(20000);
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while (total < upTo && (n = in.read(buffer)) != -1) {
                total += n;
            }
        }
        return total;
    }

    @Test
    public void clientsReceiveTwentyMebibytesAfterOneHangsUp() throws Exception {
        // the home screen starts the service once its layout is ready; the system creates it and runs its start
        MirrorApplication app = MirrorApplication.getInstance();
        app.markUserAgreementAgreed();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(InternetSpeedTestService.class.getName())).findFirst().get();
        ServiceController<InternetSpeedTestService> service =
                Robolectric.buildService(InternetSpeedTestService.class, started).create().startCommand(0, 1);
        try {
            // a device refuses a foreground notification without a small icon
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
            assertEquals(TWENTY_MIB, download(Long.MAX_VALUE));
            download(1024 * 1024);
            assertEquals(TWENTY_MIB, download(Long.MAX_VALUE));
        } finally {
            service.destroy();
        }
    }
}
