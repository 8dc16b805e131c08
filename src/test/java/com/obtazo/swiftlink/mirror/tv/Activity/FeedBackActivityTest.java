/*
 * Drives the feedback screen through the same round ten times: choose the "Others" item, fill in
 * the description dialog, then press send. After each send the test polls both the server's stored
 * files and the latest dialog until that upload has arrived and the sending dialog has closed. The
 * server is started with port 0 and a fresh folder before each test, and its base URL goes to the
 * app through a system property before the activity is built. Once the ten sends are done, the
 * test reads the first upload, then checks that an eleventh attempt is turned away without an
 * upload.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.FeedbackDesDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AnalyticsServer;

/**
 * A feedback with a problem chosen and a text is uploaded with the zipped logs to the
 * (stand-in) analytics server; ten go out in a day and the eleventh is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class FeedBackActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AnalyticsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 and a new "received" folder made under the temporary rule, so uploads from
        // earlier tests never show up here.
        server = new AnalyticsServer(0, tmp.newFolder("received"));
        server.start();
        System.setProperty("analytics.base.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Points the property away from the server about to stop, using "closed.url" if set, so
        // nothing run later posts to this server's port.
        System.setProperty("analytics.base.url", System.getProperty("closed.url", "http://127.0.0.1:9"));
        server.stop();
    }

    /**
     * Counts only stored files whose name contains "AddMessageFile"; with three feedback uploads
     * and one other file it returns 3.
     */
    private int uploads() {
        int n = 0;
        for (File f : server.storedFiles()) {
            if (f.getName().contains("AddMessageFile")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void tenFeedbacksADayAreSentTheEleventhIsRefused() throws Exception {
        // One screen is used for all eleven attempts, so every earlier send is counted when the
        // eleventh is tried.
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        for (int i = 1; i <= 10; i++) {
            // "Others": the description and the contact field
            activity.findViewById(R.id.feedback_item12).callOnClick();
            // Runs the posted click work so the dialog fragment has been added before it is looked
            // up by its tag.
            shadowOf(Looper.getMainLooper()).idle();
            FeedbackDesDialog dialog = (FeedbackDesDialog) activity.getSupportFragmentManager().findFragmentByTag(FeedbackDesDialog.TAG);
            assertNotNull(dialog);
            ((EditText) dialog.getView().findViewById(R.id.et_description)).setText("Picture freezes " + i);
            ((EditText) dialog.getView().findViewById(R.id.et_contact)).setText("tv@example.com");
            dialog.getView().findViewById(R.id.feedback_des_send).callOnClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The upload finishes off the main thread, so this loop both advances the main looper
            // and sleeps real time, giving up after 15 seconds.
            long end = System.currentTimeMillis() + 15000;
            // the server has the upload and the TV has its answer: the sending dialog is gone
            while ((uploads() < i || ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // Exactly i uploads, not at least i, so a send that went out twice also fails here.
            assertEquals(i, uploads());
            shadowOf(Looper.getMainLooper()).idle();
        }
        File first = null;
        for (File f : server.storedFiles()) {
            if (f.getName().contains("AddMessageFile")) {
                first = f;
                break;
            }
        }
        // ISO-8859-1 maps each byte to one char, so the zipped binary part cannot break the
        // decoding and the plain-text markers can still be found.
        String body = new String(Files.readAllBytes(first.toPath()), "ISO-8859-1");
        // the zipped logs' file part and the message part with the problem and its text
        assertEquals(true, body.contains("android-tv-feedback") && body.contains("Picture freezes 1"));

        activity.findViewById(R.id.feedback_item12).callOnClick();
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackDesDialog eleventh = (FeedbackDesDialog) activity.getSupportFragmentManager().findFragmentByTag(FeedbackDesDialog.TAG);
        // No dialog means the limit is checked before the description dialog opens.
        assertNull(eleventh);
        assertEquals(activity.getString(R.string.send_feedback_overrange), ShadowToast.getTextOfLatestToast());
        assertEquals(10, uploads());
    }
}
