/*
 * Drives the background-music flow end to end. A silent WAV is written into a temp folder and
 * served by a ResourceServer whose base URL goes into the music.base.url system property. The
 * album screen's music button opens the music selector, whose row downloads the track and selects
 * it. The slideshow opened from the album screen must then show a photo while an AudioTrack
 * receives data at the file's sample rate. The sampleRate field, filled by a static
 * ShadowAudioTrack listener, is the shared state that proves playback. tearDown unregisters that
 * listener, stops the server and resets the property.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.albumVolume;
import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.idleUntil;
import static com.obtazo.swiftlink.mirror.tv.album.AlbumSlideshowTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.server.ResourceServer;

/**
 * Background music: the music screen lists the tracks of the music server (the stand-in on this machine),
 * downloads one and selects it; the photo slideshow then plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ResourceServer server;
    private final AtomicInteger sampleRate = new AtomicInteger();
    /**
     * ShadowAudioTrack keeps its audio listeners statically, so this one sees every track in the
     * process. It keeps only the sample rate of the last written format, which is compared with
     * the file's 11025 Hz to tell the served track apart.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> sampleRate.set(format.getSampleRate());

    @After
    public void tearDown() {
        // Removal is needed because the registration is static and would otherwise outlive this
        // test.
        ShadowAudioTrack.removeAudioDataListener(played);
        if (server != null) {
            server.stop();
        }
        // Resets the property to the closed.url system property plus a trailing slash, or to a
        // fixed loopback default when that property is absent, so later tests never reach this
        // server.
        System.setProperty("music.base.url", System.getProperty("closed.url", "http://127.0.0.1:9") + "/");
    }

    @Test
    public void aServerTrackIsDownloadedSelectedAndPlayedByTheSlideshow() throws Exception {
        File data = tmp.newFolder("data");
        File track = new File(data, "music/Calm.wav");
        track.getParentFile().mkdirs();
        // 20 s of silence, 8-bit mono at 11025 Hz
        byte[] silence = new byte[11025 * 20];
        // One byte per sample at 11025 Hz for 20 s gives 220500 bytes. 128 is the midpoint of
        // unsigned 8-bit PCM, so every sample is silent.
        java.util.Arrays.fill(silence, (byte) 128);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence),
                new javax.sound.sampled.AudioFormat(11025, 8, 1, false, false), silence.length), AudioFileFormat.Type.WAVE, track);
        // The served folder is the parent of music/. The base URL is read from the started server
        // rather than built here.
        server = new ResourceServer(0, data);
        server.start();
        System.setProperty("music.base.url", server.getMusicBaseUrl());
        MirrorApplication app = MirrorApplication.getInstance();
        File photos = new File(albumVolume(app).photoRoot, "Phone");
        // Two photos in the Phone folder of the album volume give the slideshow something to show.
        photo(photos, "a.jpg", 0);
        photo(photos, "b.jpg", 0);
        // the track list arrives after the start
        idleUntil(() -> MusicSelecterManager.getInstance().getMusicItems().size() == 2);

        Intent open = new Intent(app, AlbumActivity.class).putExtra("theme_key", "MY_ALBUM_PHOTO")
                .putExtra("theme_title", app.getString(R.string.my_album_photo));
        ActivityController<AlbumActivity> albumController = Robolectric.buildActivity(AlbumActivity.class, open).setup();
        AlbumActivity album = albumController.get();
        // The music button must start the selector, which the test then builds itself from the
        // captured intent.
        album.findViewById(R.id.btnSelectMusic).callOnClick();
        Intent choose = shadowOf(album).getNextStartedActivity();
        assertEquals(MusicSelecterActivity.class.getName(), choose.getComponent().getClassName());

        // Pauses the album screen as the system would while the selector is on top. The resume
        // further down must then refresh the selected-music label.
        albumController.pause();
        MusicSelecterActivity music = Robolectric.buildActivity(MusicSelecterActivity.class, choose).setup().get();
        RecyclerView list = music.findViewById(R.id.files_activity_recyclerView);
        // Idling lets the adapter bind its rows before a view holder is looked up by position.
        shadowOf(Looper.getMainLooper()).idle();
        // "None", then the server's track
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Calm", ((TextView) row.findViewById(R.id.file_item_name)).getText().toString());
        // The download button starts the fetch. The select button turns visible only once the file
        // has arrived, which the next assertion checks in the manager's music folder.
        row.findViewById(R.id.btnDownload).callOnClick();
        View select = row.findViewById(R.id.btnSelect);
        idleUntil(() -> select.getVisibility() == View.VISIBLE);
        assertTrue(new File(MusicSelecterManager.getInstance().getMusicFolder(), "Calm.wav").isFile());
        select.callOnClick();
        assertTrue(music.isFinishing());
        // The stored key is the file name with its extension, while the album label further down
        // shows it without.
        assertEquals("Calm.wav", app.getMusicSelectKey());

        albumController.resume();
        assertEquals("Calm", ((TextView) album.findViewById(R.id.txtSelectMusic)).getText().toString());
        album.findViewById(R.id.album_activity_play).callOnClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumShowActivity.class.getName(), play.getComponent().getClassName());

        // Registered only now, so the sample rate it records comes from the slideshow's playback.
        ShadowAudioTrack.addAudioDataListener(played);
        ActivityController<AlbumShowActivity> showController = Robolectric.buildActivity(AlbumShowActivity.class, play).setup();
        // the photos show and the track plays along
        idleUntil(() -> ((android.widget.ImageView) showController.get().findViewById(R.id.image_foreground)).getDrawable() != null
                && sampleRate.get() == 11025);
        // The slideshow is torn down so its playback stops before tearDown runs.
        showController.pause().stop().destroy();
    }
}
