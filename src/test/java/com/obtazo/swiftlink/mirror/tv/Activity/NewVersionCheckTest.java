package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.UpdateServer;

/**
 * Update check (J27): with the update stand-in offering the installed version the home screen shows no
 * update dialog, offering a newer one it shows NewVersionDialog once; in mainland China the about page's
 * check for update shows DownloadAndUpdateDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NewVersionCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private final Locale locale = Locale.getDefault();

    private void offer(String version) throws Exception {
        if (server != null) {
            server.stop();
        }
        File apk = new File(tmp.newFolder(), "tv-" + version + ".apk");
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
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        return null;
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

        offer("2.18.13.0");
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        RecyclerView list = about.findViewById(R.id.about_activity_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.callOnClick(); // check for update
        assertEquals("v2.18.13.0", ((TextView) dialogShown(about, DownloadAndUpdateDialog.class, 10000)
                .requireView().findViewById(R.id.tv_version_number)).getText().toString());
    }
}
