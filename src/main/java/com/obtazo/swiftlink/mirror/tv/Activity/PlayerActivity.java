/*
 * Plays media items sent from a remote sender on the TV. It drives a player adapter from the
 * client manager's current item and answers remote play, pause, seek, stop, next and previous
 * commands. Timed work runs through one PlayerHandler: polling timers and delayed posts send it
 * message codes, which it dispatches to progress, marker, brightness, hide, finish and a startup
 * watchdog. PlayerControls wraps the layout views, the album view and the cover that asks whether
 * to accept a sender. PlayerStateListener reacts to player transitions by notifying
 * MediaHomeReceiverService and toggling call listening, while MirrorApplication flags carry state
 * shared with other components.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiverService;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.RotationExoplayer;
import com.obtazo.swiftlink.mirror.tv.ui.DLNACoverView;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.ConnectDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;

import app.media.DeviceUtils;
import app.media.Logger2;
import app.media.LoggerProvider;
import app.media.MediaUtils;
import app.media.PlaylistItem;
import app.playback.DefaultPollingTimer;
import app.playback.ExoPlayerAdapter;
import app.playback.MediaHomeRemote;
import app.playback.PlaybackListener;
import app.playback.PlayerControl;
import app.playback.PollingTimer;
import app.playback.TokenTimer;

/**
 * Remote commands arrive through the MediaHomeRemote listener once onCreate registers it. The
 * three MediaPlayer listener interfaces receive callbacks because initListeners registers this
 * activity on the player adapter.
 */
