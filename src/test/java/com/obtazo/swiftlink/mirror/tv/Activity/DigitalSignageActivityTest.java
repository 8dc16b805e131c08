/*
 * Tests DigitalSignageActivity against a local drive server. setUp fills the server's folder with
 * two PNGs and one small mp4 file, and passes its base URL to the app through the CloudEndpoint
 * system property. The first test mounts shared storage, connects the mirror service, reports a
 * Wi-Fi link on loopback and pairs a phone on the mirror socket. It then posts each account, waits
 * for sync and downloads, and records what the display screen shows. The second test switches
 * straight to accounts whose tokens are two hours old and reads the error dialog for each. waitFor
 * drives the main looper because sync, downloads and decoding report there.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.CloudAccount;
import app.device.CloudAccountStorage;
import app.device.CloudEndpoint;
import app.device.CloudItemManager;
import app.util.NetworkUtil;

import com.google.gson.GsonBuilder;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.RotationExoplayer;
import com.obtazo.swiftlink.mirror.tv.cloud.CloudItemDisplayActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorSessionTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import stubs.server.CloudDriveServer;

/**
 * Linking a cloud account and digital signage: without an account the screen shows the
 * guide and the connection QR; a paired phone's POST /set_cloud_token on the mirror socket, with a
 * Google Drive and then a OneDrive account, syncs the stand-in drive's "1001 TVs" folder into the
 * grid, and Play shows the items in turn. An expired token, whose refresh the drive refuses, shows
 * the token error for OneDrive and Google Drive.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalSignageActivityTest {
    /**
     * The folder is a fresh temporary one for each test and is removed after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;

    @Before
    public void setUp() throws Exception {
        // newFolder creates only drive, so mkdirs must succeed in creating the 1001 TVs folder
        // inside it.
        File folder = new File(tmp.newFolder("drive"), "1001 TVs");
        assertTrue(folder.mkdirs());
        for (String photo : new String[] {"a.png", "b.png"}) {
            // 16×9 black images written with ImageIO, which runs on the JVM rather than on
            // Android's Bitmap.
            ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", new File(folder, photo));
        }
        // The mp4 holds only a short text; the test checks only that its path reaches the video
        // view.
        Files.write(new File(folder, "c.mp4").toPath(), "video c".getBytes(StandardCharsets.UTF_8));
        // The server gets the drive root, which holds 1001 TVs, and both tokens that the tests
        // send.
        server = new CloudDriveServer(0, folder.getParentFile(), 2, "one-token", "google-token");
        server.start();
        // Set after start, so getBaseUrl carries the port that was bound.
        System.setProperty(CloudEndpoint.PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Points the endpoint at the closed.url property, or at port 9 on loopback when that
        // property is unset.
        System.setProperty(CloudEndpoint.PROPERTY, System.getProperty("closed.url", "http://127.0.0.1:9"));
    }

    @Test
    public void guideAndQrWithoutAccountThenTheSyncedItemsPlayInTurn() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        // the shared storage that holds the app's folders, as the TV has it
        File volume = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // initStorage runs after the volume is registered as primary and mounted.
        app.initStorage();
        // Shares its setup with the mirror session tests; the finally block disconnects and
        // destroys the service even when an assertion fails.
        ServiceController<MirrorService> service = MirrorSessionTest.connectService(app);
        joinWifi(app);
        try {
            ActivityController<DigitalSignageActivity> controller = Robolectric.buildActivity(DigitalSignageActivity.class).setup();
            DigitalSignageActivity screen = controller.get();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.album_guide).getVisibility());
            // Window focus is given only once the connection info is valid; the QR drawable is
            // then awaited.
            waitFor(() -> MirrorManager.getInstance().getConnectionInfo().isValid());
            controller.windowFocusChanged(true);
            waitFor(() -> ((ImageView) screen.findViewById(R.id.family_album_download_qrcode)).getDrawable() != null);

            // a paired phone links its drive account on the mirror socket
            app.setSendPairMode(1);
            int port = MirrorManager.getInstance().getConnectionInfo().getPort();
            // The pairing helpers pair phone-1, the Device-Id that the token requests send.
            PairingTest.answer(PairingTest.askPair(port, "phone-1", "Pixel"));
            RecyclerView grid = screen.findViewById(R.id.album_activity_recyclerView);
            // Google Drive first, then OneDrive. Each account replaces the current one and must
            // sync the same three items again.
            for (String[] drive : new String[][] {{"googledrive", "google-token"}, {"onedrive", "one-token"}}) {
                String json = accountJson(drive[0], drive[1]);
                // Content-Length uses json.length(), a char count that equals the byte count only
                // because this JSON is ASCII.
                String linked = PairingTest.answer(PairingTest.send(port, "POST /set_cloud_token HTTP/1.1\r\nDevice-Id: phone-1\r\n"
                        + "Content-Length: " + json.length() + "\r\n\r\n" + json));
                // The reply doubles as the failure message; "code":0 in it marks success.
                assertTrue(linked, linked.contains("\"code\":0"));
                assertEquals(drive[0], CloudAccountStorage.getInstance().getCurrentAccount().getAccountType());
                // Waits until the manager is idle, the grid holds three items and all three folder
                // entries are downloaded.
                waitFor(() -> !CloudItemManager.getInstance().isWorking() && grid.getAdapter().getItemCount() == 3
                        && CloudItemManager.getInstance().getVolumeFolders().stream().filter(f -> f.isDownloaded()).count() == 3);
            }
            assertEquals(View.GONE, screen.findViewById(R.id.album_guide).getVisibility());

            screen.findViewById(R.id.album_activity_play).callOnClick();
            Intent play = shadowOf(screen).getNextStartedActivity();
            ActivityController<CloudItemDisplayActivity> display = Robolectric.buildActivity(CloudItemDisplayActivity.class, play).setup();
            ImageView photo = display.get().findViewById(R.id.imageView);
            RotationExoplayer video = display.get().findViewById(R.id.media_item_display_exoplayer);
            // What the screen shows while the clock runs: the items one after another.
            List<String> shown = new ArrayList<>();
            long end = System.currentTimeMillis() + 60000;
            // Stops at three distinct items or after 60 s of real time; each round moves the clock
            // 100 ms.
            while (new HashSet<>(shown).size() < 3 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // A video is named by its URI path and a photo by the identity hash of its
                // drawable, so each decoded photo counts as its own entry.
                String now = video.getVisibility() == View.VISIBLE ? video.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.getPath()
                        : photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null ? "photo " + System.identityHashCode(photo.getDrawable()) : null;
                // Only changes are recorded, so an item shown across many rounds appears once.
                if (now != null && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1)))) {
                    shown.add(now);
                }
            }
            // Exactly three entries with three distinct values means no item came back before all
            // were shown, and one of them is the mp4.
            assertEquals(String.valueOf(shown), 3, shown.size());
            assertEquals(1, shown.stream().filter(item -> item.endsWith(".mp4")).count());
            display.pause().stop().destroy();
            controller.pause().stop().destroy();
        } finally {
            MirrorManager.getInstance().disconnectService();
            service.destroy();
        }
    }

    @Test
    public void expiredTokenShowsTheTokenError() throws Exception {
        DigitalSignageActivity screen = Robolectric.buildActivity(DigitalSignageActivity.class).setup().get();
        for (String[] drive : new String[][] {{"onedrive", "one-token"}, {"googledrive", "google-token"}}) {
            // Reset so that the wait sees this account's dialog rather than the previous one.
            ShadowDialog.reset();
            // The token is 2 * 3600 * 1000 = 7 200 000 ms old, an hour past its 3600-second
            // expire_in.
            CloudAccountStorage.getInstance().switchToAccount(account(drive[0], drive[1], 2 * 3600 * 1000L), "phone-1");
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog.findViewById(R.id.permission_request_content);
            assertEquals(screen.getString(R.string.cloud_error_on_token), message.getText().toString());
            dialog.findViewById(R.id.permission_request_confirm).callOnClick();
        }
    }

    /** The account a phone sends after sign-in. */
    private static String accountJson(String type, String token) {
        // Built by concatenation, so the type and token must not contain quotes.
        return "{\"account_type\":\"" + type + "\",\"user_id\":\"s1\",\"access_token\":\"" + token
                + "\",\"refresh_token\":\"r1\",\"expire_in\":3600}";
    }

    /** The account a phone sends; its access token was issued tokenAgeMillis ago. */
    private static CloudAccount account(String type, String token, long tokenAgeMillis) {
        // With excludeFieldsWithoutExposeAnnotation, Gson fills only the fields of CloudAccount
        // that carry @Expose.
        CloudAccount account = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(accountJson(type, token), CloudAccount.class);
        // The creation time is set back by tokenAgeMillis, and it is compared with expire_in to
        // decide expiry.
        account.setAccessTokenCreateTime(System.currentTimeMillis() - tokenAgeMillis);
        return account;
    }

    /** The TV on a Wi-Fi network, as the system reports it; the address is this machine's loopback. */
    private static void joinWifi(Context context) throws Exception {
        MirrorApplication.getInstance().markUserAgreementAgreed();
        // The active network is reported as a connected Wi-Fi network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setSSID("Home");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // Runs after both shadows are set, so it reads the connected Wi-Fi and the loopback
        // address.
        NetworkUtil.getInstance().updateNetwork(context);
    }

    /** Sync, downloads and decoding report on the main looper, so it is run while waiting. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 30 s of real time; unlike the bounded loops elsewhere, the assertion fails the test on
        // timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
