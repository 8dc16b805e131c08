/*
 * Serves one theme with two photos from a ResourceServer and drives the real screens under
 * Robolectric: the albums grid, the theme's AlbumActivity, and the start of AlbumShowActivity.
 * idleUntil waits on the main looper until each condition holds. One photo is deleted from the
 * server before the download, so that file fails while the other is stored. Repeated taps on the
 * failed row then bring the prompt dialog. The holder helper scrolls a list so the requested row
 * is bound before it is read.
 */
package app.download.client;

import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.albumVolume;
import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.idleUntil;
import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.AlbumsAndWallpaperActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumShowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.volume.VolumeManager;
import stubs.server.ResourceServer;

/**
 * Wallpaper themes: a theme of the wallpaper server (the stand-in on this machine) comes into the albums grid
 * with its unzipped thumbnails; its screen downloads its photos and plays them; a photo whose download keeps
 * failing stays undownloaded, and tapping it again and again brings the code's prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperThemeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ResourceServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.setProperty("wallpaper.base.url", System.getProperty("closed.url", "http://127.0.0.1:9") + "/");
    }

    /**
     * RecyclerView binds only rows near the visible area, so the helper scrolls first and idles
     * the looper to let layout run. findViewHolderForAdapterPosition returns null if the row is
     * still not bound.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aServerThemeDownloadsUnzipsAndShowsAndAFailedDownloadShowsThePrompt() throws Exception {
        File data = tmp.newFolder("data");
        File beach = new File(data, "wallpaper/Beach");
        // The File that photo returns for b.jpg is kept so the test can delete it from the served
        // folder later.
        photo(beach, "a.jpg", 0);
        File missing = photo(beach, "b.jpg", 0);
        // Rooted at data so the Beach folder is reachable under the wallpaper path.
        server = new ResourceServer(0, data);
        server.start();
        System.setProperty("wallpaper.base.url", server.getWallpaperBaseUrl());
        MirrorApplication app = MirrorApplication.getInstance();
        albumVolume(app);

        AlbumsAndWallpaperActivity albums = Robolectric.buildActivity(AlbumsAndWallpaperActivity.class).setup().get();
        RecyclerView grid = albums.findViewById(R.id.wallpaper_recycler);
        // the built-in albums, then the theme once its manifest and thumbnail zip have come
        List<ThemeItem> themes = new ArrayList<>();
        idleUntil(() -> {
            themes.clear();
            themes.addAll(WallPaperManager.getInstance().getThemeItems());
            // The manager's list and the grid's adapter are checked in one poll. The test goes on
            // only once the theme has also reached the grid, where it is the fourth card (position
            // 3).
            return themes.size() == 7 && "Beach".equals(themes.get(6).getKey()) && grid.getAdapter().getItemCount() == 4;
        });
        ThemeItem theme = themes.get(6);
        // Both thumbnails being files on disk shows that the thumbnail zip was fetched and
        // unzipped.
        assertTrue(new File(theme.getTopThumbnail()).isFile());
        assertTrue(new File(theme.getBottomThumbnail()).isFile());

        RecyclerView.ViewHolder card = holder(grid, 3);
        assertEquals("Beach", ((android.widget.TextView) card.itemView.findViewById(R.id.theme_item_title)).getText().toString());
        // Robolectric records the started intent instead of launching it, so the intent is read
        // back and used to build AlbumActivity by hand.
        card.itemView.callOnClick();
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals("Beach", open.getStringExtra("theme_key"));

        AlbumActivity screen = Robolectric.buildActivity(AlbumActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView files = screen.findViewById(R.id.album_activity_recyclerView);
        // Both photos listed in the manifest are shown before any of them has been downloaded.
        assertEquals(2, files.getAdapter().getItemCount());
        View download = screen.findViewById(R.id.album_activity_download);
        View play = screen.findViewById(R.id.album_activity_play);
        assertEquals(View.VISIBLE, download.getVisibility());

        // one photo is gone from the server meanwhile: its download fails, the other one's succeeds
        assertTrue(missing.delete());
        download.callOnClick();
        // Play becomes visible when the download run ends, here with one success and one failure.
        // Afterwards, only a.jpg is listed as local for Beach.
        idleUntil(() -> play.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("a.jpg"), AlbumFileManager.getInstance().getFileList("Beach", true).stream()
                .map(File::getName).collect(java.util.stream.Collectors.toList()));

        View failed = holder(files, 1).itemView;
        View progressText = failed.findViewById(R.id.txtDownloadProgress);
        // Each tap retries the missing photo. The loop waits for the progress text to hide, which
        // ends that attempt, before tapping again. After six tries, the latest dialog is the
        // prompt.
        for (int tap = 0; tap < 6; tap++) {
            failed.callOnClick();
            idleUntil(() -> progressText.getVisibility() == View.GONE);
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_feedback_prompt), shadowOf(prompt).getMessage().toString());
        // The failed photo never reaches the volume's wallpaper folder.
        assertFalse(new File(VolumeManager.getInstance().getWallpaperDir(), "Beach/b.jpg").exists());

        // Play still works with one photo missing and starts the show for the Beach album key.
        play.callOnClick();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlbumShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Beach", show.getStringExtra("album_key"));
    }
}
