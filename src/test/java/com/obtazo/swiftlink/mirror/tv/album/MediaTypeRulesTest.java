package com.obtazo.swiftlink.mirror.tv.album;

import static org.junit.Assert.assertEquals;

import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.FileUtils;

/** The type rules of received files: the MIME type from the name, then the type from the MIME type or the extension. */
@RunWith(RobolectricTestRunner.class)
public class MediaTypeRulesTest {

    private static MediaType type(String name) {
        return MediaType.fromMimeType(FileUtils.getMimeType("/received/" + name), name);
    }

    @Test
    public void typeComesFromTheMimeTypeThenTheExtension() {
        assertEquals(MediaType.Photo, type("beach.JPG"));
        assertEquals(MediaType.Photo, type("scan.heic"));
        assertEquals(MediaType.Video, type("clip.mkv"));
        assertEquals(MediaType.Music, type("song.mp3"));
        assertEquals(MediaType.Music, type("voice.opus"));
        assertEquals(MediaType.Other, type("paper.pdf"));
        assertEquals(MediaType.Other, type("note.txt"));
        assertEquals(MediaType.Other, type("archive"));
        // the phone app's own upload types
        assertEquals(MediaType.Photo, MediaType.fromMimeType("application/photo", "x.bin"));
        assertEquals(MediaType.Video, MediaType.fromMimeType("application/video", "x.bin"));
        assertEquals(MediaType.Music, MediaType.fromMimeType("application/audio", "x.bin"));
        assertEquals("application/octet-stream", FileUtils.getMimeType("/received/archive"));
    }
}
