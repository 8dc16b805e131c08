package app.album.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.NewVersionDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.CommonUtils;
import stubs.server.UpdateServer;

/**
 * J27: the home screen's update check (ApiClient.fetchAppUpdate, AppUpdateInfo.shouldUpdate) against
 * the stand-in update server: a newer version is offered and its dialog shows it, the installed
 * version is not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class AppUpdateRuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    private void offer(String version) throws Exception {
        if (server != null) {
            server.stop();
        }
        File apk = new File(tmp.newFolder(), "tv-" + version + ".apk");
        Files.write(apk.toPath(), ("release " + version).getBytes());
        server = new UpdateServer(0, apk, version, false, "Release notes of " + version);
        server.start();
        System.setProperty("update.base.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        System.setProperty("update.base.url", System.getProperty("closed.url", "http://127.0.0.1:9"));
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newerVersionShowsTheDialogEqualVersionNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String installed = CommonUtils.getVersionName(context);
        assertEquals("2.18.11.10", installed);

        offer("2.18.12.0");
        AppUpdateInfo newer = ApiClient.fetchAppUpdate(false);
        assertNotNull(newer);
        assertTrue(newer.shouldUpdate(context));
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        home.setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        NewVersionDialog dialog = new NewVersionDialog();
        dialog.setNewVersionInfo(newer);
        dialog.show(home.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v2.18.12.0", ((TextView) dialog.getView().findViewById(R.id.tv_version_number)).getText().toString());

        offer(installed);
        AppUpdateInfo same = ApiClient.fetchAppUpdate(false);
        assertNotNull(same);
        assertFalse(same.shouldUpdate(context));

        offer("2.18.12.0");
        // the offered version was reminded when its dialog showed, so it is not offered again
        assertFalse(ApiClient.fetchAppUpdate(false).shouldUpdate(context));
    }
}
