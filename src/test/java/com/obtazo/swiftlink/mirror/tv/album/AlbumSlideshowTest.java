package com.obtazo.swiftlink.mirror.tv.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;
import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.cloud2.DeviceType2;
import app.download.client.WallPaperManager;
import app.volume.VolumeInfo;
import app.volume.VolumeManager;

/**
 * Albums and slideshow: two photos and a video in a paired phone's album folders are listed by the
 * album screen; Play opens the slideshow with video, which fades in the first photo, plays the video after the
 * show time and moves on to the next photo when the video has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumSlideshowTest {

    /**
     * The album of a paired phone on one shared storage volume, as the album API leaves it. The app's managers
     * are singletons that outlive a test's application here, so they are made anew for this one.
     */
    public static VolumeInfo albumVolume(Context context) throws Exception {
        for (Class<?> manager : new Class<?>[]{VolumeManager.class, AlbumDeviceManager.class, AlbumSettingManager.class,
                AlbumFileManager.class, WallPaperManager.class, MusicSelecterManager.class, AlbumDatabase.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        File volume = context.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "Shared storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        MirrorApplication.getInstance().initBase();
        MirrorApplication.getInstance().init2();
        AlbumDeviceManager.getInstance().addDevice("Phone", "device-1", DeviceType2.Android);
        return VolumeManager.getInstance().getVolumes().iterator().next();
    }

    public static File photo(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }

    public static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playShowsThePhotosWithATransitionAndTheVideoBetweenThem() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        VolumeInfo info = albumVolume(app);
        long now = System.currentTimeMillis();
        // newest first: a photo, the video, the other photo
        photo(new File(info.photoRoot, "Phone"), "a.jpg", now - 1000);
        File video = new File(info.videoRoot, "Phone/c.mp4");
        video.getParentFile().mkdirs();
        try (InputStream clip = getClass().getResourceAsStream("/album/clip.mp4")) {
            Files.copy(clip, video.toPath());
        }
        video.setLastModified(now - 2000);
        photo(new File(info.photoRoot, "Phone"), "b.jpg", now - 3000);
        AlbumSettingManager.getInstance().saveShowTime(3000);

        Intent open = new Intent(app, AlbumActivity.class).putExtra("theme_key", "MY_ALBUM_ALL")
                .putExtra("theme_title", app.getString(R.string.my_album_all));
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = album.findViewById(R.id.album_activity_recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());

        assertTrue(album.findViewById(R.id.album_activity_play).callOnClick());
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumShowWithVideoActivity.class.getName(), play.getComponent().getClassName());

        ActivityController<AlbumShowWithVideoActivity> controller = Robolectric.buildActivity(AlbumShowWithVideoActivity.class, play).setup();
        AlbumShowWithVideoActivity show = controller.get();
        EffectImageView front = show.findViewById(R.id.image_foreground);
        EffectImageView back = show.findViewById(R.id.image_background);
        RotationExoplayer player = show.findViewById(R.id.exoplayerForVideo);
        // the first photo comes at once, fading in on the front view
        idleUntil(() -> front.getDrawable() != null);
        // after the show time the video plays in place of the photos
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.INVISIBLE, player.getVisibility());
        idleUntil(() -> player.getVisibility() == View.VISIBLE && front.getDrawable() == null);
        assertEquals(video.getAbsolutePath(), player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // when it has ended, the other photo
        idleUntil(() -> player.getVisibility() != View.VISIBLE && front.getDrawable() != null);
        Drawable second = front.getDrawable();
        Drawable behind = back.getDrawable();
        // after the show time a transition brings the next photo over it: the new one in front, the shown one behind
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertSame(second, front.getDrawable());
        idleUntil(() -> front.getDrawable() != second && back.getDrawable() != behind && back.getDrawable() != null);
        controller.pause().stop().destroy();
    }
}
