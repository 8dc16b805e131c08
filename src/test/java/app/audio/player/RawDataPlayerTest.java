package app.audio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The mirrored sound (J7): raw PCM frames that reach the mirror service are written to the
 * AudioTrack the mirror screen hands to RawDataPlayer, and a paused player drops them.
 */
@RunWith(RobolectricTestRunner.class)
public class RawDataPlayerTest {

    @Test
    public void soundFramesAreWrittenToTheTrackUnlessPaused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MirrorService> controller = Robolectric.buildService(MirrorService.class);
        MirrorService service = controller.create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorService.class), service.onBind(new Intent()));
        MirrorManager.getInstance().init(app);
        MirrorManager.getInstance().connectService();
        shadowOf(Looper.getMainLooper()).idle();

        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> written.addAndGet(audioData.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // As MirrorActivity sets up a PC sender: 48 kHz stereo 16-bit.
            AudioFormatInfo format = new AudioFormatInfo();
            format.setAudioFormat("audio/raw");
            format.setChannel(2);
            format.setSampleRate(48000);
            format.setClientType(ScreenMirrorProto.ClientType.PC);
            int size = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
            track.setPlaybackParams(new PlaybackParams().setSpeed(1f));
            RawDataPlayer player = new RawDataPlayer(format, track, app);
            player.startPlayback();

            service.notifyFrameListeners(new MirrorFrame(new byte[960], 0, 1));
            service.notifyFrameListeners(new MirrorFrame(new byte[960], 0, 2));
            awaitWritten(written, 1920);

            player.setPaused(true);
            service.notifyFrameListeners(new MirrorFrame(new byte[960], 0, 3));
            Thread.sleep(200);
            assertEquals(1920, written.get());

            player.setPaused(false);
            service.notifyFrameListeners(new MirrorFrame(new byte[480], 0, 4));
            awaitWritten(written, 2400);
            player.stopPlayback();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            MirrorManager.getInstance().disconnectService();
            controller.destroy();
        }
    }

    private static void awaitWritten(AtomicInteger written, int bytes) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (written.get() < bytes && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(bytes, written.get());
    }
}
