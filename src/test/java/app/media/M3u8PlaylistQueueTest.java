/*
 * Serves a three-entry playlist from the JDK HttpServer on a loopback port chosen by the system.
 * It parses the playlist with M3u8Parser.parseFromUrl and wraps the items in a PlaybackQueue,
 * which is also set as the application's clientManager. The asserts check each entry's resolved
 * path, name, size and kind. The test then steps with Next to the last entry and checks that
 * moving past it fails and leaves the current item in place.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A playlist cast to the renderer (object.item.playlistItem) is fetched and parsed by M3u8Parser into the
 * PlaybackQueue the way MediaHomeReceiverService builds it; Next moves along it and stops at the end.
 * The playlist is served from this machine on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class M3u8PlaylistQueueTest {

    @Test
    public void playlistIsParsedIntoTheQueueAndNextMovesAlongIt() throws Exception {
        // The first and third entries are relative and resolve against the playlist's folder
        // /lists/, while the second is absolute and kept as written. A duration of 65 comes back
        // as a size of 65000, and the last entry has no title after its duration.
        String playlist = "#EXTM3U\n"
                + "#EXTINF:65,First clip\n"
                + "clips/one.mp4\n"
                + "#EXTINF:-1,Song\n"
                + "http://127.0.0.1:9/music/two.mp3\n"
                + "#EXTINF:3.5\n"
                + "three.jpg\n";
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/party.m3u8", exchange -> {
            byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, not the string length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            List<PlaylistItem> items = M3u8Parser.parseFromUrl(base + "party.m3u8");
            assertNotNull(items);
            assertEquals(3, items.size());

            // Starts at index 0, with the parser's last error passed in.
            PlaybackQueue queue = new PlaybackQueue(items, 0, true, M3u8Parser.getLastError());
            MirrorApplication.getInstance().clientManager = queue;
            assertEquals(base + "clips/one.mp4", queue.getCurrentItem().getFullPath());
            assertEquals("First clip", queue.getCurrentItem().getName());
            assertEquals(65000, queue.getCurrentItem().getSize());
            assertEquals(0, queue.getCurrentItem().getKind());

            queue.applyAction(PlaybackQueue.PlaybackAction.Next, -1);
            assertEquals("http://127.0.0.1:9/music/two.mp3", queue.getCurrentItem().getFullPath());
            assertEquals(1, queue.getCurrentItem().getKind());

            queue.applyAction(PlaybackQueue.PlaybackAction.Next, -1);
            assertEquals(base + "three.jpg", queue.getCurrentItem().getFullPath());
            assertTrue(queue.getCurrentItem().isKindTwo());
            // At the last item, getNextItem is null and moveNext returns false without moving, so
            // Next stops there and does not wrap.
            assertNull(queue.getNextItem());
            assertFalse(queue.moveNext());
            assertEquals(base + "three.jpg", queue.getCurrentItem().getFullPath());
        } finally {
            // A delay of 0 closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
