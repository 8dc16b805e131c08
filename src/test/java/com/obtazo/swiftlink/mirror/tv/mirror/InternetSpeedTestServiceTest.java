package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The throughput test (J10): a client on this machine connects to port 5050 and receives 20 MiB. */
@RunWith(RobolectricTestRunner.class)
public class InternetSpeedTestServiceTest {

    @Test
    public void clientReceivesTwentyMebibytes() throws Exception {
        ServiceController<InternetSpeedTestService> service =
                Robolectric.buildService(InternetSpeedTestService.class).create().startCommand(0, 1);
        try {
            long total = 0;
            try (Socket client = new Socket("127.0.0.1", 5050)) {
                client.setSoTimeout(20000);
                InputStream in = client.getInputStream();
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    total += n;
                }
            }
            assertEquals(20L * 1024 * 1024, total);
        } finally {
            service.destroy();
        }
    }
}