public class PlayerActivity extends BaseActivity2 implements
        MediaHomeRemote.RemoteCommandListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {
    /**
     * Message codes dispatched by PlayerHandler.handleMessage. startTimer's watchdog uses code 7,
     * which has no constant but has its own case there.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int HIDE_CONTROLS = 2;
    private static final int MSG_FINISH = 3;
    private static final int UPDATE_BRIGHTNESS = 4;
    private static final int UPDATE_MARKERS = 5;
    private static final int PLAY = 6;
    /**
     * scheduleHideControls sends HIDE_CONTROLS after this delay. Controls shown at time t
     * therefore stay until t+5000 ms, unless another showControls(true) restarts the count.
     */
    private static final int HIDE_CONTROLS_DELAY_MS = 5000;

    private static final Logger2 logger = LoggerProvider.getLogger();
    /**
     * Static, so it is shared by every instance. The first onError fills it lazily, and it only
     * turns MediaPlayer error codes into log text.
     */
    private static final HashMap<Integer, String> errorMessages = new HashMap<>();
    private Context context;
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    /**
     * One listener object serves the O+ AudioFocusRequest and the legacy requestAudioFocus call.
     * onDestroy also passes it to abandonAudioFocus on pre-O devices.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        handleFocusChange(focusChange);
    };
    private Handler handler;

    private ConstraintLayout rootLayout;
    private DLNACoverView coverView;
    private View chooseView;

    private RotationExoplayer playerView;

    private PlayerControl player;
    private MediaHomeRemote mediaSession;
    private PhoneStateListener phoneListener;
    private GestureDetector gestureDetector;
    private PlaybackListener playerListener;

    /**
     * loadingTimer posts UPDATE_PROGRESS and albumTimer posts UPDATE_BRIGHTNESS; both are bound to
     * handler in initListeners. progressTracker posts UPDATE_MARKERS. startTimer recreates
     * hideTimer on each call.
     */
    private PollingTimer loadingTimer;
    private TokenTimer progressTracker;
    private PollingTimer albumTimer;
    private PollingTimer hideTimer;

    /**
     * Written only by onPause for kind zero or three items. onResume reads it to decide whether to
     * resume.
     */
    int lastPlayerState = 0;
    private final Logger log = Logger.getLogger("PlayerActivity");
    private PlayerControls controls;
    /**
     * Starts as an empty item, so lifecycle methods that check its kind have an object before
     * refreshIntent replaces it with the client's current item.
     */
    private PlaylistItem currentItem = new PlaylistItem();

    /**
     * Counts code-7 watchdog ticks since the last startTimer. cancelTimer resets it to zero.
     */
    private int counter = 0;
    /**
     * Set in onDestroy. The cover thread, the delayed media runnable and refreshIntent check it so
     * they do nothing after teardown.
     */
    private boolean destroyed = false;
    /**
     * While true, refreshIntent returns at once without touching currentItem. onNewIntent clears
     * it; the first refreshIntent, onError and onError2 set it.
     */
    private boolean errorOccurred = false;
    /**
     * Set by a remote stop for the current item. It makes resumePlayback return, so the player is
     * not restarted before the scheduled finish.
     */
    private boolean stoppedByUser = false;
    /**
     * Set in onRestart and not reset afterwards. Every later onStart therefore skips prepareMedia.
     */
    private boolean restarted = false;
    /**
     * Set by pausePlayback and cleared by notifyStateChange in any state other than 2.
     * updateMarkerState reads it.
     */
    private boolean pausedByCall = false;

    /**
     * onSeekComplete sets this pair. updateProgress uses it to hold back position reports near the
     * seek target.
     */
    private boolean seeking = false;
    private int seekPosition = -1;

    /**
     * Set once in onNewIntent. It lets a back press dismiss the cover and resume playback instead
     * of finishing.
     */
    private boolean newIntentReceived = false;

    private static void handleFocusChange(int focusChange) {

    }

    /**
     * Called by playNext and playPrevious after the client has moved. Any active playback is
     * stopped and the controls are rebound. prepareMedia then loads the source, which may show the
     * sender cover instead. The service is told the state changed, and resumePlayback starts
     * playback if the state allows.
     */
    private void startPlayback(PlaylistItem item) {
        if (player == null || item == null) return;

        currentItem = item;

        int pState = player.getState();
        // Only states 1 and 2 are stopped here before the new item is bound. Other states are left
        // to prepareMedia.
        if (pState == 1
                || pState == 2) {
            stop();
        }

        if (currentItem.getFullPath() != null) {
            // Drops a pending MSG_FINISH, for example one queued after the previous item
            // completed. Without this the activity could close while the new item starts.
            cancelFinish();
            player.resetState();
        }

        controls.bindItem(currentItem);
        controls.setControlsVisible(true);
        controls.showControls(false);

        // prepareMedia reloads currentItem from the client manager through refreshIntent. The
        // callers pass that same current item, so the result matches.
        prepareMedia();

        try {
            final Intent playerStateChangeIntent = new Intent(MediaHomeReceiverService.playerStateChangeAction);
            playerStateChangeIntent.setPackage(this.getPackageName());
            context.startService(playerStateChangeIntent);
        } catch (Exception e) {
            log.info("startService newPlay MediaHomeReceiverService.PLAYERSTATECHANGE error, e:" + e.toString());
        }

        // If prepareMedia showed the cover, resumePlayback returns at once because chooseView is
        // visible.
        resumePlayback();
    }

    /**
     * Loads currentItem into the player, but only for a sender whose extra MirrorApplication has
     * tagged. An untagged sender gets the choose cover. Its continue button calls playAndHide,
     * which adds the tag and runs this method again so the second pass goes through. Any exception
     * is logged and swallowed, for example when clientManager is null at the hasTag line, and then
     * nothing is prepared.
     */
    private void prepareMedia() {
        try {
            log.info("prepareMedia ");
            if (!MirrorApplication.getInstance().hasTag(MirrorApplication.getInstance().clientManager.getCurrentItem().getExtra())) {
                controls.showChooseLayout();
                log.info("prepareMedia return ");
                return;
            }
            log.info(" refreshIntent ");
            // The result is ignored. When errorOccurred is set, currentItem keeps its previous
            // value. When the client item has no full path, currentItem has already been replaced
            // by it.
            refreshIntent(getIntent());
            stoppedByUser = false;
            if (player.getState() == 1 || player.getState() == 2) {
                player.stop();
            }

            if (stoppedByUser) {
                cancelFinish();
            }

            // Album-style items, kind one or four, get their cover fetched on a background thread
            // while the source loads.
            if (currentItem.isKindOneOrFour()) {
                controls.loadAlbumCover();
            }

            // Kinds zero, three, one and four get their data source set at once. Every other kind
            // goes through scheduleMediaPlay, one second later.
            if (currentItem.isKindZeroOrThree() || currentItem.isKindOneOrFour()) {
                player.setDataSource(currentItem);
            } else {
                scheduleMediaPlay(currentItem);
            }
        } catch (Exception e) {
            log.info("PlayerActivity prepareMedia error , e:" + e.toString());
        }

    }

    /**
     * Copies the client's current item into currentItem and rebinds the controls. It returns
     * false, leaving the controls as they were, when an error was recorded, the activity is
     * destroyed, or the new item has no full path. The intent is only checked for null; its extras
     * are not read here.
     */
    private boolean refreshIntent(Intent intent) {
        if (errorOccurred || destroyed) {
            return false;
        }
        cancelFinish();

        if (MirrorApplication.getInstance().clientManager != null && intent != null) {
            currentItem = MirrorApplication.getInstance().clientManager.getCurrentItem();
            if (currentItem.getFullPath() == null) {
                return false;
            }
            // The player state is reset only for an item with a path. The controls are bound even
            // when clientManager or intent is null, using whatever currentItem already holds.
            player.resetState();
        }
        controls.bindItem(currentItem);
        controls.setControlsVisible(true);
        controls.showControls(false);
        controls.onTrackChanged();
        return true;
    }

    /**
     * Removes only queued MSG_FINISH messages. Runnables already posted by checkNextOrFinish or
     * scheduleFinish stay queued and can still send a fresh MSG_FINISH when they run.
     */
    private void cancelFinish() {
        handler.removeMessages(MSG_FINISH);
    }

    @Override
    public void initListeners() {
        loadingTimer = new DefaultPollingTimer(this);
        // The timers post to handler with the message codes that PlayerHandler dispatches.
        loadingTimer.setMessage(handler, UPDATE_PROGRESS);

        albumTimer = new DefaultPollingTimer(this);
        albumTimer.setMessage(handler, UPDATE_BRIGHTNESS);

        progressTracker = new TokenTimer(this);
        progressTracker.setMessage(handler, UPDATE_MARKERS);

        // The adapter gets this activity for buffering, seek-complete and error callbacks, and a
        // PlayerStateListener for play, pause, stop, complete and prepare transitions. playerView
        // must already be set by PlayerControls.initViews.
        player = new ExoPlayerAdapter(this);
        player.setPlayerView(playerView);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        playerListener = new PlayerStateListener();
        player.setPlaybackListener(playerListener);
        player.setOnErrorListener(this);

        // Only albumTimer starts here and runs until onDestroy. loadingTimer and progressTracker
        // start when PlayerStateListener.onPlay fires.
        albumTimer.start();
        // Publishes the adapter on the application object. onDestroy clears it again.
        MirrorApplication.getInstance().connectionHelper = player;
    }

    private void cancelHideControls() {
        handler.removeMessages(HIDE_CONTROLS);
    }

    /**
     * Releases the watchdog timer and zeroes counter, so a later startTimer counts from zero.
     */
    private void cancelTimer() {
        if (hideTimer != null) {
            hideTimer.release();
            counter = 0;
        }
    }

    /**
     * Arms the startup watchdog: any earlier timer is released first, so one watchdog at most
     * posts code 7 at a time. Each tick increments counter. The tick that raises it to 31 with the
     * position still 0 resets the view and calls checkNextOrFinish. Any tick that sees a position
     * above 0 cancels it.
     */
    private void startTimer() {
        cancelTimer();
        hideTimer = new DefaultPollingTimer(this);
        hideTimer.setMessage(handler, 7);
        hideTimer.start();
    }

    /**
     * Requests permanent media focus once, from onCreate. On API 26+ a built AudioFocusRequest is
     * used that refuses delayed gain; older devices use the stream-based call. onDestroy abandons
     * whichever was used, and failures are only logged.
     */
    private void requestAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            log.error("Exception on stopOtherAppAudios; ex = " + e);
        }
    }

    /**
     * Moves on when the client has autoplay on and a next item exists. Otherwise it clears
     * hasAudioFlag and checks it again 500 ms later. If the flag was set true in between, the
     * activity stays. If not, MSG_FINISH is sent another 1500 ms later, so the finish lands about
     * two seconds after the call.
     */
    private void checkNextOrFinish() {
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.isAutoplay()
                && MirrorApplication.getInstance().clientManager.getNextItem() != null) {
            playNext();
        } else {
            MirrorApplication.getInstance().hasAudioFlag = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MirrorApplication.getInstance().hasAudioFlag) {
                        cancelFinish();
                        handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
                    }
                }
            }, 500);
        }
    }

    /**
     * Orientations other than landscape and portrait leave the fullscreen setting unchanged.
     */
    private void updateOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controls.setFullscreen(true);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            controls.setFullscreen(false);
        }
    }

    /**
     * Removing the pending message first keeps a single HIDE_CONTROLS queued. Each call therefore
     * pushes the hide deadline five seconds past the latest interaction.
     */
    private void scheduleHideControls() {
        cancelHideControls();
        handler.sendEmptyMessageDelayed(HIDE_CONTROLS, HIDE_CONTROLS_DELAY_MS);
    }

    /**
     * resumePlayback calls this again for states it cannot yet handle. This forms a one-second
     * retry loop that stops when the state becomes 0 or 1, playback starts, the cover is shown,
     * the user stopped, or the player is gone.
     */
    private void scheduleResume() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumePlayback();
            }
        }, 1_000);
    }

    /**
     * The runnable sets whatever currentItem holds when it runs, one second later. It sets nothing
     * if onDestroy has run by then.
     */
    private void scheduleMediaPlay(PlaylistItem item) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    player.setDataSource(currentItem);
                } else {
                    logger.error("activity destroy...so don't playMedia...");
                }
            }
        }, 1000);
    }

    /**
     * Works like the fallback branch of checkNextOrFinish, but without the extra 1500 ms. Unless
     * hasAudioFlag is set true again within 500 ms, MSG_FINISH is sent as soon as the check runs.
     */
    private void scheduleFinish() {
        MirrorApplication.getInstance().hasAudioFlag = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MirrorApplication.getInstance().hasAudioFlag) {
                    cancelFinish();
                    handler.sendEmptyMessage(MSG_FINISH);
                }
            }
        }, 500);
    }

    private void hideControlsNow() {
        cancelHideControls();
        // A zero delay still goes through the message queue, so the hide runs after the current
        // touch event has been handled.
        handler.sendEmptyMessageDelayed(HIDE_CONTROLS, 0);
    }

    /**
     * The watchdog restarts even when no next item exists. Kind-two items are not played here; the
     * service is asked to start them through newPlayAction instead.
     */
    public void playNext() {
        startTimer();
        if (player == null) return;
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getNextItem() != null) {
            MirrorApplication.getInstance().clientManager.moveNext();
            controls.onTrackChanged();
            PlaylistItem item = MirrorApplication.getInstance().clientManager.getCurrentItem();
            if (!item.isKindTwo()) {
                startPlayback(item);
            } else {
                try {
                    final Intent newPlayIntent = new Intent(MediaHomeReceiverService.newPlayAction);
                    newPlayIntent.setPackage(this.getPackageName());
                    context.startService(newPlayIntent);
                } catch (Exception e) {
                    log.info("startService next MediaHomeReceiverService.NEWPLAY error, e:" + e.toString());
                }
            }
        }

    }

    /**
     * The remote pause path sets pausedByCall, which keeps updateMarkerState from showing the
     * loading view while paused.
     */
    public void pausePlayback() {
        if(player == null) return;
        pausedByCall = true;
        player.pause();
    }

    /**
     * Picks an action from the player state. State 0 does nothing. For kinds zero, three, one and
     * four, states 2 and 5, and state 4 when the item is streamable, start playback. State 3
     * cancels any pending finish and plays for every kind. State 1 is left alone, and any other
     * state retries a second later. For example, a kind-two item in state 2 matches no branch and
     * retries.
     */
    public void resumePlayback() {
        if (chooseView != null && chooseView.getVisibility() == View.VISIBLE) return;
        startTimer();
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getCurrentItem() != null) {
            if(player == null) return;
            if (stoppedByUser) return;

            final int state = player.getState();

            if (state == 0) {
                return;
            }

            if ((currentItem.isKindZeroOrThree() || currentItem.isKindOneOrFour())
                    && (state == 2
                    || state == 5
                    || (state == 4
                    && currentItem.isStreamable()))) {
                player.play();
                return;
            }

            if (state == 3) {
                if (stoppedByUser) return;

                cancelFinish();
                player.play();
                return;
            }

            if (state != 1) {
                scheduleResume();
            }
        }
    }

    /**
     * Reacts only to horizontal travel beyond 100 pixels between the down and up events; vertical
     * movement is ignored. For example, down at x=500 and up at x=350 gives 150, which plays next.
     * The reverse direction plays previous.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private final float threshold = 100;

        private FlingListener() {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1.getX() - e2.getX() > threshold) {
                playNext();
            } else if (e2.getX() - e1.getX() > threshold) {
                playPrevious();
            }
            return true;
        }
    }

    @Override
    public void onPrev(String extra) {
        if (matchesCurrent(extra)) {
            playPrevious();
        }
    }

    /**
     * Mirrors playNext for the previous item. Kind-two items go to the service through
     * newPlayAction instead of startPlayback.
     */
    public void playPrevious() {
        startTimer();
        if (player == null) return;
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getPreviousItem() != null) {
            MirrorApplication.getInstance().clientManager.movePrevious();
            controls.onTrackChanged();
            PlaylistItem item = MirrorApplication.getInstance().clientManager.getCurrentItem();
            if (!item.isKindTwo()) {
                startPlayback(item);
            } else {
                try {
                    final Intent newPlayIntent = new Intent(MediaHomeReceiverService.newPlayAction);
                    newPlayIntent.setPackage(this.getPackageName());
                    context.startService(newPlayIntent);
                } catch (Exception e) {
                    log.info("startService prev MediaHomeReceiverService.NEWPLAY error, e:" + e.toString());
                }
            }
        }
    }

    /**
     * Reads the player once into a local and reports its position to the controls. Right after a
     * seek it drops readings within 1000 of seekPosition. For example, with seekPosition 30000, a
     * reading of 30400 is dropped. A reading of 31000 clears the seek flags and is reported.
     */
    public void updateProgress() {
        PlayerControl adapter = player;
        if (adapter == null) {
            return;
        }

        int pos = adapter.getPosition();

        if (seeking) {
            if (Math.abs(seekPosition - pos) < 1000) {
                return;
            } else {
                seeking = false;
                seekPosition = -1;
            }
        }

        controls.onProgressUpdate(pos);
    }

    @Override
    public void onPause2(String extra) {
        if (matchesCurrent(extra)) {
            pausePlayback();
        }
    }

    @Override
    public void onNext(String extra) {
        if (matchesCurrent(extra)) {
            playNext();
        }
    }

    /**
     * On each albumTimer tick, while loadingView is visible, the DeviceUtils.getDownloadSpeed
     * value is handed to setBrightness.
     */
    public void updateBrightness() {
        if (controls.isControlsVisible()) {
            float brightness = DeviceUtils.getDownloadSpeed();
            controls.setBrightness(brightness);
        }
    }

    /**
     * Cancels the pending progress task so no stale position is reported before onSeekComplete
     * restarts loadingTimer. The controls get the target position straight away rather than the
     * player's actual one.
     */
    public void seekTo(int newPosition) {
        if (player == null) {
            return;
        }
        loadingTimer.cancelTask();
        player.seekTo(newPosition);
        controls.onProgressUpdate(newPosition);
    }



    /**
     * PlayerControls looks up views in its constructor, and initViews also sets the activity's
     * rootLayout and playerView.
     */
    public void initFields() {
        context = this;
        controls = new PlayerControls();
    }

    /**
     * A first-pointer ACTION_UP shows the controls and is consumed here while isLocked returns
     * false. That event then reaches neither child views nor onTouchEvent. Every other event goes
     * through the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (ev.getActionIndex() == 0 && action == MotionEvent.ACTION_UP) {
            if (controls.isLocked()) {
                hideControlsNow();
            } else {
                controls.showControls(true);
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Showing the controls first restarts the five-second hide countdown before the seek starts.
     */
    @Override
    public void onSeek(int position, String extra) {
        if (matchesCurrent(extra)) {
            controls.showControls(true);
            seekTo(position);
        }
    }

    /**
     * After the reset and the scheduled finish, hasDisplayFlag is set. The next onError only
     * clears that flag and returns, so an error raised by the reset does not trigger the error
     * path.
     */
    @Override
    public void onParentActivation(String extra) {
        if (matchesCurrent(extra)) {
            player.reset();
            scheduleFinish();
            MirrorApplication.getInstance().hasDisplayFlag = true;
        }
    }

    /**
     * While the cover is up, a back press resumes and hides the cover only after onNewIntent has
     * run and the player state is not -1. Otherwise it finishes.
     */
    @Override
    public void onBackPressed() {
        if (chooseView != null && chooseView.getVisibility() == View.VISIBLE) {
            if (newIntentReceived && player != null && player.getState() != -1) {
                player.play();
                chooseView.setVisibility(View.GONE);
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Converts the buffered percentage into a position on the duration's scale, e.g. duration
     * 200000 at 25 percent gives 50000. The product is computed in int, so durations above
     * 21474836 overflow before the division.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        int secondaryProgress = (player.getDuration() * percent / 100);
        controls.setBuffer(secondaryProgress);
    }

    /**
     * For kind zero or three items the video size is recomputed. If the player was in state 1, it
     * is paused around the update and resumed after. Other kinds only get the orientation update.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.error("PlayerActivity onConfigurationChanged");
        controls.onConfigChanged();
        updateOrientation();

        if (currentItem.isKindZeroOrThree()) {
            boolean wasPlaying = false;
            if (player != null) {
                if (player.getState() == 1) {
                    wasPlaying = true;
                    player.pause();
                }
            }

            if (player != null) {
                player.updateVideoSize();
                if (wasPlaying) {
                    player.play();
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        setTheme(R.style.TvTheme);
        super.onCreate(savedInstance);
        log.info("PlayerActivity onCreate");

        mediaSession = new MediaHomeRemote(this);
        mediaSession.register(this);

        setContentView(R.layout.player_layout);

        // Order matters here. PlayerControls looks up its views with findViewById, so it must
        // follow setContentView. handler must exist before initListeners binds the timers to it.
        // refreshIntent calls player.resetState and uses controls, so it comes after both.
        initFields();
        updateOrientation();
        handler = new PlayerHandler(this);
        initListeners();

        // refreshIntent returns false when the client's current item has no full path. A first
        // item without a path therefore sets errorOccurred, and until a new intent arrives every
        // refreshIntent call returns false at once.
        errorOccurred = !refreshIntent(getIntent());
        // Created here, but only subscribed to call-state events by notifyStateChange in states 1
        // and 2.
        phoneListener = new PhoneCallListener();
        ((MirrorApplication) getApplication()).currentActivityName = PlayerActivity.class.getName();
        gestureDetector = new GestureDetector(this, new FlingListener());
        // Focus is held for the whole activity life; onDestroy releases it.
        requestAudioFocus();
    }

    /**
     * Tears down in order. Playback stops, and every queued message and runnable is dropped, so no
     * delayed finish, retry or cover post runs afterwards. destroyed is set, the controls, timers
     * and session are released, and the service gets playerDestroyedAction. Audio focus and the
     * connect dialog are released last, inside a catch that only logs.
     */
    @Override
    protected void onDestroy() {
        log.info("PlayerActivity onDestroy");
        MirrorApplication.getInstance().saveDestroyTime();
        stop();
        handler.removeCallbacksAndMessages(null);
        MirrorApplication.getInstance().hasAudioFlag = false;
        MirrorApplication.getInstance().connectionHelper = null;
        destroyed = true;

        controls.releaseResources();
        progressTracker.release();
        albumTimer.release();
        mediaSession.unregister();
        loadingTimer.release();
        player.release();
        // Nulling the adapter makes the later callbacks and commands that check player return
        // early.
        player = null;

        cancelTimer();

        try {
            final Intent playerDestroyedIntent = new Intent(MediaHomeReceiverService.playerDestroyedAction);
            playerDestroyedIntent.setPackage(this.getPackageName());
            context.startService(playerDestroyedIntent);
        } catch (Exception e) {
            log.info("startService MediaHomeReceiverService.PLAYERDESTROYED error, e:" + e.toString());
        }

        super.onDestroy();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioManager != null && audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                if (audioManager != null && focusListener != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
            }

            if (connectDialog != null && connectDialog.isShowing()) {
                connectDialog.dismiss();
            }
            connectDialog = null;
        } catch (Exception e) {
            log.error("Exception on onDestroy; ex = " + e);
        }

    }

    /**
     * onDestroy dismisses it if it is showing and then clears it.
     */
    ConnectDialog connectDialog = null;

    /**
     * Handles player errors in sequence; every path returns true. The watchdog is cancelled first.
     * A hasDisplayFlag set by onParentActivation swallows one error and clears the flag. Codes 100
     * and -38 are ignored. Code 1 with extra equal to Integer.MIN_VALUE rebuilds the player.
     * Anything else marks errorOccurred, logs the codes, and either plays the next item or
     * finishes.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        cancelTimer();
        if (MirrorApplication.getInstance().hasDisplayFlag) {
            MirrorApplication.getInstance().hasDisplayFlag = false;
            return true;
        }
        if (what == 100 || what == -38) {
            return true;
        }
        if (what == 1 && extra == -2147483648) {
            Log.e("RETRY", "onError");
            player.createPlayer();
            return true;
        }

        errorOccurred = true;

        if (!stoppedByUser) {
            controls.resetView();
        }

        logger.error("onError what = " + what + ", extra = " + extra);

        // Filled on the first error that reaches this point, then reused by later errors and
        // instances.
        if (errorMessages.isEmpty()) {
            errorMessages.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "Unspecified media player error.");
            errorMessages.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "Media server died.");
            errorMessages.put(MediaPlayer.MEDIA_ERROR_IO, "File or network related operation errors.");
            errorMessages.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "Bitstream is not conforming to the related"
                    + " coding standard or file spec.");
            errorMessages.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "Bitstream is conforming to the related"
                    + " coding standard or file spec, but the media framework does not"
                    + " support the feature.");
            errorMessages.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "Some operation takes too long to complete,"
                    + " usually more than 3-5 seconds.");
        }

        if (errorMessages.containsKey(what)) {
            logger.error("The what code " + what + " means: " + errorMessages.get(what));
        }
        // extra is looked up in the same table, so an extra that equals one of these error codes
        // also logs that code's text.
        if (errorMessages.containsKey(extra)) {
            logger.error("The extra code " + extra + " means: " + errorMessages.get(extra));
        }

        cancelFinish();
        // With a next item queued, the player is reset and the activity goes on with that item.
        // Otherwise the activity finishes at once.
        if (MirrorApplication.getInstance().clientManager != null && MirrorApplication.getInstance().clientManager.getNextItem() != null) {
            player.reset();
            playNext();
        } else {
            handler.sendEmptyMessage(MSG_FINISH);
        }
        return true;
    }

    /**
     * Clearing errorOccurred lets refreshIntent accept the new item again. setIntent runs before
     * prepareMedia so that its getIntent call sees the new intent. The current item is paused, and
     * prepareMedia may show the cover for an untagged sender.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        logger.error("PlayerActivity onNewIntent");
        newIntentReceived = true;
        errorOccurred = false;
        player.pause();
        setIntent(intent);
        prepareMedia();
        super.onNewIntent(intent);
    }

    /**
     * Only kind zero or three items are paused when the activity leaves the foreground, and only
     * from state 1. That state is recorded for onResume. Other kinds keep playing.
     */
    @Override
    protected void onPause() {
        log.info("PlayerActivity onPause");
        super.onPause();

        if (currentItem.isKindZeroOrThree()) {
            if (player != null) {
                lastPlayerState = player.getState();
                if (lastPlayerState == 1) {
                    player.pause();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        logger.error("PlayerActivity onRestart");
        super.onRestart();
        restarted = true;
    }

    /**
     * A kind zero or three item that onPause paused from state 1 is resumed through
     * scheduleResume, one second after the activity returns.
     */
    @Override
    protected void onResume() {
        log.info("PlayerActivity onResume");
        super.onResume();

        ((MirrorApplication) getApplication()).currentActivityName = PlayerActivity.class.getName();
        if (currentItem.isKindZeroOrThree()) {
            if (player != null) {
                if (lastPlayerState == 1) {
                    scheduleResume();
                }
            }
        }
    }

    /**
     * Records the position the player actually landed on, which updateProgress compares against,
     * then restarts the progress polling that seekTo cancelled.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        seeking = true;
        seekPosition = player.getPosition();
        loadingTimer.start();
    }

    /**
     * Only the first start prepares media. After onRestart the player is left as onPause and
     * onResume handle it.
     */
    @Override
    protected void onStart() {
        logger.error("PlayerActivity onStart");
        super.onStart();
        if (!restarted) {
            prepareMedia();
        }
    }

    @Override
    protected void onStop() {
        log.info("PlayerActivity onStop");
        super.onStop();
    }

    /**
     * Flings are detected only while the player is not in state 1. The event is always reported as
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (player != null && player.getState() != 1) {
            gestureDetector.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    public void onPlay(String extra) {
        if (player == null) {
            return;
        }
        if (matchesCurrent(extra)) {
            resumePlayback();
        }
    }

    /**
     * The position is checked against progressTracker's token from the previous tick. When
     * isCurrentToken returns true, the loading view is shown unless pausedByCall is set. Otherwise
     * it is hidden. The position then becomes the token for the next tick.
     */
    public void updateMarkerState() {
        PlayerControl adapter = player;
        if (adapter == null) {
            return;
        }

        int pos = adapter.getPosition();

        if (progressTracker.isCurrentToken(pos)) {
            controls.setControlsVisible(!pausedByCall);
        } else {
            controls.setControlsVisible(false);
        }
        progressTracker.setToken(pos);
    }

    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
    }

    /**
     * A stop for the current item marks the stop as user-made, so no resume restarts it, then
     * stops the player and finishes half a second later unless hasAudioFlag is set again.
     */
    @Override
    public void onStop2(String extra) {
        logger.error("onStopCommand");
        if (matchesCurrent(extra)) {
            stoppedByUser = true;
            stop();
            scheduleFinish();
        } else {
            // A stop aimed at another item only closes the cover, and resumes the player only if
            // it is paused.
            if (chooseView != null && chooseView.getVisibility() == View.VISIBLE) {
                chooseView.setVisibility(View.GONE);
                if (player.isPaused()) {
                    player.play();
                }
            }
        }

    }

    public void hideControls() {
        // The controls are hidden only while the player is not paused.
        if (player != null && !player.isPaused()) {
            controls.showControls(false);
        }
    }

    /**
     * Owns the player screen's views. Besides its own fields, initViews sets the activity's
     * rootLayout and playerView, which initListeners and the cover rely on. Its methods are called
     * only from the activity's main-thread code and handler.
     */
    class PlayerControls implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private SurfaceHolder surfaceHolder = null;
        /**
         * True between onStartTrackingTouch and onStopTrackingTouch. While set, onProgressUpdate
         * does no notification work.
         */
        private boolean seekDragging = false;

        private TranslateAnimation slideUpAnim;
        private TranslateAnimation slideDownAnim;
        private TranslateAnimation slideLeftAnim;
        private TranslateAnimation slideRightAnim;
        private AlphaAnimation fadeAnim;
        /**
         * Also serves as the visibility flag for the controls: isControlsVisible reads its
         * visibility, and updateBrightness polls only while it is shown.
         */
        public View loadingView;

        private View albumView;
        private ImageView albumImage;
        private TextView albumTitle;
        private TextView albumArtist;
        private TextView albumSubtitle;

        public PlayerControls() {
            initViews();
        }

        public void onTrackChanged() {
        }

        public boolean isLocked() {
            return false;
        }

        /**
         * Every progress update, including the zero from bindItem, runs the notification check
         * unless the user is dragging the seek bar.
         */
        public void onProgressUpdate(final int currentPosition) {
            if (!seekDragging && player != null) {
                cancelNotification();
            }
        }

        public void bindSeekBar(SeekBar.OnSeekBarChangeListener listener) {
        }

        /**
         * Only a true argument acts: it restarts the hide countdown. Hiding happens when
         * HIDE_CONTROLS reaches hideControls.
         */
        public void showControls(boolean displayControls) {
            if (displayControls) {
                scheduleHideControls();
            }
        }

        /**
         * Hiding a view that is not shown returns early, so the fade is not started on an already
         * hidden view.
         */
        public void setControlsVisible(final boolean visible) {
            if (visible) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                if (!loadingView.isShown()) {
                    return;
                }
                loadingView.startAnimation(fadeAnim);
                loadingView.setVisibility(View.GONE);
            }
        }

        public boolean isControlsVisible() {
            return loadingView.getVisibility() == View.VISIBLE;
        }

        public void onUserInteract() {
            cancelHideControls();
        }


        public void resetView() {
        }

        /**
         * Applies only while the current item is kind one or four. If this activity is the top one
         * and the client's current item is also kind one or four, the notification stays.
         * Otherwise notification 1 is cancelled.
         */
        public void cancelNotification() {
            if (player != null && currentItem.isKindOneOrFour()) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                player.getState();
                if (MirrorApplication.getInstance().isTopActivity(PlayerActivity.class.getName())
                        && MirrorApplication.getInstance().clientManager != null
                        && MirrorApplication.getInstance().clientManager.getCurrentItem().isKindOneOrFour()) {
                    if (MirrorApplication.getInstance().clientManager != null) {
                        MirrorApplication.getInstance().clientManager.getPreviousItem();
                        MirrorApplication.getInstance().clientManager.getNextItem();
                    }
                    return;
                }
                notificationManager.cancel(1);
            }
        }

        /**
         * Must run after setContentView, since every view comes from findViewById on the activity
         * layout. fadeAnim is the animation setControlsVisible plays when hiding.
         */
        public void initViews() {
            loadingView = findViewById(R.id.loadingLayout);
            rootLayout = findViewById(R.id.rootframeview);


            bindSeekBar(this);

            playerView = findViewById(R.id.player_activity_player_view);
            // The player view set itself up when inflated, before initListeners hands it to the player adapter.
            playerView.setPlayWhenReady(true);

            slideDownAnim = new TranslateAnimation(0, 0, 0, 200);
            slideDownAnim.setDuration(1000);
            slideRightAnim = new TranslateAnimation(0, 0, 0, -200);
            slideRightAnim.setDuration(1000);

            slideUpAnim = new TranslateAnimation(0, -200, 0, 0);
            slideUpAnim.setDuration(1000);
            slideLeftAnim = new TranslateAnimation(0, 200, 0, 0);
            slideLeftAnim.setDuration(1000);

            fadeAnim = new AlphaAnimation(1, 0);
            fadeAnim.setDuration(1000);

            albumView = findViewById(R.id.albumViewLayout);
            albumImage = findViewById(R.id.albumImageView);
            albumTitle = findViewById(R.id.albumTitleView);
            albumArtist = findViewById(R.id.albumArtistView);
            albumSubtitle = findViewById(R.id.albumStringView);
        }

        public void setBuffer(int percent) {

        }

        public void setBrightness(float current) {

        }

        public void setTitle(String t) {

        }

        public void setDuration(int duration) {

        }

        public void setVolume(int volume) {
            MediaUtils.formatMinutesSeconds(volume);
        }

        public void setProgress(int progress) {
            MediaUtils.formatHoursMinutesSeconds(progress);
        }

        public void setFullscreen(boolean isFullscreen) {
        }


        public void setPlaying(boolean isPlaying) {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {


            }
        }

        private void onPlayClick(View v) {
            playAndHide();
        }

        private void onMirrorClick(View v) {
            launchMirror();
        }

        /**
         * Shows the sender cover once: a visible cover returns early, and an old hidden one is
         * removed from rootLayout before the new one is added. Focus goes to the continue control,
         * so key input starts there.
         */
        public void showChooseLayout() {
            if (chooseView != null && chooseView.getVisibility() == View.VISIBLE) {
                return;
            }
            // The cover is built for the sender being checked (the client's current item), as
            // prepareMedia's hasTag check.
            String senderIp = MirrorApplication.getInstance().clientManager.getCurrentItem().getExtra();
            if (chooseView != null) {
                rootLayout.removeView(chooseView);
            }
            // Continue runs playAndHide and mirror runs launchMirror. The application's angle is
            // passed so the cover can match the screen rotation.
            coverView = new DLNACoverView(PlayerActivity.this, rootLayout, v -> onPlayClick(v), v -> onMirrorClick(v), senderIp, MirrorApplication.getInstance().getAngle());
            chooseView = coverView.getChooseLayout();
            chooseView.setVisibility(View.VISIBLE);
            coverView.getContinue().requestFocus();

        }

        /**
         * Hands over to MobileMirrorActivity and finishes this one, so onDestroy's cleanup runs.
         */
        private void launchMirror() {
            Activity activity = PlayerActivity.this;
            Intent intent = MobileMirrorActivity.createIntent(activity, 1);
            startActivity(intent);
            finish();
        }

        /**
         * Assumes a cover exists; its only caller is the cover's own continue action.
         */
        private void hideCover() {
            chooseView.setVisibility(View.GONE);
        }

        /**
         * The tag must be added before prepareMedia, or its hasTag check would show the cover
         * again. The cover is hidden after preparation starts.
         */
        private void playAndHide() {
            MirrorApplication.getInstance().addTag(MirrorApplication.getInstance().clientManager.getCurrentItem().getExtra());
            prepareMedia();
            hideCover();
        }

        /**
         * Clears the album background and requests a garbage collection during onDestroy.
         */
        public void releaseResources() {
            albumImage.setBackground(null);
            System.gc();
        }

        private void onConfigChanged() {
        }

        @SuppressLint("NewApi")
        public void loadAlbumCover() {

            // The cover is fetched and decoded off the main thread, and the bitmap is posted to
            // handler one second later. On null data, a failed decode or out-of-memory, the music
            // icon set in bindItem stays.
            Thread coverLoadingThread = new Thread(new Runnable() {
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    Bitmap coverBitmap = null;
                    int screenDimension = DeviceUtils.getScreenSize(
                            MirrorApplication.getInstance().getApplicationContext()).x;

                    try {
                        byte[] coverData = downloadCover();

                        if (coverData != null) {
                            int lenData = coverData.length;
                            if (lenData > 2) {
                                // Append a JPEG end-of-image marker when the data lacks one
                                if (coverData[lenData - 1] != (byte) 0xD9
                                        || coverData[lenData - 2] != (byte) 0xFF) {
                                    try {
                                        // For example, a 1000-byte payload not ending in FF D9
                                        // becomes 1002 bytes with those two bytes at the end.
                                        // Payloads of two bytes or fewer are decoded unchanged.
                                        byte[] bb = new byte[lenData + 2];
                                        System.arraycopy(coverData, 0, bb, 0, lenData);
                                        bb[bb.length - 2] = (byte) 0xFF;
                                        bb[bb.length - 1] = (byte) 0xD9;
                                        coverData = bb;
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                }
                            }
                            int scaleFactor = 1;
                            coverBitmap = DeviceUtils.decodeBytesScaled(coverData, scaleFactor);
                        }
                    } catch (OutOfMemoryError ex) {
                        System.gc();
                        System.runFinalization();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (coverBitmap != null) {
                        final Bitmap cover = coverBitmap;
                        // Posting through handler puts the image update on the main thread.
                        // onDestroy's removeCallbacksAndMessages drops the post if it is still
                        // pending at that point.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                albumImage.setImageBitmap(cover);
                            }
                        }, 1000L);
                    }
                }
            });

            coverLoadingThread.start();
        }

        /**
         * Fetches currentItem's full URL with a GET and a 6000 ms read timeout. Only a 200
         * response yields bytes; any other status or an exception returns null. The connection is
         * disconnected in every case.
         */
        private byte[] downloadCover() {
            HttpURLConnection urlConnection = null;
            try {
                logger.error("get Album cover url " + currentItem.getFullUrl());
                urlConnection = (HttpURLConnection) new URL(currentItem.getFullUrl()).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(6000);
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    byte[] cover = readAll(in);
                    in.close();
                    return cover;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * Copies the stream in 1024-byte blocks until read returns -1, then closes the stream. Any
         * exception makes it return null instead of partial data.
         */
        private byte[] readAll(InputStream in) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final int blockSize = 1024;
                byte block[] = new byte[blockSize];
                int read = 0;
                while ((read = in.read(block)) != -1) {
                    buffer.write(block, 0, read);
                }
                buffer.close();
                in.close();
                return buffer.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Resets progress, duration and title, then switches between the video view and the album
         * view by item kind. Text comes from currentItem, which every caller has already set to
         * item before calling.
         */
        public void bindItem(PlaylistItem item) {
            setProgress(0);
            setVolume(0);
            setDuration(100);
            onProgressUpdate(0);
            setTitle(currentItem.getName());

            if (item.isKindOneOrFour()) {
                playerView.setVisibility(View.GONE);
                albumImage.setImageResource(R.drawable.play_music_icon);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) albumView.getLayoutParams();

                // For angles that are not multiples of 180, such as 90 or 270, the album view is
                // sized to the full display. At 0 or 180 it keeps its layout size.
                if(MirrorApplication.getInstance().getAngle()%180!=0)
                {
                    params.height = getResources().getDisplayMetrics().heightPixels;
                    params.width = getResources().getDisplayMetrics().widthPixels;
                }

                // 0 is ConstraintLayout's parent id, so all four edges pin to the parent and the
                // view stays centred before it is rotated by the angle.
                params.topToTop = 0;
                params.bottomToBottom = 0;
                params.startToStart = 0;
                params.endToEnd = 0;
                albumView.setLayoutParams(params);

                albumView.setRotation(MirrorApplication.getInstance().getAngle());
                albumView.setVisibility(View.VISIBLE);
                albumTitle.setText(currentItem.getName());
                albumArtist.setText(currentItem.getCover());
                albumSubtitle.setText(currentItem.getDisplayName());
            } else {
                playerView.setVisibility(View.VISIBLE);
                albumView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            controls.setProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The pending hide is cancelled so the controls stay up for as long as the user drags.
            cancelHideControls();
            seekDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the bar's final value on release and restarts the hide countdown.
            seekDragging = false;
            PlayerActivity.this.seekTo(seekBar.getProgress());
            controls.showControls(true);
        }
    }

    /**
     * Commands apply to any sender when there is no current item or its extra is null or empty.
     * Otherwise the extra must be exactly equal: "a" against "b" is rejected.
     */
    private boolean matchesCurrent(String extra) {
        return currentItem == null || TextUtils.isEmpty(currentItem.getExtra())
                || currentItem.getExtra().equals(extra);
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * alive. The no-argument Handler constructor binds it to the looper of onCreate's thread.
     */
    private static class PlayerHandler extends Handler {

        private final WeakReference<PlayerActivity> activityRef;

        public PlayerHandler(PlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }

            PlayerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_FINISH:
                    activity.finish();
                    break;
                case UPDATE_PROGRESS:
                    activity.updateProgress();
                    break;
                case UPDATE_BRIGHTNESS:
                    activity.updateBrightness();
                    break;
                case UPDATE_MARKERS:
                    activity.updateMarkerState();
                    break;
                case HIDE_CONTROLS:
                    activity.hideControls();
                    break;
                case PLAY:
                    activity.resumePlayback();
                    break;
                // Watchdog tick from startTimer. Once playback has a position above 0 the watchdog
                // stops. On the tick that raises counter to 31 with no position, it gives up and
                // moves on or finishes.
                case 7:
                    activity.counter++;
                    if (activity.player != null) {
                        if (activity.player.getPosition() > 0) {
                            activity.cancelTimer();
                        } else if (activity.counter > 30) {
                            activity.cancelTimer();
                            activity.controls.resetView();
                            activity.checkNextOrFinish();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each transition adjusts the polling timers and calls notifyStateChange, which keeps the
     * service, pausedByCall, call listening and the notification in step.
     */
    private class PlayerStateListener implements PlaybackListener {

        /**
         * Notifies the service before the null check, so the notice also goes out after onDestroy
         * has nulled the player. Kind zero or three items stop before the telephony step. Other
         * kinds listen for calls only in states 1 and 2 and stop listening otherwise.
         */
        private void notifyStateChange() {
            try {
                final Intent playerStateChangeIntent = new Intent(MediaHomeReceiverService.playerStateChangeAction);
                playerStateChangeIntent.setPackage(PlayerActivity.this.getPackageName());
                context.startService(playerStateChangeIntent);
            } catch (Exception e) {
                log.info("startService notifyStateChange MediaHomeReceiverService.PLAYERSTATECHANGE error, e:" + e.toString());
            }
            if (player == null) return;
            int state = player.getState();
            if (state != 2) {
                pausedByCall = false;
            }
            if (currentItem.isKindZeroOrThree()) {
                return;
            }
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (state == 1 || state == 2) {
                    tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else {
                    tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Exception e) {
                log.error("TelephonyManager exception:" + e.toString());
            }
            controls.cancelNotification();
        }

        /**
         * Falls back to the item's size when the player reports no duration, e.g. duration 0 with
         * size 180000 gives 180000.
         */
        @Override
        public void onStart2(PlaylistItem item) {
            loadingTimer.cancelTask();
            int duration = player.getDuration();
            logger.debug("Media Player duration: " + duration);
            logger.debug("ItemInfo duration: " + item.getSize());
            if (duration <= 0) {
                duration = item.getSize();
            }
            notifyStateChange();
            controls.setDuration(duration);
            controls.setVolume(duration);
        }

        @Override
        public void onPause3(PlaylistItem item) {
            loadingTimer.cancelTask();
            notifyStateChange();
            controls.setPlaying(true);
            controls.onUserInteract();
        }

        /**
         * Both polling timers stop, and the loading view is hidden, since a stopped player has no
         * progress to report.
         */
        @Override
        public void onStop3(PlaylistItem item) {
            logger.debug("onTrackStop");
            loadingTimer.cancelTask();
            progressTracker.cancelTask();
            notifyStateChange();
            controls.setPlaying(true);
            controls.showControls(true);
            controls.setControlsVisible(false);
        }

        /**
         * Progress and marker polling start only here, so updateProgress and updateMarkerState run
         * only after playback has begun.
         */
        @Override
        public void onPlay(PlaylistItem item) {
            loadingTimer.start();
            progressTracker.start();
            notifyStateChange();
            controls.setPlaying(false);
            controls.showControls(true);
        }

        /**
         * Notifies twice: once for the completed state and once after the stop. checkNextOrFinish
         * then plays the next item or schedules the finish.
         */
        @Override
        public void onComplete(PlaylistItem item) {
            logger.debug("onTrackPlayComplete");
            notifyStateChange();
            player.stop();
            notifyStateChange();
            checkNextOrFinish();
        }

        /**
         * Stream errors end the activity at once, without trying a next item. errorOccurred also
         * blocks further refreshIntent calls until finish runs.
         */
        @Override
        public void onError2(PlaylistItem item) {
            errorOccurred = true;
            logger.error("onTrackStreamError");
            loadingTimer.cancelTask();
            player.release();
            cancelFinish();
            handler.sendEmptyMessage(MSG_FINISH);
        }

        @Override
        public void onPrepared(PlaylistItem item) {
            loadingTimer.cancelTask();
            notifyStateChange();
        }
    }

    /**
     * Acts only for kind one or four items. Ringing or off-hook pauses a player in state 1 and
     * remembers that. Back at idle, a player left in state 2 plays again only if it was paused
     * that way. For example, ringing while paused by the user leaves it paused.
     */
    private class PhoneCallListener extends PhoneStateListener {
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (!currentItem.isKindOneOrFour()) {
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (player != null && player.getState() == 1) {
                        lastCallState = TelephonyManager.CALL_STATE_RINGING;
                        player.pause();
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        if (player != null && player.getState() == 2) {
                            player.play();
                        }
                    }
                    lastCallState = TelephonyManager.CALL_STATE_IDLE;
                    break;
            }
        }
    }
}
