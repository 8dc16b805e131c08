/*
 * Serves a wallpaper folder from a local ResourceServer, points the wallpaper.base.url property at
 * it, and lets WallPaperManager load the manifest in the background while waitFor drives the
 * Robolectric main looper. The first phase checks that a version 2 manifest is taken, that its
 * thumbnails land under a per-version folder, and that the manifest is stored as wallpaper.json.
 * The second phase serves version 1 with one extra theme, reloads, and checks that nothing
 * changes. themes() skips the first six items, so only themes from the server are compared.
 */
package app.download.client;

import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.albumVolume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ResourceServer;

/**
 * The theme manifest rules of WallPaperManager: a newer manifest is taken with its thumbnails (a video's
 * thumbnail is the .jpg of its name) and stored; only themes of the screen's orientation are offered (the
 * default angle takes horizontal ones); a manifest not newer than the stored one is not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManifestRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ResourceServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Resets the base URL to the closed.url property, or to port 9 on loopback when that is
        // unset, so later loads in the same JVM do not go to this test's server, which is stopped
        // above.
        System.setProperty("wallpaper.base.url", System.getProperty("closed.url", "http://127.0.0.1:9") + "/");
    }

    /**
     * Creates parent folders and writes a blank RGB JPEG of the given size. These sizes make Wide
     * (64x48) and Clips (64x36) landscape and Tall (48x64) portrait.
     */
    private static void image(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /**
     * Copies the manager's list, drops the first six items (the wallpaper theme test finds its
     * server theme at index 6), and returns only the keys. With fewer than six items, subList
     * throws, and waitFor lets that escape.
     */
    private static List<String> themes() {
        List<ThemeItem> items = new ArrayList<>(WallPaperManager.getInstance().getThemeItems());
        return items.subList(6, items.size()).stream().map(ThemeItem::getKey).collect(Collectors.toList());
    }

    /**
     * Polls up to 300 times. Each round advances the main looper by 50 ms and sleeps 50 ms of real
     * time, so background threads progress and posted callbacks run. That is about 15 s of wall
     * time before the final assert fails.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newerManifestsAreTakenWithTheirThumbnailsAndOnlyThemesOfTheScreensOrientationShow() throws Exception {
        // Named wallpaper under data because the server below is rooted at data, so these files
        // are served under a wallpaper path.
        File wallpaper = tmp.newFolder("data", "wallpaper");
        Files.write(new File(wallpaper, "version").toPath(), "2".getBytes(StandardCharsets.UTF_8));
        image(new File(wallpaper, "Wide/a.jpg"), 64, 48);
        image(new File(wallpaper, "Tall/t.jpg"), 48, 64);
        image(new File(wallpaper, "Clips/thumbnail/clip.jpg"), 64, 36);
        // A one-byte clip is enough, because the theme's thumbnail is taken from
        // thumbnail/clip.jpg and not from the video itself.
        Files.write(new File(wallpaper, "Clips/clip.mp4").toPath(), new byte[]{0});
        server = new ResourceServer(0, wallpaper.getParentFile());
        server.start();
        System.setProperty("wallpaper.base.url", server.getWallpaperBaseUrl());
        MirrorApplication app = MirrorApplication.getInstance();
        albumVolume(app);
        WallPaperManager manager = WallPaperManager.getInstance();

        // Clips comes before Wide, and Tall is left out because its only image is portrait.
        waitFor(() -> themes().equals(List.of("Clips", "Wide")));
        assertEquals(2, manager.localWallpaperList.version);
        ThemeItem clips = manager.getThemeItems().get(6);
        assertTrue(clips.isVideo());
        // The thumbnail path holds the manifest version, 2, so each version's thumbnails go to
        // their own folder; the later check on thumbnail/1 relies on this.
        assertTrue(clips.getTopThumbnail(), clips.getTopThumbnail().endsWith("wallpaper/thumbnail/2/Clips/clip.jpg"));
        assertTrue(new File(clips.getTopThumbnail()).isFile());
        String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "wallpaper/wallpaper.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("\"version\":2"));

        // an older manifest with one more theme is fetched but not taken
        Files.write(new File(wallpaper, "version").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        image(new File(wallpaper, "More/m.jpg"), 64, 48);
        manager.loadDataFromServerAsync();
        // the manifest is read and the loader's thread has ended: it took what it was going to take
        waitFor(() -> manager.serverWallpaperList.version == 1 && Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("loadDataFromServer"))));
        // With no version 1 thumbnail folder, the older manifest's thumbnails were never fetched.
        // The local version and the theme keys stay those of version 2, and More is absent.
        assertFalse(new File(app.getFilesDir(), "wallpaper/thumbnail/1").exists());
        assertEquals(2, manager.localWallpaperList.version);
        assertEquals(List.of("Clips", "Wide"), themes());
    }
}
