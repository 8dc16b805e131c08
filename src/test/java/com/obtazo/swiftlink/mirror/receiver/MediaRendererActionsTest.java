/*
 * Runs the renderer service and a jUPnP control point in the same Robolectric process, and
 * restricts both to loopback through system properties set before each test. startRenderer must
 * come first in every test: it starts the service, binds the control point, discovers the device
 * and starts the HTTP server that cast URLs are built from. cast issues SetAVTransportURI and then
 * builds the player screen from the intent the application recorded, so screen is set only after
 * cast. Each action goes through run, which blocks and asserts no failure. The await helpers poll
 * while advancing Robolectric's clock and loopers, because the renderer and the player report back
 * on loopers that do not run on their own.
 */
package com.obtazo.swiftlink.mirror.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.obtazo.swiftlink.mirror.tv.Activity.ImageActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.PlayerActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.RotationExoplayer;
import com.obtazo.swiftlink.mirror.tv.upnp.UpnpPairingTest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Next;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.renderingcontrol.callback.GetMute;
import org.jupnp.support.renderingcontrol.callback.SetMute;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.jupnp.support.model.TransportInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.playback.RemoteCommandReceiver;

/**
 * The cast and the action rules: the renderer that MediaHomeReceiverService starts is found by a jUPnP control
 * point on this machine; SetAVTransportURI queues the cast URL (a clip served on loopback, in a format ExoPlayer
 * loads under Robolectric) and opens the player screen, whose player gets that URL once the sender is accepted; Pause/Play/Seek/Stop reach the
 * screen as its remote commands and then its player, and GetTransportInfo/GetPositionInfo report the player's state
 * and position; an image URL opens the image screen, which downloads and shows it; volume and mute set the TV's volume.
 * A cast m3u8 playlist plays its first clip and Next its second; a cast URL that answers 404 ends in the screen's error
 * handling, which closes it, or in a playlist goes on to the next clip. Loopback only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class MediaRendererActionsTest {
    /**
     * Created in startRenderer and destroyed last in stop, after every screen and the control
     * point.
     */
    private ServiceController<MediaHomeReceiverService> renderer;
    /**
     * Hosts the control point that plays the sending phone; cp is the interface taken from its
     * binder.
     */
    private ServiceController<AndroidUpnpServiceImpl> phone;
    private ActivityController<PlayerActivity> screen;
    private ActivityController<ImageActivity> images;
    /**
     * Loopback HTTP server for the clips, playlists and photo; base is its /media/ URL with the
     * port the OS assigned.
     */
    private HttpServer media;
    private MirrorApplication app;
    private AndroidUpnpService cp;
    private String base;

    @Before
    public void loopbackOnly() throws Exception {
        // Both jUPnP network properties are set before any UPnP service is created, so the
        // renderer and the control point bind only to loopback.
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        // Binding port 0 makes the OS pick a UDP port that is free at that moment; the socket
        // closes again before SSDP uses the port, so tests avoid the standard SSDP port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("upnp.ssdp.port", String.valueOf(free.getLocalPort()));
        }
        app = MirrorApplication.getInstance();
    }

    @After
    public void stop() {
        // Screens close first, then the media server, the control point and the renderer; each
        // controller is null when a test failed before creating it.
        if (images != null) images.destroy();
        if (screen != null) screen.destroy();
        if (media != null) media.stop(0);
        if (phone != null) phone.destroy();
        if (renderer != null) renderer.destroy();
    }

    /** Starts the renderer as the home screen does, serves the media on loopback and finds the renderer by M-SEARCH. */
    private RemoteDevice startRenderer() throws Exception {
        // The fixed ANDROID_ID is in place before the service is created, so the service sees it
        // while starting.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        renderer = Robolectric.buildService(MediaHomeReceiverService.class,
                new Intent(MediaHomeReceiverService.ACTION)).create().startCommand(0, 1);
        // Runs whatever the service posted while starting before the UUID is read from its
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
        String uuid = app.getSharedPreferences("DMR_SERVICE", Context.MODE_PRIVATE).getString("UUID", "");

        phone = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // The service's binder is cast to AndroidUpnpService to reach its control point.
        cp = (AndroidUpnpService) phone.get().onBind(null);
        // Discovery asks for the MediaRenderer device with the renderer's own UUID.
        RemoteDevice found = UpnpPairingTest.find(cp, "MediaRenderer", uuid);

        // 70 s of silence (8 kHz, 8-bit mono WAV) served from this machine: the player can load it; a playlist of two
        // such clips, and one whose first clip is missing; nothing under "missing"
        final byte[] clip = wav(70);
        final byte[] photo = png();
        // Entries are relative, so they resolve against the playlist URL: base + party.m3u8 leads
        // to base + one.wav, as the playlist test asserts.
        final byte[] playlist = "#EXTM3U\n#EXTINF:70,One\none.wav\n#EXTINF:70,Two\ntwo.wav\n".getBytes("UTF-8");
        final byte[] gap = "#EXTM3U\n#EXTINF:70,One\nmissing.wav\n#EXTINF:70,Two\ntwo.wav\n".getBytes("UTF-8");
        media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/media/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Chooses the body by path suffix. gap.m3u8 is tested before .m3u8 because it also
            // ends in .m3u8, and any path without a listed suffix gets the WAV.
            byte[] body = path.endsWith(".jpg") ? photo : path.endsWith("gap.m3u8") ? gap : path.endsWith(".m3u8") ? playlist : clip;
            // Any path containing missing answers 404 but still sends the chosen body, so
            // missing.wav's 404 carries the WAV bytes.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        media.start();
        // Read after create has bound port 0, so the URL carries the real port.
        base = "http://127.0.0.1:" + media.getAddress().getPort() + "/media/";
        return found;
    }

    /**
     * One audio item whose res is the URL. Callers replace the URL, upnp:class and audio/wav by
     * plain string replace, so those substrings must stay exactly as written.
     */
    private static String didl(String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>clip</dc:title>"
                + "<upnp:class>object.item.audioItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/wav:*\">" + url + "</res></item></DIDL-Lite>";
    }

    /** SetAVTransportURI from the control point; the player screen it opens, where continuing accepts the sender. */
    private ExoPlayer cast(Service avTransport, String url, String metadata) throws Exception {
        // The empty failure handler only completes the callback; run checks the invocation's
        // failure itself.
        run(cp, new SetAVTransportURI(avTransport, url, metadata) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // The renderer starts the player screen through the application, so the shadow application
        // records the intent instead of launching it, and the test builds the activity from that
        // intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(PlayerActivity.class, opened).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // a new sender gets the cover first; continuing plays the cast
        screen.get().findViewById(R.id.continue_casting).callOnClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ExoPlayer sits inside the screen's RotationExoplayer view; the tests read its state
        // directly.
        RotationExoplayer view = screen.get().findViewById(R.id.player_activity_player_view);
        return view.getExoPlayer();
    }

    /** Waits until the screen plays a ready player. */
    private void awaitPlaying(ExoPlayer player) throws Exception {
        // Both the screen's connection helper state and the player's READY state must hold before
        // the wait ends.
        awaitPlayer(player, () -> app.connectionHelper.getState() == 1 && player.getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Waits until the condition holds. The player's playback thread schedules its next step on the clock, so the clock
     * moves on too; the steps that came due are done, and their news is taken on the main looper, before the condition
     * is read, so a ready player that is still buffering ahead doesn't turn around afterwards.
     */
    private static void awaitPlayer(ExoPlayer player, BooleanSupplier done) throws Exception {
        // At most 200 rounds of 50 ms real sleep plus 50 ms of clock, about 10 s. The loop returns
        // without failing on timeout, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shadowOf(player.getPlaybackLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the screen until the condition holds; the player's retries wait on the clock, which moves on. */
    private static void awaitRetries(BooleanSupplier done) throws Exception {
        // Moves 100 ms of clock per round, so 200 rounds cover 20 s of retry delays; the playback
        // looper is not idled here.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits, moving the main looper and the clock on, until the renderer reports the transport state. */
    private void awaitTransportState(Service avTransport, String state) throws Exception {
        // Up to 100 GetTransportInfo round trips, each followed by 20 ms of clock; the final
        // assert fails with the last state seen.
        for (int i = 0; i < 100 && !state.equals(transportState(cp, avTransport)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(state, transportState(cp, avTransport));
    }

    @Test
    public void castAndTransportActionsReachTheScreen() throws Exception {
        RemoteDevice found = startRenderer();
        Service avTransport = found.findService(new UDAServiceType("AVTransport"));
        assertNotNull(avTransport);
        String url = base + "clip.wav";
        String metadata = didl(url);
        ExoPlayer player = cast(avTransport, url, metadata);
        // The cast URL reaches both the renderer's current item and the player's media item
        // unchanged.
        assertEquals(url, app.clientManager.getCurrentItem().getFullPath());
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());

        awaitPlaying(player);
        assertEquals("PLAYING", transportState(cp, avTransport));

        run(cp, new Pause(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // Pause reaches the player as a broadcast to the screen, so the new state is awaited
        // instead of read at once.
        awaitTransportState(avTransport, "PAUSED_PLAYBACK");
        // a seek while paused leaves the player paused once it is ready again
        run(cp, new Seek(avTransport, "00:00:30") {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // Once the broadcast is handled, getCurrentPosition already reports the target: 30 000 ms
        // / 1000 = 30.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, player.getCurrentPosition() / 1000);
        // The seek makes the player rebuffer, so READY is awaited; playWhenReady must still be
        // false afterwards.
        awaitPlayer(player, () -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals("PAUSED_PLAYBACK", transportState(cp, avTransport));
        assertFalse(player.getPlayWhenReady());
        run(cp, new Play(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // 00:01:05 is 65 s, inside the 70 s clip; Play was sent just before, so this seek runs
        // while playing.
        run(cp, new Seek(avTransport, "00:01:05") {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65, player.getCurrentPosition() / 1000);
        // A one-element array lets the anonymous callback hand its result out; run returns only
        // after the callback has run.
        final PositionInfo[] position = new PositionInfo[1];
        run(cp, new GetPositionInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                position[0] = positionInfo;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // The reported relative time matches the seek target, 65 s as 00:01:05.
        assertEquals("00:01:05", position[0].getRelTime());
        run(cp, new Stop(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each transport command the screen received is one broadcast, in order. GetTransportInfo
        // and GetPositionInfo add none, which is why there are exactly five.
        assertEquals(5, sent.size());
        assertEquals(RemoteCommandReceiver.ACTION_PAUSE, sent.get(0).getAction());
        assertEquals(RemoteCommandReceiver.ACTION_SEEK, sent.get(1).getAction());
        assertEquals(RemoteCommandReceiver.ACTION_PLAY, sent.get(2).getAction());
        assertEquals(RemoteCommandReceiver.ACTION_SEEK, sent.get(3).getAction());
        assertEquals(RemoteCommandReceiver.ACTION_STOP, sent.get(4).getAction());
        assertEquals("STOPPED", transportState(cp, avTransport));

        String image = base + "photo.jpg";
        // The same DIDL with its URL, class and MIME swapped makes the renderer see an image item;
        // the server answers any .jpg path with the PNG.
        run(cp, new SetAVTransportURI(avTransport, image, metadata.replace(url, image)
                .replace("object.item.audioItem", "object.item.imageItem").replace("audio/wav", "image/jpeg")) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), shown.getComponent().getClassName());
        // the image screen downloads the photo into the cache and shows it
        images = Robolectric.buildActivity(ImageActivity.class, shown).setup();
        ImageView photoView = images.get().findViewById(R.id.imageview);
        // Download and decoding post their result to the main looper, so the clock moves on until
        // a drawable is set, for up to 200 rounds.
        for (int i = 0; i < 200 && photoView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(photoView.getDrawable());
        assertEquals(1, ImageActivity.displayState);

        Service renderingControl = found.findService(new UDAServiceType("RenderingControl"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // SetVolume takes a percent that the renderer scales to STREAM_MUSIC's range: with a
        // maximum of 15, integer division gives 15 * 40 / 100 = 6.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        run(cp, new SetVolume(renderingControl, 40) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        run(cp, new SetMute(renderingControl, true) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // Mute shows up as a stream volume of 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        final boolean[] muted = new boolean[1];
        run(cp, new GetMute(renderingControl) {
            @Override
            public void received(ActionInvocation invocation, boolean currentMute) {
                muted[0] = currentMute;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        assertEquals(true, muted[0]);
        run(cp, new SetMute(renderingControl, false) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // Unmuting restores the level set before the mute, not the maximum.
        assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void castPlaylistPlaysItsFirstClipAndNextTheSecond() throws Exception {
        Service avTransport = startRenderer().findService(new UDAServiceType("AVTransport"));
        String list = base + "party.m3u8";
        ExoPlayer player = cast(avTransport, list, didl(list).replace("object.item.audioItem", "object.item.playlistItem"));
        // The renderer expands the m3u8 before the player gets it, so the first media item is
        // one.wav, resolved against the playlist URL.
        assertEquals(base + "one.wav", player.getCurrentMediaItem().localConfiguration.uri.toString());
        awaitPlaying(player);
        assertEquals("PLAYING", transportState(cp, avTransport));

        run(cp, new Next(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Next moves both the renderer's current item and the player's item to the second entry.
        assertEquals(base + "two.wav", app.clientManager.getCurrentItem().getFullPath());
        assertEquals(base + "two.wav", player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void castOfAMissingFileEndsInThePlayersErrorHandling() throws Exception {
        Service avTransport = startRenderer().findService(new UDAServiceType("AVTransport"));
        String url = base + "missing.wav";
        cast(avTransport, url, didl(url));
        // missing.wav answers 404 on every request; the screen's error handling waits on the
        // clock, which awaitRetries advances until the screen finishes.
        awaitRetries(() -> screen.get().isFinishing());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aMissingClipOfACastPlaylistGivesWayToTheNext() throws Exception {
        Service avTransport = startRenderer().findService(new UDAServiceType("AVTransport"));
        String list = base + "gap.m3u8";
        cast(avTransport, list, didl(list).replace("object.item.audioItem", "object.item.playlistItem"));
        RotationExoplayer view = screen.get().findViewById(R.id.player_activity_player_view);
        // String.valueOf makes a null URI compare as unequal instead of throwing.
        awaitRetries(() -> (base + "two.wav").equals(String.valueOf(view.getExoPlayer().getCurrentMediaItem().localConfiguration.uri)));
        assertEquals(base + "two.wav", view.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // Skipping a missing clip must not close the screen.
        assertFalse(screen.get().isFinishing());
    }

    private static void run(AndroidUpnpService cp, ActionCallback callback) throws Exception {
        // Waits up to 10 s for the action and throws TimeoutException past that. The failure check
        // then requires every action in these tests to succeed at the renderer.
        cp.getControlPoint().execute(callback).get(10, TimeUnit.SECONDS);
        assertEquals(null, callback.getActionInvocation().getFailure());
    }

    private static String transportState(AndroidUpnpService cp, Service avTransport) throws Exception {
        final TransportInfo[] info = new TransportInfo[1];
        run(cp, new GetTransportInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                info[0] = transportInfo;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        // getValue gives the UPnP state string, such as PLAYING, PAUSED_PLAYBACK or STOPPED, that
        // the tests compare.
        return info[0].getCurrentTransportState().getValue();
    }

    private static byte[] wav(int seconds) {
        int rate = 8000;
        // 8-bit mono means one byte per sample, so 70 s gives 8000 * 70 = 560 000 data bytes and a
        // RIFF size of 36 + 560 000.
        int size = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + size, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        // fmt chunk: 16-byte body, format 1 (PCM), one channel, sample rate, byte rate (rate × 1
        // channel × 1 byte), block align 1 and 8 bits per sample.
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, size, 4);
        for (int i = 0; i < size; i++) {
            // 128 is the midpoint of unsigned 8-bit PCM, which is silence.
            out.write(128);
        }
        return out.toByteArray();
    }

    /**
     * Writes the low bytes least significant first: le(out, 16, 4) writes 16, 0, 0, 0.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static byte[] png() {
        // An 8×8 red PNG made with Android's Bitmap; the server serves it for .jpg paths, so the
        // image screen gets PNG bytes under a jpg name.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
