/*
 * Runs the cloud sync against a local drive server built from a temporary folder, and checks the
 * result through the volume's database and the files on disk. For each of two account types it
 * switches to a new account and waits until the rows match the folder's media files. It then
 * changes the folder, restarts the search, waits again and restores the folder. A final account
 * whose token the server rejects must still leave the manager idle. Every wait idles the main
 * looper, and database reads go through one background thread.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.cloud2.CloudItemInfo;
import app.volume.VolumeManager;

import com.google.gson.GsonBuilder;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudDriveServer;

/**
 * A token from the phone makes the TV find the drive's "1001 TVs" folder, list it page by
 * page, store the items in the volume's database and download them into the volume's cloud
 * folder; a refresh then picks up an added file, drops a removed one and downloads a changed one
 * again. Done for a OneDrive and
 * then a Google Drive account against the stand-in drive.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudItemManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single background thread for every read in rows, kept for the whole class.
     */
    private static final ExecutorService DB_READER = Executors.newSingleThreadExecutor();

    private CloudDriveServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.setProperty(CloudEndpoint.PROPERTY, System.getProperty("closed.url", "http://127.0.0.1:9"));
    }

    @Test
    public void syncListsDownloadsAndReconcilesTheDriveFolder() throws Exception {
        File drive = tmp.newFolder("drive");
        File folder = new File(drive, "1001 TVs");
        // mkdirs is asserted so a folder that can't be created fails here, not as an empty sync.
        assertTrue(folder.mkdirs());
        write(new File(folder, "a.jpg"), "photo a");
        write(new File(folder, "b.png"), "photo b");
        write(new File(folder, "c.mp4"), "video c");
        // notes.txt is the only non-media file, and none of the expected name lists below includes
        // it, so no row may be made for it.
        write(new File(folder, "notes.txt"), "not a media file");
        // The two tokens match the access tokens of the two accounts below; revoked-token, used at
        // the end, matches neither.
        server = new CloudDriveServer(0, drive, 2, "one-token", "google-token");
        server.start();
        System.setProperty(CloudEndpoint.PROPERTY, server.getBaseUrl());

        Context context = RuntimeEnvironment.getApplication();
        VolumeManager.getInstance().registerStorageReceiver(context);
        MirrorApplication.getInstance().initStorage();
        CloudAccountStorage.getInstance().init(context);
        CloudItemManager.getInstance().setContext(context);
        // The volume uuid selects the database the rows are read from.
        String volume = VolumeManager.getInstance().getVolumeUuid();

        for (String[] phone : new String[][] {{"onedrive", "one-token"}, {"googledrive", "google-token"}}) {
            CloudAccount account = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"account_type\":\"" + phone[0] + "\",\"user_id\":\"u1\","
                    + "\"access_token\":\"" + phone[1] + "\",\"refresh_token\":\"r1\",\"expire_in\":3600}", CloudAccount.class);
            account.setAccessTokenCreateTime(System.currentTimeMillis());
            // No start call comes before the first wait, so switching to the account must start
            // the first sync on its own.
            CloudAccountStorage.getInstance().switchToAccount(account, "phone-1");
            assertSynced(context, volume, account, folder, "a.jpg", "b.png", "c.mp4");

            // One file added, one edited and one removed, so the expected names become a.jpg,
            // c.mp4 and d.jpg, and a.jpg must hold its new text.
            write(new File(folder, "d.jpg"), "photo d");
            write(new File(folder, "a.jpg"), "photo a, edited");
            assertTrue(new File(folder, "b.png").delete());
            CloudItemManager.getInstance().resetState();
            CloudItemManager.getInstance().startFind1001TVsFolder(volume);
            assertSynced(context, volume, account, folder, "a.jpg", "c.mp4", "d.jpg");

            // Puts back a.jpg, b.png and c.mp4 with their first texts, so the second account
            // starts from the same three files.
            assertTrue(new File(folder, "d.jpg").delete());
            write(new File(folder, "b.png"), "photo b");
            write(new File(folder, "a.jpg"), "photo a");
        }

        // a token the drive does not take ends the search, so a later refresh can run
        List<DownloadState> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // CopyOnWriteArrayList lets the listener add states while waitFor reads the list.
        CloudItemManager.getInstance().addWorkTypeListener(states::add);
        CloudAccount revoked = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"account_type\":\"onedrive\","
                + "\"user_id\":\"u2\",\"access_token\":\"revoked-token\",\"refresh_token\":\"r2\",\"expire_in\":3600}", CloudAccount.class);
        revoked.setAccessTokenCreateTime(System.currentTimeMillis());
        CloudAccountStorage.getInstance().switchToAccount(revoked, "phone-2");
        // The wait ends once the search state has been reported and the manager is idle again; a
        // search stuck on the rejected token would time out.
        waitFor(() -> states.contains(DownloadState.Finding1001TVsFolder) && !CloudItemManager.getInstance().isWorking());
    }

    /** Waits until the account's rows are exactly the given drive files, each downloaded. */
    private void assertSynced(Context context, String volume, CloudAccount account, File folder, String... names)
            throws Exception {
        // Polling comes first, so the checks below run only on a finished sync.
        waitFor(() -> rowsDownloaded(context, volume, account, List.of(names)));
        List<String> rowNames = new ArrayList<>();
        for (CloudItemInfo row : rows(context, volume, account)) {
            rowNames.add(row.getName());
            // getLocalFilePath is relative and is appended to getAppDir().
            File local = new File(VolumeManager.getInstance().getAppDir() + row.getLocalFilePath());
            // Comparing bytes catches a stale download: after the edit, a.jpg must hold the new
            // text.
            assertArrayEquals(Files.readAllBytes(new File(folder, row.getName()).toPath()), Files.readAllBytes(local.toPath()));
        }
        rowNames.sort(null);
        assertEquals(List.of(names), rowNames);
        File cacheDir = account.getLocalCacheDir();
        // Names ending in .part are left out, and the rest must come to one cached file per
        // expected name.
        String[] cached = cacheDir.list((dir, name) -> !name.endsWith(".part"));
        assertEquals(names.length, cached.length);
        assertFalse(CloudItemManager.getInstance().isWorking());
    }

    private static boolean rowsDownloaded(Context context, String volume, CloudAccount account, List<String> names) {
        // A sync still running counts as not done, even when the rows already match.
        if (CloudItemManager.getInstance().isWorking()) {
            return false;
        }
        List<String> rowNames = new ArrayList<>();
        for (CloudItemInfo row : rows(context, volume, account)) {
            // A row with no path, or whose file is not there yet, means its download is still
            // pending.
            if (row.getLocalFilePath() == null || row.getLocalFilePath().isEmpty()
                    || !new File(VolumeManager.getInstance().getAppDir() + row.getLocalFilePath()).exists()) {
                return false;
            }
            rowNames.add(row.getName());
        }
        rowNames.sort(null);
        // The callers pass the names already sorted, so this equality checks the exact set; an
        // extra row, such as one for a removed file, keeps the wait going.
        return rowNames.equals(names);
    }

    /** Room refuses the main thread, so the rows are read on another one. */
    private static List<CloudItemInfo> rows(Context context, String volume, CloudAccount account) {
        try {
            return DB_READER.submit(() -> AlbumDatabase.getInstanceFor(context, volume).getCloudItemDao()
                    .getItemsByGroup(account.getAccountId())).get();
        } catch (Exception e) {
            // A failed read becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Downloads report on the main looper, so it is run while waiting. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 30 seconds; the assertion fails once the deadline passes with the condition
        // still false.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
