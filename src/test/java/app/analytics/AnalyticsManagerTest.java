package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.swiftlink.mirror.analytics.model.EventPlayAlbum;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AnalyticsServer;

/** After the agreement, the start events and an event queued by the app reach the analytics server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class AnalyticsManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AnalyticsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, and getBaseUrl gives the address it got. Each
        // stored file is read below as a JSON object with a type.
        server = new AnalyticsServer(0, tmp.newFolder("received"));
        server.start();
        System.setProperty("analytics.base.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        System.setProperty("analytics.base.url", System.getProperty("closed.url", "http://127.0.0.1:9"));
        server.stop();
    }

    @Test
    public void startAndQueuedEventsArePostedToTheServer() throws Exception {
        MirrorApplication app = (MirrorApplication) RuntimeEnvironment.getApplication();
        app.markUserAgreementAgreed();

        AnalyticsManager.getInstance().startInitialize();
        AnalyticsManager.getInstance().queueEvent(new EventPlayAlbum(3, 1, "none", "Family").toJson(), 16);

        List<Integer> types = new ArrayList<>();
        // The loop gives up after 15 seconds; the assertion below then shows what did arrive.
        long end = System.currentTimeMillis() + 15000;
        // the four events at the server, and the first launch marked done after its two were queued
        while ((types.size() < 4 || app.isFirstLaunch()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // The list is rebuilt from every stored file each round, so a file is never counted
            // twice.
            types.clear();
            for (File f : server.storedFiles()) {
                types.add(new JSONObject(new String(Files.readAllBytes(f.toPath()))).getInt("type"));
            }
        }
        // Sorting makes the check independent of the order the events arrived in.
        types.sort(null);
        // first launch (1), app start (12), album play (16), device info (31)
        assertEquals(List.of(1, 12, 16, 31), types);
        assertTrue(!app.isFirstLaunch());
    }
}
