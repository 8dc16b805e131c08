/*
 * Runs a full-screen receiver that shows a mirrored stream from a connected client and plays its
 * audio. The service passes incoming frames to onFrameData, which prunes them into a priority
 * queue ordered by frame index. The renderer reads them back through the FrameSource methods
 * pollConfigFrame and takeFrame. onMirrorInfoChanged sizes and creates a SurfaceView or
 * TextureView, and that view's surface callbacks call startRender and stopRender. startRender
 * picks an image or decoder renderer and an audio player for the client type. Remote keys change
 * zoom, rotation and pause, and finishing returns the minutes mirrored and a rate-me flag to the
 * caller.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsManager;
import app.analytics.EventReporter;
import audio.AudioDecoderSource;
import audio.AudioSink;
import app.audio.player.RawDataPlayer;
import codec.CodecFactory;
import app.cloud2.DeviceType2;
import media.DecoderInfo;

import com.obtazo.swiftlink.mirror.analytics.model.EventMirrorDuration;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.ui.RoundedRectanglePopWindow;
import com.obtazo.swiftlink.mirror.tv.ui.TabItem;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import mirror.decode.FrameRenderer;
import mirror.decode.ImageRender;
import mirror.decode.StubRenderer;
import mirror.decode.VideoDecoderRender;
import mirror.decode.FrameSource;

import model.MediaItem;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import settings.RenderSettings;

import app.mirror.MirrorError;
import app.mirror.MirrorState;
import app.util.AppConstants;
import app.util.AuthResult;
import app.util.CommonUtils;
import app.util.ConsentHolder;
import app.util.JsonUtils;
import app.util.NetworkSpeedMonitor;
import app.util.PairInfo2;
import app.util.PairType;
import app.util.SpeedListener;
import app.util.StopEvent;
import app.util.ToastUtil;

/**
 * Listens to the mirror service for status and stream info, and is also the FrameSource handed to
 * the renderer in startRender. The same queue and locks therefore link network input to decoding
 * output.
 */
