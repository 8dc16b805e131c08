package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DownloadAndUpdateDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.NewVersionDialog;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.UpdateServer;

/**
 * Update check: with the update stand-in offering the installed version the home screen shows no
 * update dialog, offering a newer one it shows NewVersionDialog once; in mainland China the about page's
 * check for update shows DownloadAndUpdateDialog, whose OK downloads the APK with progress and installs it
 * only when its size and SHA-1 are those offered.
 */
@RunWith(RobolectricTestRunner.class)
public class NewVersionCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private File apk;
    private final Locale locale = Locale.getDefault();

    private void offer(String version) throws Exception {
        if (server != null) {
            server.stop();
        }
        apk = new File(tmp.newFolder(), "tv-" + version + ".apk");
        Files.write(apk.toPath(), ("release " + version).getBytes());
        server = new UpdateServer(0, apk, version, false, "notes");
        server.start();
        System.setProperty("update.base.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        Locale.setDefault(locale);
        System.setProperty("update.base.url", System.getProperty("closed.url"));
        server.stop();
    }

    /** The dialog of the type that the screen shows within the time, or null. */
    private static <T extends DialogFragment> T dialogShown(FragmentActivity screen, Class<T> type, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        return null;
    }

    /** Waits, running the main looper, until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        return false;
    }

    /** In mainland China (zh-CN) with the stand-in offering version: About's check for update and its dialog. */
    private DownloadAndUpdateDialog aboutCheckForUpdate(String version) throws Exception {
        offer(version);
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        RecyclerView list = about.findViewById(R.id.about_activity_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.callOnClick(); // check for update
        DownloadAndUpdateDialog dialog = dialogShown(about, DownloadAndUpdateDialog.class, 10000);
        assertEquals("v" + version, ((TextView) dialog.requireView().findViewById(R.id.tv_version_number)).getText().toString());
        return dialog;
    }

    /**
     * The system's download service, which Robolectric only queues: fetches the one download the app
     * asked for, reports it half done until the dialog shows so, then writes it where the app asked.
     */
    private static void systemDownload(DownloadAndUpdateDialog dialog) throws Exception {
        DownloadManager manager = (DownloadManager) dialog.requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
        queued.close();
        byte[] bytes;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            bytes = in.readAllBytes();
        }
        synchronized (ShadowDownloadManager.class) {
            request.setTotalSize(bytes.length);
            request.setBytesSoFar(bytes.length / 2);
            request.setStatus(DownloadManager.STATUS_RUNNING);
        }
        TextView percent = dialog.requireView().findViewById(R.id.tvPercent);
        assertTrue(waitFor(() -> (bytes.length / 2 * 100 / bytes.length + "%").equals(percent.getText().toString()), 5000));
        Files.write(new File(request.getDestination().getPath()).toPath(), bytes);
        synchronized (ShadowDownloadManager.class) {
            request.setBytesSoFar(bytes.length);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    @Test
    public void homeOffersOnlyANewerVersion() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.markUserAgreementAgreed();

        // the home screen's first focus also starts the mirror, album and DLNA services; its update
        // check is called here alone
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        offer(app.getAppVersion());
        ReflectionHelpers.callInstanceMethod(home, "checkNewVersion");
        assertNull(dialogShown(home, NewVersionDialog.class, 3000));

        offer("2.18.12.0");
        ReflectionHelpers.callInstanceMethod(home, "checkNewVersion");
        NewVersionDialog dialog = dialogShown(home, NewVersionDialog.class, 10000);
        assertEquals("v2.18.12.0", ((TextView) dialog.requireView().findViewById(R.id.tv_version_number)).getText().toString());
        // the offered version was reminded when its dialog showed, so it is not offered again
        dialog.dismiss();
        ReflectionHelpers.callInstanceMethod(home, "checkNewVersion");
        assertNull(dialogShown(home, NewVersionDialog.class, 3000));
    }

    @Test
    public void aboutUpdateAsksForStorageDownloadsAndInstalls() throws Exception {
        DownloadAndUpdateDialog dialog = aboutCheckForUpdate("2.18.13.0");
        FragmentActivity about = dialog.requireActivity();
        dialog.requireView().findViewById(R.id.btn_ok).callOnClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the system asks the user, who allows the storage permission
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(about).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(about).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(about.getApplication()).grantPermissions(asked.requestedPermissions);
        about.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.layoutProgress).getVisibility());

        systemDownload(dialog);
        Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> (install[0] = shadowOf(about).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // the downloaded file, through the app's file provider
        assertEquals(about.getPackageName() + ".fileProvider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("/Download/" + apk.getName()));
    }

    @Test
    public void aboutUpdateRefusesAFileWhoseSha1Differs() throws Exception {
        DownloadAndUpdateDialog dialog = aboutCheckForUpdate("2.18.13.0");
        FragmentActivity about = dialog.requireActivity();
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("DownloadAndUpdateDialog").addAppender(appender);
        // the stand-in now serves other bytes of the same size than those it offered
        Files.write(apk.toPath(), "RELEASE 2.18.13.0".getBytes());
        shadowOf(about.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.requireView().findViewById(R.id.btn_ok).callOnClick();

        systemDownload(dialog);
        assertTrue(waitFor(() -> log.toString().contains("Can't install, File Hash is inconsistent"), 10000));
        Logger.getLogger("DownloadAndUpdateDialog").removeAppender(appender);
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
