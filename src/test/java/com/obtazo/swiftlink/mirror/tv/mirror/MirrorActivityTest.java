/*
 * Exercises MirrorActivity against a MirrorService bound as the home screen binds it. The tests
 * cover the frame queue's ordering and dropping rules and the remote's D-pad keys acting on a
 * SurfaceView's size, scale, rotation and pause. They also cover a phone streaming JPEG frames and
 * PCM over loopback sockets, and frames and sound pushed through the service's listener calls into
 * the image renderer, an H.264 decoder and an audio track. Three nested shadows let a SurfaceView
 * record the centre colour drawn, an AudioTrack report 1x speed and MediaCodec act as a device
 * decoder. The tests that start the service release the activity, MirrorManager's binding and the
 * service at the end.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import app.audio.player.RawDataPlayer;
import app.mirror.MirrorError;
import app.mirror.MirrorState;


/**
 * The mirror screen: the order in which queued frames reach the renderer, what the remote's
 * keys do to the picture, and JPEG frames, H.264 frames and sound reaching the screen, the decoder
 * and the audio track (paused with the picture).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MirrorActivityTest {

    /**
     * Every frame built here shares this six-byte payload, and only the type and index vary. The
     * tests treat type 0 as ordinary, 1 as a key frame and 2 as a config frame.
     */
    private static MirrorFrame frame(int type, int index) {
        return new MirrorFrame(new byte[]{0, 0, 0, 1, 0x41, 1}, type, index);
    }

    /**
     * The service MirrorManager binds, as the home screen does; the phone's client info is set as
     * the exchange sets it.
     */
    private static ServiceController<MirrorService> bindService(Application app) {
        // MirrorSessionTest.connectService does the binding. The client info reports version
        // 5.0.0, which the H.264 test raises to 5.1.0 to get raw-PCM sound.
        ServiceController<MirrorService> controller = MirrorSessionTest.connectService(app);
        MirrorService service = controller.get();
        service.setClientInfo(ScreenMirrorProto.ClientInfo.newBuilder()
                .setType(ScreenMirrorProto.ClientType.Android).setName("Pixel").setVersion("5.0.0")
                .setScreenWidth(1080).setScreenHeight(2340).build());
        return controller;
    }

    @Test
    public void framesLeaveTheQueueByIndexAndStaleOnesAreDropped() {
        // The activity is only created and never set up, so its queue methods run without views,
        // surfaces or a service.
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).get();
        // Taken by index, not by arrival.
        activity.onFrameData(frame(0, 2));
        activity.onFrameData(frame(0, 1));
        // Index 1 arrived second but leaves first.
        assertEquals(1, activity.takeFrame().mFrameIndex);
        assertEquals(2, activity.takeFrame().mFrameIndex);
        // A key frame drops the ordinary frames queued before it.
        activity.onFrameData(frame(0, 3));
        activity.onFrameData(frame(0, 4));
        activity.onFrameData(frame(1, 5));
        activity.onFrameData(frame(0, 6));
        // Frame 5 is a key frame, so indices 3 and 4, queued before it, are gone and 5 comes out
        // first.
        assertEquals(5, activity.takeFrame().mFrameIndex);
        assertEquals(6, activity.takeFrame().mFrameIndex);
        // A config frame starts the queue afresh.
        activity.onFrameData(frame(0, 7));
        activity.onFrameData(frame(2, 8));
        MirrorFrame config = activity.takeFrame();
        assertEquals(8, config.mFrameIndex);
        // Frame 7, queued before the config frame, is dropped, and the config frame keeps its type
        // 2.
        assertEquals(2, config.mFrameDataType);
        // For a MediaTek decoder SEI units (NAL type 6) are not queued.
        activity.setMtk(true);
        activity.onFrameData(new MirrorFrame(new byte[]{0, 0, 0, 1, 0x06, 5}, 0, 9));
        activity.onFrameData(frame(0, 10));
        // Frame 9 carries the SEI byte and is never queued, so 10 is next.
        assertEquals(10, activity.takeFrame().mFrameIndex);
        // A backlog over 24 frames is cut down to 24 before a frame is handed out: 30 queued, the
        // 6 lowest are dropped.
        for (int i = 20; i < 50; i++) {
            activity.onFrameData(frame(0, i));
        }
        // Indices 20 to 49 make 30 frames. Trimming to 24 drops 20 through 25, so 26 is taken.
        assertEquals(26, activity.takeFrame().mFrameIndex);
    }

    @Test
    public void remoteKeysScaleRotateAndPauseThePicture() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MirrorService> service = bindService(app);
        ActivityController<MirrorActivity> controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        MirrorActivity activity = controller.get();
        // Image mirroring (no codec info): a 1080x2340 phone in a 1920x1080 window is drawn
        // 498x1080 on a SurfaceView.
        activity.onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                .setScreenWidth(1080).setScreenHeight(2340).setMirrorSizePercent(1f).build());
        // The height fits 1080 and the width follows the phone's ratio: 1080 * 1080 / 2340 =
        // 498.46, kept as 498.
        LinearLayout container = activity.findViewById(R.id.texture_view_container);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        // Robolectric never creates a surface, so each registered callback is told by hand that
        // the fake holder's surface exists.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // UP makes the picture fill the screen, DOWN brings back its own size.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surfaceView.getLayoutParams().width);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // DOWN restores the computed 498x1080 size.
        assertEquals(498, surfaceView.getLayoutParams().width);
        assertEquals(1080, surfaceView.getLayoutParams().height);

        // In fill mode UP steps through fit (1920/498), 2x and 3x; the fill step is skipped in
        // portrait; DOWN steps back.
        MirrorApplication.getInstance().toggleFillMode();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // The fit scale is the window width over the picture width, 1920 / 498 ≈ 3.855, applied to
        // both axes.
        assertEquals(1920f / 498, surfaceView.getScaleX(), 0.001f);
        assertEquals(1920f / 498, surfaceView.getScaleY(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(3f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // A fourth UP leaves the scale at 3x, the top step.
        assertEquals(3f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(2f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1920f / 498, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The last DOWN returns to scale 1, the picture's own size.
        assertEquals(1f, surfaceView.getScaleX(), 0.001f);
        MirrorApplication.getInstance().toggleFillMode();

        // Images turn a quarter at a time: RIGHT clockwise, LEFT back.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // rotation is a static field, so its value outlives this activity.
        assertEquals(90, MirrorActivity.rotation);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // From 90 the first LEFT gives 0, and the second wraps to 270.
        assertEquals(270, MirrorActivity.rotation);

        // CENTER pauses (the pause view shows) and resumes.
        View pauseView = activity.findViewById(R.id.layoutPauseView);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, pauseView.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.GONE, pauseView.getVisibility());

        // The activity is released first, then MirrorManager's binding, then the service itself.
        controller.pause().stop().destroy();
        MirrorManager.getInstance().disconnectService();
        service.destroy();
    }

    /**
     * The TV's screen: a surface that can be drawn on (Robolectric's gives no surface or canvas);
     * it keeps the centre colour of the last picture drawn on it.
     */
    @Implements(SurfaceView.class)
    public static class ShadowScreenSurfaceView extends ShadowSurfaceView {
        /**
         * Volatile because the renderer's thread writes it while the test thread reads it inside
         * await.
         */
        private volatile int shownColor;
        /**
         * getSurface hands out one fixed Surface. lockCanvas gives a fresh 1920x1080 bitmap canvas
         * each time, whose drawBitmap(Bitmap, Matrix, Paint) only records the source bitmap's
         * centre pixel, so the colour reflects the picture handed over rather than its scaling.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                        shownColor = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    }
                };
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // While this shadow is active, every SurfaceView returns this same drawable holder.
            return holder;
        }
    }

    /** A device's audio track: it plays at 1x before any playback params are set (Robolectric's has none). */
    @Implements(AudioTrack.class)
    public static class ShadowDeviceAudioTrack extends ShadowAudioTrack {
        @Implementation
        @Override
        protected PlaybackParams getPlaybackParams() {
            PlaybackParams params = super.getPlaybackParams();
            // Returns speed 1 when the base shadow has no params, so code reading the speed gets a
            // usable value.
            return params != null ? params : new PlaybackParams().setSpeed(1f);
        }
    }

    /**
     * The device's AVC decoder: it knows its name, a callback set after configure makes it
     * asynchronous, and it offers all its input buffers at start, as Android's does (Robolectric's
     * has no name, wants the callback first and offers one buffer).
     */
    @Implements(MediaCodec.class)
    public static class ShadowDeviceMediaCodec extends ShadowMediaCodec {
        @Implementation
        protected String getCanonicalName() {
            // This is the same name the H.264 test registers in ShadowMediaCodecList, so a lookup
            // by name and the codec's own answer agree.
            return "c2.tv.avc.decoder";
        }

        @Implementation
        @Override
        protected void native_setCallback(MediaCodec.Callback callback) {
            super.native_setCallback(callback);
            // isAsync is a private field of ShadowMediaCodec, set by reflection so that a callback
            // arriving after configure still makes the codec asynchronous.
            ReflectionHelpers.setField(this, "isAsync", callback != null);
        }

        @Implementation
        @Override
        protected void native_start() {
            super.native_start();
            // At start, each index still waiting in inputBuffersPendingDequeue is polled and
            // passed to makeInputBufferAvailable, so every input buffer is offered at once. The
            // loop ends when poll returns null.
            BlockingQueue<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
            for (Integer index = free.poll(); index != null; index = free.poll()) {
                ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "makeInputBufferAvailable",
                        ReflectionHelpers.ClassParameter.from(int.class, index));
            }
        }
    }

    /**
     * Announces the surface of the mirror view that currently sits first in the container. It must
     * be called again whenever a new begin replaces that view.
     */
    private static void surfaceCreated(MirrorActivity activity) {
        LinearLayout container = activity.findViewById(R.id.texture_view_container);
        SurfaceHolder holder = ((SurfaceView) container.getChildAt(0)).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives each condition 10 s. Each round advances the main looper by 10 ms of its clock and
        // sleeps 10 ms of real time, so socket and render threads get to run. The final assert
        // names what never happened.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static byte[] jpeg(int rgb) throws Exception {
        // A solid 108x234 picture, a tenth of the phone's 1080x2340. JPEG is lossy, which is why
        // the screen checks use thresholds instead of exact colours.
        BufferedImage image = new BufferedImage(108, 234, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] frameData(PackageProto.EntityType type, int index, byte[] data) {
        // The request id is "data-00000000" followed by 10 + index, so index 0 gives
        // "data-0000000010", 15 characters like the begin and exchange ids. Each frame is sent as
        // a single package, index 0 of 1, with the data length as its total length.
        return MirrorSessionTest.packet(type, ByteString.copyFromUtf8("data-00000000" + (10 + index)),
                ScreenMirrorProto.FrameDataEntity.newBuilder().setFrameIndex(index)
                        .setDataType(ScreenMirrorProto.FrameDataType.Normal).setPackageIndex(0).setPackageTotal(1)
                        .setTotalLength(data.length).setData(ByteString.copyFrom(data)).build());
    }

    /**
     * A phone mirroring as JPEG frames (a begin without codec info) over its socket: a burst of
     * green, red, blue ends with blue on the screen; its sound channel's first PCM, sent in the same
     * write as the AudioMirror line, reaches the audio track.
     */
    @Test
    @Config(shadows = {ShadowScreenSurfaceView.class, ShadowDeviceAudioTrack.class})
    public void phoneBurstEndsOnItsLastPictureAndFirstSoundPlays() throws Exception {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, audioData, format) -> written.addAndGet(audioData.length);
        ShadowAudioTrack.addAudioDataListener(sound);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MirrorService> serviceController = MirrorSessionTest.connectService(app);
        MirrorService service = serviceController.get();
        // Stays null until the phone is mirroring, so the finally block only tears down an
        // activity that was built.
        ActivityController<MirrorActivity> controller = null;
        // The service opens its stream port in the background, and a value above 0 means it is
        // listening.
        await("stream port", () -> service.getStreamPort() > 0);
        try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), service.getStreamPort())) {
            phone.setSoTimeout(10000);
            OutputStream out = phone.getOutputStream();
            DataInputStream in = new DataInputStream(phone.getInputStream());
            // The ASCII line names the channel and the phone before any packet is sent.
            out.write("ScreenMirror:Pixel\n".getBytes(StandardCharsets.US_ASCII));
            // A sender from 5.0.10.2 on sends its sound as raw PCM.
            out.write(MirrorSessionTest.packet(PackageProto.EntityType.ExchangeClientInfo, ByteString.copyFromUtf8("exchange-000001"),
                    ScreenMirrorProto.ClientInfo.newBuilder().setType(ScreenMirrorProto.ClientType.Android).setName("Pixel")
                            .setVersion("5.1.0").setScreenWidth(1080).setScreenHeight(2340).build()));
            out.flush();
            // The exchange's reply is read off the socket before the test waits for the Mirroring
            // state.
            MirrorSessionTest.readFeedback(in);
            await("mirroring", () -> MirrorManager.getInstance().getServiceState() == MirrorState.Mirroring);
            controller = Robolectric.buildActivity(MirrorActivity.class).setup();
            MirrorActivity activity = controller.get();
            LinearLayout container = activity.findViewById(R.id.texture_view_container);

            // A begin without codec info selects JPEG frames.
            out.write(MirrorSessionTest.packet(PackageProto.EntityType.ScreenMirrorBegin, ByteString.copyFromUtf8("begin-000000001"),
                    ScreenMirrorProto.MirrorInfoEntity.newBuilder().setScreenWidth(1080).setScreenHeight(2340)
                            .setMirrorSizePercent(1f).build()));
            out.flush();
            await("mirror view", () -> container.getChildCount() > 0);
            surfaceCreated(activity);
            // The begin's feedback echoes its request id. It is read only after the view and its
            // surface exist.
            assertEquals(ByteString.copyFromUtf8("begin-000000001"), MirrorSessionTest.readFeedback(in).getRequestId());
            // All three frames go out in one write so they arrive as a burst. Only the last one,
            // blue, must end up on the screen.
            ByteArrayOutputStream burst = new ByteArrayOutputStream();
            burst.write(frameData(PackageProto.EntityType.ScreenMirrorData, 0, jpeg(0x00ff00)));
            burst.write(frameData(PackageProto.EntityType.ScreenMirrorData, 1, jpeg(0xff0000)));
            burst.write(frameData(PackageProto.EntityType.ScreenMirrorData, 2, jpeg(0x0000ff)));
            out.write(burst.toByteArray());
            out.flush();
            ShadowScreenSurfaceView screen = Shadow.extract(container.getChildAt(0));
            // Requiring blue above 200 and red and green below 50 allows for JPEG's colour error.
            await("blue on the screen", () -> Color.blue(screen.shownColor) > 200
                    && Color.red(screen.shownColor) < 50 && Color.green(screen.shownColor) < 50);

            // A second connection to the same port opens the sound channel.
            try (Socket phoneSound = new Socket(InetAddress.getLoopbackAddress(), service.getStreamPort())) {
                ByteArrayOutputStream soundStart = new ByteArrayOutputStream();
                soundStart.write("AudioMirror:Pixel\n".getBytes(StandardCharsets.US_ASCII));
                // The AudioMirror line and the first PCM frame share one write. The check
                // therefore also covers bytes that follow the line in the same read.
                soundStart.write(frameData(PackageProto.EntityType.EntityType_AppAudioData, 1, new byte[882]));
                phoneSound.getOutputStream().write(soundStart.toByteArray());
                await("sound played", () -> written.get() == 882);
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sound);
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            MirrorManager.getInstance().disconnectService();
            serviceController.destroy();
        }
    }

    @Test
    @Config(shadows = {ShadowScreenSurfaceView.class, ShadowDeviceAudioTrack.class, ShadowDeviceMediaCodec.class})
    public void jpegFramesAreDrawnH264FramesDecodedAndSoundPlayed() throws Exception {
        // The TV's AVC decoder: each input it is given comes out as a picture.
        List<byte[]> decoderInput = new CopyOnWriteArrayList<>();
        // Registers a High-profile, level 5.2 AVC decoder with surface output at 1920x1080, under
        // the name ShadowDeviceMediaCodec reports.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.tv.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build()).build());
        // Input and output buffers hold 65536 bytes. Each input is recorded in order and copied
        // unchanged to the output, so every input yields an output buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            decoderInput.add(data);
            out.put(data);
        }));
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, audioData, format) -> written.addAndGet(audioData.length);
        ShadowAudioTrack.addAudioDataListener(sound);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MirrorService> serviceController = bindService(app);
        MirrorService service = serviceController.get();
        // A sender from 5.0.10.2 on sends its sound as raw PCM.
        service.setClientInfo(service.getClientInfo().toBuilder().setVersion("5.1.0").build());
        // The service reports Mirroring before the activity starts, as it would after a phone
        // connects.
        service.reportMirrorStatusChanged(MirrorState.Mirroring, MirrorError.Ok);
        ActivityController<MirrorActivity> controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        MirrorActivity activity = controller.get();
        View loading = activity.findViewById(R.id.loading);
        try {
            // No codec info: JPEG frames go to ImageRender, which draws the first and hides the loading view.
            service.reportMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                    .setScreenWidth(1080).setScreenHeight(2340).setMirrorSizePercent(1f).build(), ByteString.copyFromUtf8("begin-1"));
            surfaceCreated(activity);
            // The loading view stays until the first picture is drawn.
            assertEquals(View.VISIBLE, loading.getVisibility());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(108, 234, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            // Picture frames go through notifyMirrorInfoListeners and sound through
            // notifyFrameListeners.
            service.notifyMirrorInfoListeners(new MirrorFrame(jpeg.toByteArray(), 0, 0));
            await("picture shown", () -> loading.getVisibility() == View.GONE);
            // The sound goes to the audio track; CENTER pauses it (the sound meanwhile is dropped) and resumes it.
            service.notifyFrameListeners(new MirrorFrame(new byte[882], 0, 1));
            await("sound played", () -> written.get() == 882);
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            service.notifyFrameListeners(new MirrorFrame(new byte[882], 0, 2));
            // the sound's thread takes the frame and drops it, then sleeps until the next one
            RawDataPlayer player = ReflectionHelpers.getField(activity, "audioRenderer");
            Queue<byte[]> queued = ReflectionHelpers.getField(player, "pendingData");
            HandlerThread soundThread = ReflectionHelpers.getField(player, "playbackThread");
            await("sound dropped", () -> queued.isEmpty() && soundThread.getState() == Thread.State.TIMED_WAITING);
            assertEquals(882, written.get());
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            service.notifyFrameListeners(new MirrorFrame(new byte[441], 0, 3));
            // 882 + 441 = 1323: the resumed frame plays in full and the dropped one not at all.
            await("sound resumed", () -> written.get() == 1323);

            // Codec info: H.264 goes to the decoder, config first, then the key frame and the frames after it.
            service.reportMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                    .setScreenWidth(1080).setScreenHeight(2340).setMirrorSizePercent(1f)
                    .setCodecInfo(ScreenMirrorProto.CodecInfoEntity.newBuilder().setFormat(MediaFormat.MIMETYPE_VIDEO_AVC)
                            .setBitRate(4000000).setFrameRate(30).setIFrameInterval(1)).build(), ByteString.copyFromUtf8("begin-2"));
            // The begin with codec info builds a new view, whose surface must be announced again.
            surfaceCreated(activity);
            // The first picture shows once the decoder's input buffers are all fed (a stream).
            byte[] config = {0, 0, 0, 1, 0x67, 0x42};
            byte[] key = {0, 0, 0, 1, 0x65, 1};
            // The config frame is type 2 and the key frame type 1, followed by ten ordinary frames
            // with indices 2 to 11.
            service.notifyMirrorInfoListeners(new MirrorFrame(config, 2, 0));
            service.notifyMirrorInfoListeners(new MirrorFrame(key, 1, 1));
            for (int i = 2; i < 12; i++) {
                service.notifyMirrorInfoListeners(new MirrorFrame(new byte[]{0, 0, 0, 1, 0x41, (byte) i}, 0, i));
            }
            await("picture shown", () -> loading.getVisibility() == View.GONE);
            // The decoder received the config first, then the key frame, then ordinary frame 2.
            assertArrayEquals(config, decoderInput.get(0));
            assertArrayEquals(key, decoderInput.get(1));
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 2}, decoderInput.get(2));

            // The sender stops: the screen closes and asks for the rate-me prompt.
            service.reportMirrorStatusChanged(MirrorState.Prepared, MirrorError.Ok);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("KEY_SHOW_RATE_ME", false));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sound);
            // The listener is removed and the activity, binding and service are released even when
            // an assertion failed.
            controller.pause().stop().destroy();
            MirrorManager.getInstance().disconnectService();
            serviceController.destroy();
        }
    }
}