public class MirrorActivity extends AppCompatActivity
        implements MirrorService.MirrorStatusListener,
        MirrorService.MirrorInfoListener,
        FrameSource, View.OnClickListener, RenderSettings.Listener ,SpeedListener{
    private Logger logger = Logger.getLogger("MirrorActivity");
    /**
     * Frames are ordered by mFrameIndex, not by arrival, so a late frame with a lower index is
     * taken first. The marker put by stopRender uses index -1 and so goes ahead of every frame
     * with a higher index. The 100 is only an initial capacity: this queue type is unbounded, so
     * put never blocks, and trimming is left to onFrameData and takeFrame.
     */
    private BlockingQueue<MirrorFrame> frameQueue = new PriorityBlockingQueue<>(100, (f1, f2) -> {
        return Integer.compare(f1.mFrameIndex, f2.mFrameIndex); // 按帧索引排序
    });

    /**
     * Static, and reset to 0 in onCreate and stopRender. It is set to the app angle when an
     * ImageRender starts and moved in 90-degree steps by the left and right keys. applyScaleType
     * swaps display width and height when it is 90 or 270.
     */
    public static int rotation;
    /**
     * Sent back by finishWithResult. It is set only by a double back press, a StopEvent, or a
     * Prepared status with MirrorError.Ok.
     */
    private boolean showRateMe = false;
    /**
     * Set once in onCreate and used by finishWithResult to count whole minutes; the analytics
     * duration in onDestroy uses the manager's start time instead.
     */
    private long mirrorStartTime = 0;
    private TabItem qualityMenuItem;
    private TabItem exitMenuItem;
    private MirrorService mirrorService;
    private FrameRenderer mirrorRender;
    /**
     * Latest stream description stored by onMirrorInfoChanged; the view-size math, startRender and
     * applyScaleType all read it.
     */
    private ScreenMirrorProto.MirrorInfoEntity mirrorInfo;
    /**
     * Frame pool taken from the service in onCreate; it is started again on every stream info
     * change that reaches the UI task.
     */
    private MirrorFramePool mirrorController;
    private TextureView textureView;
    private SurfaceView surfaceView;

    private Timer loadingTimer;
    /**
     * Hand-off slot between onFrameData, which writes it, and pollConfigFrame, which reads and
     * empties it; always accessed under frameLock.
     */
    private MirrorFrame configFrame;
    private LinearLayout textureViewContainer;
    /**
     * Set to "Yes" when startRender builds an audio player for an iOS, MAC, Android or PC client,
     * and reported in the duration event; it stays null for any other client type.
     */
    private String audioStarted;
    private View loadingView;
    private View menuContainer;
    private FragmentManager fragmentManager;
    /**
     * renderWidth and renderHeight hold the size computed in onMirrorInfoChanged. normalWidth and
     * normalHeight keep a copy that the up and down keys restore after the SurfaceView was
     * stretched to its parent.
     */
    private int renderWidth = 0, renderHeight = 0, normalWidth=0, normalHeight=0;
    /**
     * Main-looper handler created in startRender; it handles 1001 (loading check) and 1002 (first
     * frame shown).
     */
    private Handler renderHandler;
    private Timer pendingTimer;
    private long lastBackPressTime = 0;

    /**
     * frameLock guards configFrame and is the monitor pollConfigFrame waits on; stopRender
     * notifies it so a waiter cannot hang.
     */
    private final Object frameLock = new Object();
    /**
     * Serializes startRender and stopRender so that at most one renderer exists at a time.
     */
    private final Object renderLock = new Object();

    private AudioSink audioSink = null;
    private RenderSettings renderSettings = new RenderSettings();

    /**
     * Created per client type in startRender and dropped in stopRender; the centre key and
     * onPause/onResume toggle its paused state.
     */
    private RawDataPlayer audioRenderer = null;
    private Handler mainHandler = new Handler();
    private boolean firstFrameShown = false;
    private DisplayMetrics displayMetrics;
    private ImageView backgroundImage;
    private FrameLayout pauseViewLayout;
    private ImageView playImage;

    AudioManager audioManager;
    Animation blinkAnimation = null;
    AudioFocusRequest audioFocusRequest;
    /**
     * Queue length above which takeFrame discards frames. startRender replaces it with the target
     * frame rate each time, so 24 applies only before the first start.
     */
    private int frameQueueMaxSize = 24;
    private TextView fpsCounter;

    /**
     * Per-period debug counters, reset by the stats timer and incremented only while the
     * MirrorApplication toggle is on.
     */
    private volatile int inputFrameCount = 0;
    private volatile int outputFrameCount = 0;
    private volatile int droppedFrameCount = 0;
    private Timer statsTimer;
    /**
     * Totals for the whole session, reported with mirrorTag in the duration event from onDestroy.
     */
    private volatile long receivedFrameCount = 0;
    private volatile long requestedFrameCount = 0;
    private volatile String mirrorTag = "";

    /**
     * Set through setMtk; while true, onFrameData drops frames whose NAL type is 6 before counting
     * or queueing them.
     */
    private boolean skipFrames=false;
    private TextView internetSpeedText;
    private LinearLayout slowInternetLayout;

    /**
     * Set in onPause so onResume knows to clear the queue and restart the codec; the resume that
     * follows creation does nothing extra.
     */
    boolean wasPaused = false;

    /**
     * Kept so the callback can be removed from the SurfaceView holder in onPause and before a
     * codec restart. Once removed, that surface no longer calls startRender or stopRender.
     */
    SurfaceHolder.Callback surfaceCallback = null;

    /**
     * Multiplier for the numeric zoom modes in applyScaleType; nothing here changes it from 1.0,
     * so mode 2 scales by exactly 2.
     */
    private float zoomFactor = 1.0f;

    /**
     * The quality and exit menu items register this listener, but clicks on them do nothing here.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Empties the hand-off slot. pollConfigFrame calls it while already holding frameLock, which
     * works because Java monitors are reentrant.
     */
    private void clearConfigFrame() {
        logger.info("clearConfigFrame");
        synchronized (frameLock) {
            configFrame = null;
        }
    }

    /**
     * Fetches the track MirrorManager keeps for Android clients and sets its volume to 1. Any
     * exception is logged and null is returned, and startRender passes that null on to
     * RawDataPlayer. The next three methods follow the same pattern for the other client types.
     */
    private AudioTrack createAndroidAudioTrack() {
        logger.info("Create New Android Audio Track");
        try {
            AudioTrack audioTrack = MirrorManager.getInstance().getAndroidAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1);
                audioTrack.getPlaybackParams().setSpeed(1);
            }
            return audioTrack;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("getAndroidAudioTrack:" + ex.toString());
            return null;
        }
    }

    /**
     * Same steps as createAndroidAudioTrack, using the track MirrorManager keeps for MAC clients;
     * used only by the MAC branch of startRender.
     */
    private AudioTrack createMacAudioTrack() {
        logger.info("Create New Mac Audio Track");
        try {
            AudioTrack audioTrack = MirrorManager.getInstance().getMacAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1);
                audioTrack.getPlaybackParams().setSpeed(1);
            }
            return audioTrack;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("getMacAudioTrack:" + ex.toString());
            return null;
        }
    }

    /**
     * Same steps, using the iOS track; both iOS audio paths in startRender use it.
     */
    private AudioTrack createIosAudioTrack() {
        logger.info("Create New IOS Audio Track");
        try {
            AudioTrack audioTrack = MirrorManager.getInstance().getIosAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1);
                audioTrack.getPlaybackParams().setSpeed(1);
            }
            return audioTrack;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("getIOSAudioTrack:" + ex.toString());
            return null;
        }
    }

    /**
     * Same steps, using the Windows track; used by the PC branch of startRender.
     */
    private AudioTrack createWindowsAudioTrack() {
        logger.info("Create New Windows Audio Track");
        try {
            AudioTrack audioTrack = MirrorManager.getInstance().getWindowsAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1);
                audioTrack.getPlaybackParams().setSpeed(1);
            }
            return audioTrack;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("getWindowsAudioTrack:" + ex.toString());
            return null;
        }
    }

    /**
     * Marks the app as mirroring, sets up a full-screen keep-awake window, binds the views and
     * attaches to the running MirrorService. If no service exists it calls finishWithResult,
     * though the rest of onCreate still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MirrorApplication.getInstance().setMirroring(true);
        logger.info("onCreate start");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(com.obtazo.swiftlink.mirror.tv.R.layout.activity_mirror);
        fpsCounter = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.fps_counter);
        internetSpeedText=findViewById(com.obtazo.swiftlink.mirror.tv.R.id.txt_internet_speed);
        slowInternetLayout = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.layout_slow_internet);
        blinkAnimation = AnimationUtils.loadAnimation(this, com.obtazo.swiftlink.mirror.tv.R.drawable.blink_animation);

        fragmentManager = getSupportFragmentManager();
        textureViewContainer = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.texture_view_container);
        menuContainer = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.menu_container);
        qualityMenuItem = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.menu_quality);
        qualityMenuItem.setOnClickListener(this);

        exitMenuItem = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.menu_exit);
        exitMenuItem.setOnClickListener(this);
        loadingView = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.loading);
        pauseViewLayout =  findViewById(com.obtazo.swiftlink.mirror.tv.R.id.layoutPauseView);
        backgroundImage= findViewById(com.obtazo.swiftlink.mirror.tv.R.id.imageViewBG);
        // The loading and play icons are rotated by the app angle so they read correctly when the
        // mirrored picture is rotated.
        loadingView.setRotation(MirrorApplication.getInstance().getAngle());
        displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, giving the full panel size. It is used as a
        // fallback in the size math and as the view size on the image path.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        logger.info("mMirrorService  ");
        mirrorService = MirrorManager.getInstance().getService();
        playImage  = findViewById(com.obtazo.swiftlink.mirror.tv.R.id.imageViewPlay);
        if (mirrorService != null) {
            // Registering both listeners starts the calls to onMirrorStatusChanged and
            // onMirrorInfoChanged; onDestroy removes them.
            mirrorController = mirrorService.getFramePool();
            mirrorService.registerStatusListener(this);
            mirrorService.registerMirrorInfoListener(this);
            logger.info("mMirrorService end");
        } else {
            finishWithResult();
        }
        playImage.setRotation(MirrorApplication.getInstance().getAngle());
        // Registers for StopEvent and PairInfo2; both handlers ignore events when this is not the
        // current activity.
        EventBus.getDefault().register(this);
        rotation = 0;

        if(MirrorApplication.getInstance().isToggled()) {

            // Debug overlay: every WRITE_TIMEOUT_MS it shows the three counters divided by 30 and
            // then resets them. For example, 90 frames received in the period shows as 3.
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ToastUtil.getInstance().showLongTextToast((inputFrameCount / 30) + " " + (outputFrameCount / 30) + " " + (droppedFrameCount / 30));
                    inputFrameCount = 0;
                    outputFrameCount = 0;
                    droppedFrameCount = 0;
                }
            }, AppConstants.WRITE_TIMEOUT_MS, AppConstants.WRITE_TIMEOUT_MS);
        }
        // Set only while still zero, so the start time is the first creation of this instance.
        if (mirrorStartTime == 0) {
            mirrorStartTime = System.currentTimeMillis();
        }

    }

    /**
     * Runs after the screen closes: stops the target screen, releases audio, ends the render,
     * detaches the listeners and queues a duration analytics event. Errors in that block are only
     * logged, so the timers below are still cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy start");
        try {
            NetworkSpeedMonitor.getInstance().removeListener(this);
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (mirrorService != null) {
                mirrorService.stopTargetScreen();
                mirrorService.currentMirrorInfo = null;
                if (audioRenderer != null) {
                    audioRenderer.releaseAudioTrack();
                }
                String decoderName = DecoderInfo.getName();
                // Reported as "image" when there is no codec info or it prints as empty, otherwise
                // as "codec".
                String renderType = mirrorInfo == null || mirrorInfo.getCodecInfo() == null || TextUtils.isEmpty(mirrorInfo.getCodecInfo().toString()) ? "image" : "codec";
                mirrorService.resetMirrorSession();
                stopRender();
                mirrorService.removeStatusListener(this);
                mirrorService.removeMirrorInfoListener(this);
                long currentTime = System.currentTimeMillis();
                // The duration is the time since the manager's start time, for example 90000 when
                // mirroring began 90 s earlier.
                EventReporter.logEventWithParam("Stop_Mirror_Screen", "Duration",
                        String.valueOf(currentTime - MirrorManager.getInstance().getMirrorStartTime()));
                EventMirrorDuration durationEvent = new EventMirrorDuration(Long.valueOf(MirrorManager.getInstance().getMirrorStartTime()),
                        Long.valueOf(currentTime), MirrorManager.getInstance().getService().getClientInfo(), "",
                        audioStarted, decoderName, renderType, false, MirrorApplication.getInstance().isAdaptiveMode(),
                        receivedFrameCount, requestedFrameCount, mirrorTag);
                AnalyticsManager.getInstance().queueEvent(JsonUtils.toJson(durationEvent), NeroMessage.EVENT_MIRROR_DURATION);
            }
            logger.debug("onDestroy end");
        } catch (Exception e) {
            logger.error("onDestroy Exception:" + e);
        }
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        if (pendingTimer != null) {
            pendingTimer.cancel();
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        // Reverses the setActive(false) made in onResume.
        MirrorApplication.getInstance().setActive(true);
    }

    /**
     * Back first closes the menu. While mirroring, two presses within 3000 ms stop it: presses at
     * 10.0 s and 12.5 s stop, while presses 4 s apart only show the hint again. In any other state
     * back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (menuContainer.getVisibility() == View.VISIBLE) {
            menuContainer.setVisibility(View.INVISIBLE);
        } else if (mirrorService.getMirrorStatus() == MirrorState.Mirroring) {
            long currentTime = System.currentTimeMillis();
            // a second back press within 3 seconds ends the mirroring
            if (currentTime - lastBackPressTime < 3000) {
                showRateMe = true;
                finishWithResult();
            } else {
                lastBackPressTime = currentTime;
                // The first press stores its time and shows the double-back hint, rotated by the
                // app angle and centred on the video container.
                RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(this);
                popWindow.setInformation(getString(com.obtazo.swiftlink.mirror.tv.R.string.double_back_tip),
                        MirrorApplication.getInstance().getAngle());
                popWindow.showAsDropCenter(textureViewContainer);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stop request posted on the bus: only the current activity reacts, and it finishes with the
     * rate-me flag set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMirrorStopEvent(StopEvent event){
        if(!MirrorApplication.getInstance().isCurrentActivity(this)){
            return;
        }
        Log.e("got event !!!", "onGetMirrorStopEvent: ");
        showRateMe = true;
        finishWithResult();
    }

    /**
     * Answers a pair request during mirroring. Pair mode 1 adds the device to AlbumDeviceManager
     * and posts Agree at once. Mode 2 posts Paired only when the device id is already known. Other
     * modes and event types post nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(PairInfo2 event){
        if(!MirrorApplication.getInstance().isCurrentActivity(this)){
            return;
        }
        if(event.type == PairType.PAIR){
            String address = event.target.getId();
            if(MirrorApplication.getInstance().getSendPairMode() == 1){
                AlbumDeviceManager.getInstance().addDevice(event.target.getName(), event.target.getId(), DeviceType2.fromValue(event.target.getType()));
                EventBus.getDefault().post(new ConsentHolder(AuthResult.Agree));
            }else if(MirrorApplication.getInstance().getSendPairMode() == 2){
                if(address != null && AlbumDeviceManager.getInstance().hasDevice(address)){
                    EventBus.getDefault().post(new ConsentHolder(AuthResult.Paired));
                }
            }
        }
    }

    private static void ignoreAudioFocusChange(int focusChange) {
    }

    /**
     * Focus changes are received and ignored. The same instance is passed to the focus request and
     * to abandonAudioFocus in stopRender.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MirrorActivity.ignoreAudioFocusChange(focusChange);
        }
    };

    /**
     * Builds and starts the renderer and the client's audio player on a surface that has just
     * become usable. It returns at once if a renderer already runs, so repeated surface callbacks
     * cannot create a second one. A loading check is scheduled at the end. Exceptions are only
     * logged, and mirrorRender keeps whatever value it had reached by then.
     */
    @SuppressLint({"WrongConstant"})
    private void startRender(View mirrorView, ScreenMirrorProto.MirrorInfoEntity mirrorInfo) {
        synchronized (renderLock) {
            if (mirrorRender != null) {
                logger.error("startRender Render has already started");
                return;
            }
            ScreenMirrorProto.AudioInfoEntity audioInfo = null;
            try {
                logger.info("startRender, show loading");
                loadingView.setVisibility(View.VISIBLE);
                requestAudioFocus();
                // Get video capabilities
                mirrorService.getVideoCapabilities();

                // For example, a target of 30 lets 30 frames wait in the queue before takeFrame
                // starts discarding.
                frameQueueMaxSize = MirrorManager.getInstance().getTargetFrameRate();

                logger.info("startRender, mFrameQueueMaxSize = " + frameQueueMaxSize);
                ScreenMirrorProto.ClientInfo clientInfo = mirrorService.getClientInfo();
                audioInfo = clientInfo.getAudioCapabilities();
                // Without codec info frames are drawn as images; otherwise the decoder renderer is
                // used.
                if (!mirrorInfo.hasCodecInfo()) {
                    mirrorRender = new ImageRender();
                    logger.info("startRender, mMirrorRender is ImageRender");
                } else {
                    logger.info(" SDK_INT:" + Build.VERSION.SDK_INT + " LOLLIPOP:" + Build.VERSION_CODES.LOLLIPOP);
                    mirrorRender = new VideoDecoderRender();
                    logger.info("startRender, mMirrorRender is MediaCodecRender");
                }

                if (mirrorRender instanceof ImageRender) {
                    rotation = MirrorApplication.getInstance().getAngle();
                }
                // A SurfaceView supplies its holder's surface, while a TextureView needs a new
                // Surface wrapping its SurfaceTexture.
                Surface outputSurface = MirrorApplication.getInstance().isSurfaceView(mirrorView) ? ((SurfaceView) mirrorView).getHolder().getSurface() : new Surface(((TextureView) mirrorView).getSurfaceTexture());
                // On Android 12 and later this hints 24 fps to the display, and the rate changes
                // only if that can be done seamlessly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    outputSurface.setFrameRate(24, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                            Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
                }
                // Starts from the client's advertised audio info, or from defaults when it sent
                // none; each client branch below then overrides the fields it plays with.
                AudioFormatInfo audioFormatInfo = new AudioFormatInfo();
                if (audioInfo != null) {
                    audioFormatInfo = new AudioFormatInfo(audioInfo.getType(), audioInfo.getFormatName(), audioInfo.getSampleRate(), audioInfo.getChannels(), audioInfo.getBitRate());
                }
                // Audio setup per client type. A client type not listed here gets no audio player,
                // and audioStarted stays unset.
                if (mirrorRender instanceof VideoDecoderRender || mirrorRender instanceof ImageRender || mirrorRender instanceof StubRenderer) {
                    // iOS output is always 2-channel raw PCM at 44100 Hz. _audioCapability
                    // describes the AAC input the decoder reads on the second path.
                    if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.iOS)) {
                        logger.debug("MediaCodecRender iOS; sdk version = " + Build.VERSION.SDK_INT);
                        AudioFormatInfo _audioCapability = new AudioFormatInfo();
                        if (audioInfo != null) {
                            _audioCapability = new AudioFormatInfo(audioInfo.getType(), MediaFormat.MIMETYPE_AUDIO_AAC, audioInfo.getSampleRate(), audioInfo.getChannels(), audioInfo.getBitRate());
                        }
                        audioFormatInfo.setAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW);
                        audioFormatInfo.setChannel(2);
                        audioFormatInfo.setSampleRate(44100);
                        audioFormatInfo.setBitRate(96000);
                        audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.iOS);
                        logger.debug("clientInfo getVersion: " + clientInfo.getVersion());
                        // When compareVersionStrings returns 0 or more, the raw player plays
                        // without a decoder; otherwise AAC is decoded first by AudioDecoderSource.
                        if (CommonUtils.compareVersionStrings("2.0.34(1)", clientInfo.getVersion()) >= 0) {
                            logger.debug("iOS RawDataPlayer ");
                            audioRenderer = new RawDataPlayer(audioFormatInfo, createIosAudioTrack(),this, 2, true);
                            // The player starts in the current pause state, so a render restarted
                            // while paused stays silent.
                            audioRenderer.setPaused(paused);
                            audioRenderer.startPlayback();
                            audioStarted = "Yes";
                        } else {
                            logger.debug("iOS RawDataFromAudioDecoder ");
                            AudioDecoderSource decoder = new AudioDecoderSource(_audioCapability,clientInfo.getType());
                            audioRenderer = new RawDataPlayer(audioFormatInfo, createIosAudioTrack(),this, decoder, 2, false);
                            audioRenderer.setPaused(paused);
                            audioRenderer.startPlayback();
                            audioStarted = "Yes";
                        }
                        MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.iOS);
                    } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)) {
                        logger.debug("MediaCodecRender MAC");
                        audioFormatInfo.setAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW);
                        audioFormatInfo.setChannel(1);
                        audioFormatInfo.setSampleRate(48000);
                        audioFormatInfo.setBitRate(96000);
                        audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.MAC);
                        audioRenderer = new RawDataPlayer(audioFormatInfo, createMacAudioTrack(),this, 4, false);
                        audioRenderer.setPaused(paused);
                        audioRenderer.startPlayback();
                        audioStarted = "Yes";
                        MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.MAC);
                    } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.Android)) {
                        String mineType = MediaFormat.MIMETYPE_AUDIO_AAC;
                        if (CommonUtils.compareVersions("5.0.10.2", clientInfo.getVersion()) > 0) {
                            mineType = MediaFormat.MIMETYPE_AUDIO_RAW;
                        }
                        logger.debug("MediaCodecRender android version:" + clientInfo.getVersion() + " audioFormat:" + mineType);

                        if (mineType == MediaFormat.MIMETYPE_AUDIO_RAW) {//pcm audio decoder
                            audioFormatInfo.setAudioFormat(mineType);
                            audioFormatInfo.setChannel(1);
                            audioFormatInfo.setSampleRate(44100);
                            audioFormatInfo.setBitRate(96000);
                            audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.Android);
                            // Raw path: mono 44100 Hz PCM is written straight to the Android
                            // track.
                            audioRenderer = new RawDataPlayer(audioFormatInfo, createAndroidAudioTrack(),this);
                            audioRenderer.setPaused(paused);
                            audioRenderer.startPlayback();
                        } else {
                            // MediaCodecRender decoder
                            AudioFormatInfo _audioCapability = new AudioFormatInfo();
                            if (audioInfo != null) {
                                _audioCapability = new AudioFormatInfo(audioInfo.getType(), mineType, audioInfo.getSampleRate(), audioInfo.getChannels(), audioInfo.getBitRate());
                            }
                            AudioDecoderSource decoder = new AudioDecoderSource(_audioCapability,clientInfo.getType());
                            audioRenderer = new RawDataPlayer(audioFormatInfo, createAndroidAudioTrack(),this, decoder, 2, false);
                            audioRenderer.setPaused(paused);
                            audioRenderer.startPlayback();
                        }

                        audioStarted = "Yes";
                        MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.Android);
                    } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.PC)) {
                        // PC audio is stereo raw PCM at 48000 Hz and is played without a decoder.
                        logger.debug("MediaCodecRender PC");
                        audioFormatInfo.setAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW);
                        audioFormatInfo.setChannel(2);
                        audioFormatInfo.setSampleRate(48000);
                        audioFormatInfo.setBitRate(96000);
                        audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.PC);
                        audioRenderer = new RawDataPlayer(audioFormatInfo, createWindowsAudioTrack(),this);
                        audioRenderer.setPaused(paused);
                        audioRenderer.startPlayback();
                        audioStarted = "Yes";
                        MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.PC);
                    }

                    // In landscape, the saved scale setting is mapped to a scaleModes index and
                    // applied without a popup: 1 gives index 0 (1x), 2 gives index 2 (fill) and 3
                    // gives index 1 (fit). Any other setting keeps the current index.
                    if ((mirrorRender instanceof VideoDecoderRender || mirrorRender instanceof StubRenderer) && !MirrorApplication.getInstance().isPortrait()) {
                        int scaleMode = MirrorApplication.getInstance().getScaleMode();
                        switch (scaleMode) {
                            case 1:
                                logger.info("change scale type: type->SCALE_TYPE_DEFAULT");
                                scaleModeIndex = 0;
                                break;
                            case 2:
                                logger.info("change scale type: type->SCALE_TYPE_FILL_SCREEN");
                                scaleModeIndex = 2;
                                break;
                            case 3:
                                logger.info("change scale type: type->SCALE_TYPE_ZOOM_FILL");
                                scaleModeIndex = 1;
                                break;
                        }
                        applyScaleType(scaleModes[scaleModeIndex], false);
                    }
                }
                // Hands the renderer the view, the output surface, the stream description and this
                // activity as its frame source.
                mirrorRender.start(mirrorView, outputSurface, mirrorInfo, this, clientInfo.getId());
                logger.debug("startRender end");
                // 1001 fires once, READ_TIMEOUT_MS after start. If loading is still shown although
                // the renderer reports a key frame ready, the decoder is blacklisted for this
                // client and the codec restarted. The surface callback is removed first, so the
                // old SurfaceView no longer triggers startRender or stopRender. 1002 cancels the
                // check.
                renderHandler = new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1001:
                                try {
                                    logger.info("Check loading...");
                                    logger.info(mirrorRender == null ? "isGotFirstKeyFrame: mMirrorRender == null" : "isGotFirstKeyFrame:" + mirrorRender.isKeyFrameReady());
                                    if (loadingView.getVisibility() == View.VISIBLE && mirrorRender != null && mirrorRender.isKeyFrameReady()) {
                                        //Check whether the decoder is abnormal
                                        logger.error("Still show loading, so add Decoder to blacklist");
                                        CodecFactory.addToBlacklist(clientInfo.getId(), mirrorRender.getCodecName());
                                        ToastUtil.getInstance().showShortTextToast(getString(com.obtazo.swiftlink.mirror.tv.R.string.restarting_decoder), MirrorActivity.this);
                                        if (surfaceCallback != null && surfaceView != null && surfaceView.getHolder() != null) {
                                            surfaceView.getHolder().removeCallback(surfaceCallback);
                                        }

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mirrorService.restartVideoCodec();
                                            }
                                        }).run();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            break;
                            case 1002:
                                logger.info("Cancel timer, first frame shown");
                                loadingTimer.cancel();
                                break;
                        }
                    }
                };

                // Cancels an earlier check so only the check for this renderer fires.
                if (loadingTimer != null) {
                    loadingTimer.cancel();
                }
                loadingTimer = new Timer();
                TimerTask checkLoadingTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1001;
                        renderHandler.sendMessage(msg);
                    }
                };

                loadingTimer.schedule(checkLoadingTask, AppConstants.READ_TIMEOUT_MS);
            } catch (Exception exception) {
                logger.error("startRender:" + exception.toString());
            }
        }

    }

    /**
     * Requests lasting media focus so other apps' audio stops. It uses AudioFocusRequest on
     * Android 8 and later and the stream-based call before that. The result is only logged, so
     * mirroring continues even if focus is refused.
     */
    private void requestAudioFocus() {
        try {
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int focusGain= AudioManager.AUDIOFOCUS_GAIN;
            int audioFocus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(focusGain)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                audioFocus = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioFocus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            logger.info("stopOtherAppAudios result: " + audioFocus + "; " + (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Ends the current renderer and audio and gives up audio focus; a second call only logs. Order
     * matters: frameLock waiters are woken and an end-of-stream marker is queued before the
     * renderer stops, so a call blocked in pollConfigFrame or takeFrame returns.
     */
    private void stopRender() {
        synchronized (renderLock) {
            rotation = 0;
            if (mirrorRender == null) {
                logger.error("stopRender Render has already stopped");
            } else {
                try {
                    logger.debug("stopRender");
                    synchronized (frameLock) {
                        frameLock.notifyAll();
                    }
                    // With index -1 the marker sorts ahead of every frame with a higher index, so
                    // it is the next frame taken.
                    frameQueue.put(new MirrorFrame(null, 4, -1)); // end of stream, removes getFrame block
                    mirrorRender.stop();
                    mirrorRender = null;
                    if (audioRenderer != null) {
                        audioRenderer.stopPlayback();
                        audioRenderer = null;
                    }
                    logger.debug("stopRender end");
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (audioManager != null && audioFocusRequest != null) {
                                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                            }
                        } else {
                            if (audioManager != null && audioFocusListener != null) {
                                audioManager.abandonAudioFocus(audioFocusListener);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    logger.debug("stopRender " + ex.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.debug("stopRender " + e.toString());
                }
            }
        }
    }

    /**
     * Stores the newest config frame, replacing any not yet read, and wakes a pollConfigFrame call
     * waiting for it.
     */
    private void setConfigFrame(MirrorFrame frame) {
        synchronized (frameLock) {
            configFrame = frame;
            frameLock.notifyAll();
        }
    }

    /**
     * Switches to the UI thread. Prepared falls through into Disconnected, so both finish the
     * screen, and only Prepared with MirrorError.Ok sets the rate-me flag. All other states are
     * ignored.
     */
    @Override
    public void onMirrorStatusChanged(MirrorState status, MirrorError error) {
        logger.debug("onMirrorStatusChanged  status:" + status + " error:" + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case Prepared:
                        logger.debug("onMirrorStatusChanged: " + String.valueOf(status) + " finish");
                        if (error == MirrorError.Ok) {
                            showRateMe = true;
                        }
                    case Disconnected:
                        finishWithResult();
                        break;
                }
            }
        });
    }

    /**
     * Returns the whole minutes mirrored, truncated, so 150000 ms gives 2. If the start time was
     * never set, 0 is sent. The activity finishes with RESULT_OK in every case.
     */
    public void finishWithResult() {
        long duration = System.currentTimeMillis() - mirrorStartTime;
        Intent data = new Intent();
        int timeInMinutes = 0;
        if (mirrorStartTime != 0) {
            timeInMinutes = (int) ((duration / 1000) / 60);
        } else {
            logger.info("mMirrorStartTime == 0");
        }
        data.putExtra("KEY_MIRROR_TIME", timeInMinutes);
        data.putExtra("KEY_SHOW_RATE_ME", showRateMe);

        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Turns on or off the dropping of type-6 NAL units in onFrameData.
     */
    @Override
    public void setMtk(boolean isTrue) {
        skipFrames=isTrue;
    }

    /**
     * Called for each incoming frame. Config frames (type 2) go into the hand-off slot before any
     * filtering, so pollConfigFrame sees them even when the queue is cleared. The queue is then
     * pruned so decoding restarts cleanly and does not fall far behind.
     */
    @Override
    public void onFrameData(MirrorFrame frame) {
        if (frame.mFrameDataType == 2) { // config frame
            setConfigFrame(frame);
        }
        // when skipping is on, SEI units (NAL type 6) are dropped
        if (skipFrames && getNalType(frame.mFrameData) == 6) {
            return;
        }
        // Counts only frames that passed the NAL filter.
        receivedFrameCount++;
        if (MirrorApplication.getInstance().isToggled()) {
            inputFrameCount++;
        }
        try {
            // For the image renderer, index 0 starts a new sequence, so older queued images are
            // discarded.
            if (mirrorRender != null && mirrorRender instanceof ImageRender && frame.mFrameIndex == 0) {
                frameQueue.clear();
            }
            // A new config frame makes everything already queued obsolete.
            if (!frameQueue.isEmpty() && frame.mFrameDataType == 2) {
                frameQueue.clear();
            }
            if (frame.mFrameDataType == 1) {
                // drop older ordinary frames and keep at most two queued key frames
                Iterator<MirrorFrame> iterator = frameQueue.iterator();
                // Example: the queue holds 3 (plain), 4, 5 and 6 (key) and 9 (plain) when key
                // frame 8 arrives. Frame 3 is removed, 9 stays because its index is higher, and
                // three key frames are counted, so one is removed. After the put, three key frames
                // are queued. Config and end-of-stream frames are never removed here.
                int removedKeyFrames = 0;
                int keyFrameCount = 0;
                while (iterator.hasNext()) {
                    MirrorFrame queued = iterator.next();
                    if (queued.mFrameIndex < frame.mFrameIndex) {
                        int queuedType = queued.mFrameDataType;
                        if (queuedType != 2 && queuedType != 4 && queuedType != 1) {
                            iterator.remove();
                        }
                    }
                    if (queued.mFrameDataType == 1) {
                        keyFrameCount++;
                    }
                }
                int excessKeyFrames = keyFrameCount - 2;
                if (excessKeyFrames > 0) {
                    // This queue's iterator follows no set order, so the key frames removed are
                    // the first it meets, not necessarily the lowest indexes.
                    Iterator<MirrorFrame> keyIterator = frameQueue.iterator();
                    while (keyIterator.hasNext() && removedKeyFrames < excessKeyFrames) {
                        if (keyIterator.next().mFrameDataType == 1) {
                            keyIterator.remove();
                            removedKeyFrames++;
                        }
                    }
                }
            }
            // Never blocks, because the queue is unbounded.
            frameQueue.put(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the slow-connection banner on the UI thread and records the time. The blink starts
     * only when the banner was not already visible, so repeated updates do not restart it.
     */
    @Override
    public void onSpeedUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastSlowInternetTime = System.currentTimeMillis();
                if (slowInternetLayout.getVisibility() != View.VISIBLE) {
                    if (blinkAnimation != null) {
                        slowInternetLayout.startAnimation(blinkAnimation);
                    }
                }
                slowInternetLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the NAL unit type of an Annex B frame, or -1. For example, 00 00 00 01 65 gives 0x65
     * & 0x1F = 5. The 4-byte start code is checked first. Data without a start code, or shorter
     * than 5 bytes, returns -1, even a 4-byte unit with a 3-byte start code.
     */
    public int getNalType(byte[] data) {
        int index = -1; // Initialize index to -1 to handle cases where data is too short or invalid

        // Ensure data array is long enough to contain NAL unit header
        if (data == null || data.length < 5) { // Need at least 3 or 4 bytes for start code + 1 byte for NAL unit header
            return -1; // Invalid NAL unit
        }

        // Check for 4-byte start code (00 00 00 01)
        if (data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 0x01) {
            index = 4;
        }
        // Check for 3-byte start code (00 00 01)
        else if (data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x01) {
            index = 3;
        }

        // If index is still -1 or beyond array bounds, return -1
        if (index == -1 || data.length <= index) {
            return -1; // Invalid frame format
        }

        // Extract NAL unit type from the header byte following the start code
        int nalUnitHeaderByte = data[index] & 0xFF;
        return nalUnitHeaderByte & 0x1F; // NAL unit type is in the lower 5 bits
    }

    /**
     * Supplies the config frame the renderer needs before decoding. While the service is paused,
     * it takes frames from the queue and discards them until a config or end-of-stream frame
     * arrives. Otherwise it waits once on frameLock for the slot to fill. Because stopRender also
     * notifies, it can return null when woken that way or when interrupted.
     */
    @Override
    public MirrorFrame pollConfigFrame() {
        logger.info("getConfigFrame");

        if (MirrorManager.getInstance().getService().mirrorPaused) {
            MirrorFrame frame = null;
            try {
                while (true) {
                    frame = frameQueue.take();
                    if (frame.mFrameDataType == 4) { // end of stream
                        logger.info("getConfigFrame got END_OF_STREAM");
                        return frame;
                    } else if (frame.mFrameDataType == 2) { // config frame
                        logger.info("getConfigFrame found config frame, index: " + frame.mFrameIndex);
                        return frame;
                    } else {
                        logger.info("getConfigFrame skip non-config frame, type: " + frame.mFrameDataType + "  index: " + frame.mFrameIndex);
                    }
                }
            } catch (InterruptedException ex) {
                logger.error("getConfigFrame interrupted: " + ex.toString());
            }
            // Reached only on interrupt: it returns the last frame taken, which may be an ordinary
            // frame, or null if none was taken.
            return frame;
        } else {
            synchronized (frameLock) {
                if (configFrame == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException ex) {
                        logger.error("getConfigFrame:" + ex.toString());
                    }
                }
                logger.info("getConfigFrame return");
                MirrorFrame frame = configFrame;
                clearConfigFrame();
                return frame;
            }
        }

    }

    /**
     * Resizes the render view to the last computed size, on the UI thread.
     */
    @Override
    public void onFormatChanged() {
        MirrorActivity sa = this;
        runOnUiThread(() -> sa.requestLayoutUpdate());
    }

    /**
     * Hands the next frame to the renderer, blocking while the queue is empty. When more than
     * frameQueueMaxSize frames wait, it discards the lowest-index ones down to the limit but
     * returns the first key frame it meets. For example, limit 24 with 27 queued discards up to 3
     * plain frames. Any exception yields an end-of-stream marker.
     */
    @Override
    public MirrorFrame takeFrame() {
        try {
            if (MirrorApplication.getInstance().isToggled()) {
                outputFrameCount++;
            }
            requestedFrameCount++;

            while (frameQueue.size() > frameQueueMaxSize) {
                MirrorFrame frame = frameQueue.take();
                if (frame.mFrameDataType == 1) {
                    return frame; // Keep key frames
                }
                droppedFrameCount++;
            }

            MirrorFrame frame = frameQueue.take();
            if (frame.mFrameDataType == 4) {
            }
            return frame;
        } catch (Exception exception) {
            logger.error("getMirrorFrame Exception:" + exception.toString());
            return new MirrorFrame(null, 4, -1);
        }
    }

    // 0 fits to screen, 4 fills the screen, other values are zoom factors
    int[] scaleModes = {1, 0, 4, 2, 3};
    /**
     * Position in scaleModes: 0 is 1x, 1 is fit, 2 is fill, 3 is 2x and 4 is 3x. Reset to 0 on
     * each stream info change.
     */
    int scaleModeIndex = 0;
    /**
     * Whether the SurfaceView currently fills its parent instead of its computed size; used only
     * when fill mode is off.
     */
    boolean fullscreenSurface = false;

    /**
     * Remote keys: up and down step through scaleModes, left and right rotate the image renderer,
     * and centre toggles pause. The event is always passed to the superclass as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (textureView != null) {
                    // Up moves to the next mode and skips fill (index 2) in portrait, so from
                    // index 1 it goes to 3 (2x). At index 4 nothing changes.
                    if (scaleModeIndex + 1 < scaleModes.length) {
                        scaleModeIndex++;
                        if (scaleModeIndex == 2 && MirrorApplication.getInstance().isPortrait()) {
                            scaleModeIndex++;
                        }
                        applyScaleType(scaleModes[scaleModeIndex], true);

                    }
                }

                if (surfaceView != null) {
                    if (MirrorApplication.getInstance().isFillMode()) {
                        if (scaleModeIndex + 1 < scaleModes.length) {
                            scaleModeIndex++;
                            if (scaleModeIndex == 2 && MirrorApplication.getInstance().isPortrait()) {
                                scaleModeIndex++;
                            }
                            int mode = scaleModes[scaleModeIndex];
                            applyScaleType(mode, true);
                        }
                    } else {
                        // With fill mode off, up toggles the SurfaceView between its computed size
                        // and the full size of its parent.
                        if (fullscreenSurface) {
                            fullscreenSurface = false;
                            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(normalWidth, normalHeight));
                        } else {
                            fullscreenSurface = true;
                            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    }

                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (textureView != null) {
                    // Down mirrors up: in portrait, index 3 goes to 1, skipping fill. At index 0
                    // nothing changes.
                    if (scaleModeIndex - 1 > -1) {
                        scaleModeIndex--;
                        if (scaleModeIndex == 2 && MirrorApplication.getInstance().isPortrait()) {
                            scaleModeIndex--;
                        }
                        applyScaleType(scaleModes[scaleModeIndex], true);
                    }
                }

                if (surfaceView != null) {
                    if (MirrorApplication.getInstance().isFillMode()) {
                        if (scaleModeIndex - 1 > -1) {
                            scaleModeIndex--;
                            if (scaleModeIndex == 2 && MirrorApplication.getInstance().isPortrait()) {
                                scaleModeIndex--;
                            }
                            applyScaleType(scaleModes[scaleModeIndex], true);
                        }
                    } else {
                        // Down only returns a stretched SurfaceView to its normal size.
                        if (fullscreenSurface) {
                            fullscreenSurface = false;
                            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(normalWidth, normalHeight));
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(mirrorRender instanceof ImageRender){
                    if(surfaceView!=null&&menuContainer.getVisibility()!=View.VISIBLE) {
                        // Adding 270 instead of subtracting 90 keeps the value non-negative: 0
                        // becomes 270, then 180.
                        rotation += -90 + 360;
                        rotation= rotation %360;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(mirrorRender instanceof ImageRender){
                    if(surfaceView!=null&&menuContainer.getVisibility()!=View.VISIBLE){
                        rotation+=90;
                        rotation= rotation %360;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                    // Pausing mutes the audio player and shows the overlay; this code sends
                    // nothing to the video renderer.
                    paused = !paused;
                    if (paused) {
                        if (audioRenderer != null) {
                            audioRenderer.setPaused(true);
                        }
                        pauseViewLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (audioRenderer != null) {
                            audioRenderer.setPaused(false);
                        }
                        // Removes the image shown behind the pause overlay before hiding it.
                        backgroundImage.setImageBitmap(null);
                        pauseViewLayout.setVisibility(View.GONE);
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * startRender creates new audio players in this state, so a pause survives a render restart.
     */
    boolean paused = false;

    /**
     * Zooms the render view by setting its scale factors, leaving its layout size unchanged, and
     * shows the mode name in a popup when show is true. It scales the SurfaceView when the codec
     * is supported for the current stream, otherwise the TextureView. Flip negates one axis: X in
     * portrait, Y in landscape.
     */
    private void applyScaleType(int scaleType, boolean show) {
        RoundedRectanglePopWindow cpp = new RoundedRectanglePopWindow(this);

        View view;
        if (MirrorApplication.getInstance().isCodecSupported(mirrorInfo)) {
            view = surfaceView;
        } else {
            view = textureView;
        }


        String scaleStr = "";
        switch (scaleType) {
            case 0: {
                double scaleX = 1.0;
                int displayHeight = 0;
                int displayWidth = 0;
                // With rotation 90 or 270, the display's width and height are swapped.
                if (rotation % 180 == 0) {
                    displayHeight = this.displayMetrics.heightPixels;
                    displayWidth = this.displayMetrics.widthPixels;
                } else {
                    displayHeight = this.displayMetrics.widthPixels;
                    displayWidth = this.displayMetrics.heightPixels;
                }

                // Fit uses one factor for both axes: the width ratio when the display is wider
                // than the render, else the height ratio when taller, else 1. For example, display
                // 1920x1080 and render 1440x1080 give 1920/1440 = 1.333.
                if (displayWidth > renderWidth) {
                    scaleX = 1.0 * displayWidth / renderWidth;

                } else if (displayHeight > renderHeight) {
                    scaleX = 1.0 * displayHeight / renderHeight;
                }

                double flip = 1.0;

                if (MirrorApplication.getInstance().isFlipScreen()) {
                    flip = -scaleX;
                } else {
                    flip = scaleX;
                }
                if (MirrorApplication.getInstance().isPortrait()) {
                    view.setScaleX((float) flip);
                    view.setScaleY((float) scaleX);
                } else {
                    view.setScaleX((float) scaleX);
                    view.setScaleY((float) flip);
                }

                scaleStr = getString(com.obtazo.swiftlink.mirror.tv.R.string.fit_to_screen);
            }
            break;
            case 4: {

                double scaleX, scaleY;
                int displayHeight = 0;
                int displayWidth = 0;
                if (rotation % 180 == 0) {
                    displayHeight = this.displayMetrics.heightPixels;
                    displayWidth = this.displayMetrics.widthPixels;
                } else {
                    displayHeight = this.displayMetrics.widthPixels;
                    displayWidth = this.displayMetrics.heightPixels;
                }
                // Fill stretches each axis independently: with the sizes above, X is 1.333 and Y
                // is 1.0.
                scaleX = 1.0 * displayWidth / renderWidth;
                scaleY = 1.0 * displayHeight / renderHeight;

                if (MirrorApplication.getInstance().isFlipScreen()) {
                    if (!MirrorApplication.getInstance().isPortrait()) {
                        view.setScaleX((float) scaleX);
                        view.setScaleY(-(float) scaleY);
                    } else {
                        view.setScaleX(-(float) scaleX);
                        view.setScaleY((float) scaleY);
                    }

                } else {
                    view.setScaleX((float) scaleX);
                    view.setScaleY((float) scaleY);
                }
                scaleStr = getString(com.obtazo.swiftlink.mirror.tv.R.string.Scale_to_Fill);
            }
            break;
            default: {
                // Numeric modes 1, 2 and 3 scale both axes by the mode times zoomFactor, so mode 2
                // gives 2x and the label "2x".
                float flip = MirrorApplication.getInstance().isFlipScreen() ? -1 : 1;

                if (MirrorApplication.getInstance().isPortrait()) {
                    view.setScaleX(flip * scaleType * zoomFactor);
                    view.setScaleY(scaleType * zoomFactor);
                } else {
                    view.setScaleX(scaleType * zoomFactor);
                    view.setScaleY(flip * scaleType * zoomFactor);
                }
                scaleStr = String.valueOf(scaleType) + "x";
            }
            break;
        }
        cpp.setInformation(scaleStr, MirrorApplication.getInstance().getAngle());
        if (show) {
            cpp.showAsDropCenter(textureViewContainer);
        }
    }

    /**
     * Time of the latest slow-speed update; only written here.
     */
    private long lastSlowInternetTime = 0;
    private void requestLayoutUpdate() {
        updateContainerSize();
    }
    /**
     * Applies the stored render size to whichever view exists, preferring the SurfaceView, then
     * lays out the container again. A view with no parent keeps its size, since setViewSize checks
     * for a parent.
     */
    private void updateContainerSize() {
        if (textureViewContainer != null) {
            View rendererView = (surfaceView != null) ? surfaceView : textureView;
            if(rendererView!=null){
                setViewSize(rendererView,renderWidth,renderHeight);
            }
            // Request layout update
            textureViewContainer.requestLayout();

            logger.debug("Container size updated to: " + renderWidth + "x" + renderHeight);
            Log.d("MirrorActivity","Container size updated to: " + renderWidth + "x" + renderHeight);
        }
    }

    /**
     * Leaving the screen stops rendering fully: the renderer is marked released, audio paused, the
     * render stopped and the view references dropped. Errors are logged so super.onPause always
     * runs.
     */
    @Override
    protected void onPause() {
        logger.info("onPause");
        // Mark that we've been paused
        wasPaused = true;
        try{
            if(mirrorRender != null){
                mirrorRender.setReleased(true);
            }
            if(audioRenderer != null){
                audioRenderer.setPaused(true);
            }
            stopRender();
            if(surfaceCallback!=null && surfaceView!=null && surfaceView.getHolder()!=null) {
                surfaceView.getHolder().removeCallback(surfaceCallback);
                // With the reference dropped, onMirrorInfoChanged sees no usable surface and
                // builds a new view.
                surfaceView = null;
            }
            if (textureView != null) {
                textureView = null;
            }
        }catch (Exception e){
            logger.error("exception on onPause: " + e);
        }
        logger.info("super.onPause()");
        super.onPause();
    }

    /**
     * After a pause, it clears the queue so stale frames are not decoded, and asks the service to
     * restart the video codec.
     */
    @Override
    protected void onResume() {
        logger.info("onResume");
        // Reversed by setActive(true) in onDestroy.
        MirrorApplication.getInstance().setActive(false);
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            if (mirrorRender != null) {
                mirrorRender.setReleased(false);
            }
            if (audioRenderer != null) {
                audioRenderer.setPaused(false);
            }
            frameQueue.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mirrorService.restartVideoCodec();
                }
            }).run();
        }
    }
    /**
     * Replaces the view's layout params with centred width x height ones for RelativeLayout,
     * LinearLayout or FrameLayout parents. Other parent types and detached views keep their
     * params.
     */
    private  void setViewSize(View view , int width, int height) {
        
        if (view != null && view.getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            ViewGroup.MarginLayoutParams layoutParams = null;

            if (parent instanceof RelativeLayout) {
                layoutParams = new RelativeLayout.LayoutParams(width, height);
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (parent instanceof LinearLayout) {
                layoutParams = new LinearLayout.LayoutParams(width, height);
                ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
            } else if (parent instanceof FrameLayout) {
                layoutParams = new FrameLayout.LayoutParams(width, height);
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
            }

            if (layoutParams != null) {
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Notifies that the first frame is shown
     */
    @Override
    public void onFirstFrameShown() {
        // With this flag set, later info changes for the image renderer only restart the pending
        // mirror instead of rebuilding the view. The loading view is hidden on the UI thread, and
        // message 1002 cancels the loading check.
        firstFrameShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
        Message msg = new Message();
        msg.what = 1002;
        // The handler exists only once startRender has created it.
        if(renderHandler!=null){
            renderHandler.sendMessage(msg);
        }

    }

    /**
     * Sends the new request to the client and empties the queue, so frames made under the old
     * request are not shown.
     */
    @Override
    public void onInputEvent(MediaItem mediaEvent) {
        mirrorService.sendMirrorRequest(mediaEvent);
        frameQueue.clear();
    }

    /**
     * Handles a new stream description. With codec info and mirroring not paused, the running
     * render is stopped first. The view work then runs on the UI thread, and any exception is only
     * logged.
     */
    @Override
    public void onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity info) {
        logger.debug("onMirrorInfoChanged:" + info);
        try {
            if (isDestroyed()) {
                return;
            }

            scaleModeIndex=0;
            if(info.hasCodecInfo()){
                if(!MirrorManager.getInstance().getService().mirrorPaused) {
                    logger.debug("stopRender---onMirrorInfoChanged");
                    stopRender();
                }
            }
            Runnable updateTask;
            // Once the image renderer has shown a frame, it keeps its view and the new info is not
            // stored. Only the pending mirror and the controller restart, and the media item is
            // built from the previous mirrorInfo.
            if (firstFrameShown && mirrorRender instanceof ImageRender) {
                updateTask = new Runnable() {
                    @Override
                    public void run() {
                        mirrorService.beginPendingMirror();
                        mirrorController.start();
                        renderSettings.setMediaItem(MediaItem.fromSizePercent(mirrorInfo.getMirrorSizePercent()));
                    }
                };
            } else {
                // Otherwise the info is stored and the view size recomputed to fit the container;
                // before the first measure, the display size is used instead.
                mirrorInfo = info;
                updateTask = new Runnable() {
                    @Override
                    public void run() {
                        int renderWidth = 0, renderHeight = 0;
                        int mirrorWindowHeight = textureViewContainer.getMeasuredHeight() == 0 ? displayMetrics.heightPixels : textureViewContainer.getMeasuredHeight();
                        int mirrorWindowWidth = textureViewContainer.getMeasuredWidth() == 0 ? displayMetrics.widthPixels : textureViewContainer.getMeasuredWidth();
                        // Portrait: height follows the source aspect at full container width; if
                        // too tall, height is capped and width derived. For example, source
                        // 1080x2400 in a 1080x1920 container is 1920 high and 1080/2400*1920 = 864
                        // wide. Odd results are rounded up to even.
                        if (MirrorApplication.getInstance().isPortrait()) {
                            renderHeight = (int) ((mirrorInfo.getScreenHeight() * 1.0f) / mirrorInfo.getScreenWidth() * mirrorWindowWidth);
                            if (renderHeight <= mirrorWindowHeight) {
                                renderWidth = mirrorWindowWidth;
                                if (renderHeight % 2 != 0) {
                                    renderHeight++;
                                }
                            } else {
                                renderHeight = mirrorWindowHeight;
                                renderWidth = (int) ((mirrorInfo.getScreenWidth() * 1.0f) / mirrorInfo.getScreenHeight() * mirrorWindowHeight);
                                if (renderWidth % 2 != 0) {
                                    renderWidth++;
                                }
                            }
                            logger.debug("mirrorWindowWidth:" + renderWidth + " mirrorWindowHeight:" + renderHeight);
                        } else {
                            // Landscape uses the swapped ratio: source width 1080 and height 2400
                            // in a 1920x1080 container give 1080/2400*1920 = 864 high by 1920
                            // wide. No even rounding is done here.
                            renderHeight = (int) ((mirrorInfo.getScreenWidth() * 1.0f) / mirrorInfo.getScreenHeight() * mirrorWindowWidth);
                            if (renderHeight <= mirrorWindowHeight) {
                                renderWidth = mirrorWindowWidth;
                            } else {
                                renderHeight = mirrorWindowHeight;
                                renderWidth = (int) ((mirrorInfo.getScreenHeight() * 1.0f) / mirrorInfo.getScreenWidth() * mirrorWindowHeight);
                            }
                            logger.debug("mirrorWindowWidth:" + renderWidth + " mirrorWindowHeight:" + renderHeight);
                        }
                        logger.debug("ScreenHeight:" + mirrorInfo.getScreenHeight() + " getScreenWidth:" + mirrorInfo.getScreenWidth() + " widthPixels:" + displayMetrics.widthPixels + " heightPixels:" + displayMetrics.heightPixels);
                        // While paused with a renderer running, only the sizes are stored and the
                        // current view is kept.
                        if (mirrorRender!=null&&MirrorManager.getInstance().getService().mirrorPaused) {
                            MirrorActivity.this.renderWidth = renderWidth;
                            MirrorActivity.this.renderHeight = renderHeight;
                            normalHeight=  MirrorActivity.this.renderHeight;
                            normalWidth= MirrorActivity.this.renderWidth;
                        }
                        else if (renderWidth != MirrorActivity.this.renderWidth || renderHeight != MirrorActivity.this.renderHeight|| (MirrorApplication.getInstance().isCodecSupported(info) ? (surfaceView==null||!surfaceView.getHolder().getSurface().isValid()):(textureView==null||!textureView.isAvailable()))) {
                            // A new view is built when the size changed or the current surface
                            // cannot be used. Codec-supported streams need a valid SurfaceView,
                            // others an available TextureView.
                            View view = null;
                            logger.debug("Create SurfaceView, width:" + renderWidth + " height:" + renderHeight);
                            MirrorActivity.this.renderWidth = renderWidth;
                            MirrorActivity.this.renderHeight = renderHeight;
                            normalHeight=  MirrorActivity.this.renderHeight;
                            normalWidth= MirrorActivity.this.renderWidth;
                            //Create SurfaceView or TextureView
                            textureViewContainer.removeAllViews();
                            if (MirrorApplication.getInstance().isCodecSupported(info)) {
                                surfaceView = new SurfaceView(MirrorActivity.this);
                                view = surfaceView;
                            } else {
                                textureView = new TextureView(MirrorActivity.this);
                                view = textureView;
                            }
                            //Add to layout container

                            try {
                                // Image streams get a view the size of the whole display and rely
                                // on scaling; codec streams get exactly the computed size. A
                                // stream matching neither condition is not added.
                                if(MirrorManager.getInstance().getService().getClientInfo() != null && !info.hasCodecInfo()) {

                                    textureViewContainer.addView(view, displayMetrics.widthPixels, displayMetrics.heightPixels);
                                } else if (info.hasCodecInfo()) {
                                    textureViewContainer.addView(view, renderWidth, renderHeight);
                                }
                            }catch (Exception i){
                                logger.error("addView Exception:" + i.toString());

                            }
                            // The new view's surface callbacks drive the render: creation starts
                            // it with the current mirrorInfo, and destruction stops it.
                            if (MirrorApplication.getInstance().isCodecSupported(info)) {
                                surfaceCallback = new SurfaceHolder.Callback() {
                                    private long lastChangeTime = 0;

                                    @Override
                                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                        logger.debug("mSurfaceView->surfaceCreated");
                                        startRender(surfaceView, mirrorInfo);
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                                        logger.debug("surfaceChanged");
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                        logger.debug("surfaceDestroyed");
                                        stopRender();
                                    }
                                };
                                surfaceView.getHolder().addCallback(surfaceCallback);
                            } else {
                                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                    @Override
                                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                        logger.debug("mTextureView->surfaceCreated");
                                        startRender(textureView, mirrorInfo);
                                    }

                                    @Override
                                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                                    }

                                    @Override
                                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                        logger.debug("mTextureView->onSurfaceTextureDestroyed");
                                        stopRender();
                                        // Returning true lets TextureView release the
                                        // SurfaceTexture itself.
                                        return true;
                                    }

                                    @Override
                                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                                    }
                                });
                            }
                        } else {
                            // Same size and still a valid surface: rendering restarts on it, and
                            // startRender returns early if a renderer is already running.
                            if (!MirrorApplication.getInstance().isCodecSupported(info) && textureView != null && textureView.isAvailable()) {
                                logger.error("Surface is Valid, start render again");
                                startRender(textureView, mirrorInfo);
                            } else if (MirrorApplication.getInstance().isCodecSupported(info) && surfaceView != null && surfaceView.getHolder().getSurface().isValid()) {
                                logger.error("Surface is Valid, start render again 2");
                                startRender(surfaceView, mirrorInfo);
                            }
                        }
                        // Codec streams also ask the client for its mirror options.
                        if (mirrorInfo.hasCodecInfo()) {
                            mirrorService.getMirrorOptions();
                        }
                        // The settings are reset, then the controller and the pending mirror
                        // restart on every path through this task.
                        renderSettings.setOptions(null);
                        renderSettings.setMediaItem(MediaItem.fromSizePercent(mirrorInfo.getMirrorSizePercent()));
                        mirrorController.start();
                        mirrorService.beginPendingMirror();
                    }
                };
            }
            runOnUiThread(updateTask);
        } catch (Exception e) {
            logger.error("onMirrorInfoChanged:" + info);
        }
    }

}
