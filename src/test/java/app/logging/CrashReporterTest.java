/*
 * Installs CrashReporter, crashes two threads one after the other, and checks that only the first
 * crash is written to the log folder. The file is encoded, so its text is unreadable until
 * decodeContent is applied. A loopback AnalyticsServer then receives the upload. After the user
 * agreement is marked, two calls to uploadPendingCrashLogs deliver exactly one message, and the
 * crash file moves to crashBackUp. The JVM-wide default handler is replaced only around init and
 * the crashes, and is restored in finally.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AnalyticsServer;

/** Uncaught exceptions leave at most one encoded crash file a day, which the next start uploads once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class CrashReporterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oneCrashFileADayUploadedOnce() throws Exception {
        MirrorApplication app = (MirrorApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before init, so the handler in place when CrashReporter installs itself is one that
        // ignores the exception.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            CrashReporter.getInstance().init(app);
            for (String message : new String[] {"first crash", "second crash"}) {
                // Each thread dies with an uncaught exception, which goes to the default handler.
                // join makes each crash finish before the next thread starts and before the folder
                // is read.
                Thread crashing = new Thread(() -> { throw new IllegalStateException(message); });
                crashing.start();
                crashing.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // Looks in the external cache dir when there is one, otherwise in the internal cache dir.
        File logDir = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "log");
        File[] crashes = logDir.listFiles((dir, name) -> name.endsWith("_crash.txt"));
        assertEquals(1, crashes.length);
        String stored = new String(Files.readAllBytes(crashes[0].toPath()));
        // The raw file must not contain the message, but decoding must recover it, so the stored
        // content is encoded and not plain text.
        assertTrue(!stored.contains("first crash"));
        assertTrue(LogManager.decodeContent(stored).contains("java.lang.IllegalStateException: first crash"));
        assertTrue(!LogManager.decodeContent(stored).contains("second crash"));

        AnalyticsServer server = new AnalyticsServer(0, tmp.newFolder("received"));
        server.start();
        System.setProperty("analytics.base.url", server.getBaseUrl());
        try {
            app.markUserAgreementAgreed();
            // Called twice, yet exactly one file must arrive, so a crash file already handled is
            // not sent again.
            LogManager.uploadPendingCrashLogs(app);
            LogManager.uploadPendingCrashLogs(app);
            // Waits up to 10 s of real time, idling the main looper every 100 ms so posted upload
            // work can run.
            long end = System.currentTimeMillis() + 10000;
            while (server.storedFiles().isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals(1, server.storedFiles().size());
            JSONObject message = new JSONObject(new String(Files.readAllBytes(server.storedFiles().get(0).toPath())));
            assertEquals(2, message.getInt("type"));
            assertTrue(message.getString("content").contains("first crash"));
            // After the upload, no crash file is left in the log folder, and the same name appears
            // in crashBackUp next to it.
            assertEquals(0, logDir.listFiles((dir, name) -> name.endsWith("_crash.txt")).length);
            assertTrue(Arrays.asList(new File(logDir.getParentFile(), "crashBackUp").list()).contains(crashes[0].getName()));
        } finally {
            // Points analytics back at the closed address so later uploads do not reach this
            // stopped server.
            System.setProperty("analytics.base.url", System.getProperty("closed.url", "http://127.0.0.1:9"));
            server.stop();
        }
    }
}
