package com.obtazo.swiftlink.mirror.tv.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.Activity.FileActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Local music: the player plays the received mp3s of the music theme and moves to the next track at the end of one. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

    @Test
    public void playsTheReceivedMp3AndMovesToTheNextTrack() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        File received = FileActivityTest.receivedFolder();
        File first = new File(received, "first.mp3");
        File second = new File(received, "second.mp3");
        Files.write(first.toPath(), mp3(2));
        Files.write(second.toPath(), mp3(2));
        first.setLastModified(System.currentTimeMillis());
        second.setLastModified(System.currentTimeMillis() - 60_000);

        // as the music list of the albums screen opens it: the received music as a playlist
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(app, MusicPlayerActivity.class).putExtra("theme_key", "MY_ALBUM_FROM_FILE_MUSIC")).setup();
        TextView title = player.get().findViewById(R.id.tvTitle);
        TextView total = player.get().findViewById(R.id.tvTotalTime);
        TextView current = player.get().findViewById(R.id.tvCurrentTime);
        assertEquals("first.mp3", title.getText().toString());
        // the player's clock runs with the main looper's
        for (int i = 0; i < 400 && !current.getText().toString().equals("00:01"); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("00:02", total.getText().toString());
        for (int i = 0; i < 400 && title.getText().toString().equals("first.mp3"); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("second.mp3", title.getText().toString());
        player.pause().stop().destroy();
    }

    /** Silent MPEG-1 Layer III, 44.1 kHz mono, 128 kbit/s: 417-byte frames of 1152 samples. */
    private static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;
        byte[] data = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            data[f * 417] = (byte) 0xFF;
            data[f * 417 + 1] = (byte) 0xFB;
            data[f * 417 + 2] = (byte) 0x90;
            data[f * 417 + 3] = (byte) 0xC0;
        }
        return data;
    }
}
