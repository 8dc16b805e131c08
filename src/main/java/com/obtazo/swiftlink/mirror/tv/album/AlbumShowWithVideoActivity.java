/*
 * Runs a full-screen slideshow of an album's photos and videos, in the order set by the album
 * settings. initData loads the items and, after the first layout, builds the photo transitions and
 * calls scheduleNext. scheduleNext takes the next item from the order source and posts this
 * activity as a Runnable; run waits out any pause and calls showCurrentItem, which picks a path by
 * the media types of the shown and next item. Photos move on through the ImageEffect callbacks
 * onLoaded, onApplied and onFinished, videos through the player's onEnded and onError, and these
 * lead back to scheduleNext. isPlaying is atomic because a helper thread polls it, and the loop
 * stops when the source runs dry, when every item has failed, or in onDestroy.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import app.effect.ImageEffect;

import app.util.ToastUtil;

import app.volume.VolumeListener;
import app.volume.VolumeManager;

import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;

import com.obtazo.swiftlink.mirror.tv.album.order.OrderBase;
import com.obtazo.swiftlink.mirror.tv.album.order.OrderMode;

import transition.PhotoCrossfadeTransition;
import transition.PhotoFadeTransition;
import transition.PhotoSlideTransition;
import transition.PhotoZoomTransition;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import org.apache.log4j.Logger;

/**
 * Implements Runnable so scheduleNext can post the activity itself, and onDestroy can cancel that
 * post with removeCallbacks(this).
 */
public class AlbumShowWithVideoActivity extends BaseActivity2 implements
        ImageEffect.EffectListener,
        Runnable, AlbumSettingManager.SettingListener, VolumeListener, RotationExoplayer.VideoListener {
    private EffectImageView backgroundImage;
    private RotationExoplayer player;
    private List<AlbumItem> albumItems;
    private List<ImageEffect> transitions;
    private EffectImageView foregroundImage;
    /**
     * currentItem is the item on screen (null before the first one); nextItem is the one drawn
     * from itemSource and about to be shown.
     */
    private AlbumItem currentItem;
    private AlbumItem nextItem;
    /**
     * Transition used for the last photo step; null until the first photo, which makes that first
     * step use a fade.
     */
    private ImageEffect currentTransition;
    private AlbumSettingManager albumController;
    public View loadingLayout;
    String albumKey;
    AudioManager audioManager;
    android.media.AudioFocusRequest audioFocusRequest;
    /**
     * Photo show time in ms; 2000 until initData reads the setting, then updated by
     * onSettingChanged.
     */
    private AtomicInteger photoDurationMs = new AtomicInteger(2000);
    private Random random = new Random();
    /**
     * Order source of items; atomic because onSettingChanged swaps in a new one when the order
     * mode changes.
     */
    private AtomicReference<OrderBase<AlbumItem>> itemSource = new AtomicReference<>();
    private Logger logger = Logger.getLogger("AlbumShowWithVideoActivity");
    /**
     * Items whose video failed, each recorded once; its size is compared with albumItems.size() in
     * onError.
     */
    private List<AlbumItem> failedItems = new ArrayList<>();
    /**
     * Set once the first item is shown; until then the centre key does nothing.
     */
    private boolean started = false;
    /**
     * When true, onPause sets AlbumActivity.albumSuccessReported.
     */
    boolean shouldResumeAlbum = false;

    AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> handleAudioFocus(focusChange);

    /**
     * Blocks further scale keys while a photo re-render runs; cleared by finishTransition, or
     * right away when there is nothing to re-render.
     */
    boolean isSwitching = false;
    ImageEffect.ScaleType scaleType = ImageEffect.ScaleType.fitCenter;

    /**
     * The user's play/pause choice, starting as playing; atomic because the helper thread in run
     * polls it.
     */
    private AtomicBoolean isPlaying = new AtomicBoolean(true);
    /**
     * Set when an advance was due while paused; resuming with the centre key then calls onFinished
     * to carry it out.
     */
    public boolean pendingPlay = false;
    /**
     * Keeps the playback error dialog from opening twice; cleared when it is dismissed.
     */
    boolean playbackFailed = false;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_album_show_with_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate, since Android requires
        // requestWindowFeature before content is added; the screen also stays on during the show.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        try {
            albumKey = getIntent().getStringExtra("album_key");
            backgroundImage = findViewById(R.id.image_background);
            foregroundImage = findViewById(R.id.image_foreground);
            player = findViewById(R.id.exoplayerForVideo);
            // Each video plays once without repeat and starts as soon as it is ready; its end
            // arrives through onEnded.
            player.setVideoListener(this);
            player.setRepeatMode(false);
            player.setPlayWhenReady(true);
            loadingLayout = findViewById(R.id.loadingLayout);

            // The loading layout stays up until the first photo loads or the first video frame
            // renders.
            setLoadingVisible(true);
            albumController = AlbumSettingManager.getInstance();
            if (albumController == null) {
                finish();
                return;
            }
            photoDurationMs.set(albumController.getShowTime());
            albumController.addListener(this);
            VolumeManager.getInstance().addVolumeListener(this);
            // The saved scale mode is used only in landscape; codes 1, 2 and 3 pick fitCenter,
            // fitXY and cropCenter, while any other value, or portrait, keeps fitCenter.
            if (!MirrorApplication.getInstance().isPortrait()) {
                switch (MirrorApplication.getInstance().getScaleMode()) {
                    case 1: {
                        scaleType = ImageEffect.ScaleType.fitCenter;
                        break;
                    }
                    case 2: {
                        scaleType = ImageEffect.ScaleType.fitXY;
                        break;
                    }
                    case 3: {
                        scaleType = ImageEffect.ScaleType.cropCenter;
                        break;
                    }
                    default:
                        break;
                }
            }

            AlbumFileManager fileManager = AlbumFileManager.getInstance();
            albumItems = fileManager.queryMediaItems(albumKey, true);
            // A missing or empty item list ends the screen before audio focus is requested.
            if (albumItems == null || albumItems.isEmpty() || albumController == null) {
                finish();
                return;
            }
            requestAudioFocus();
            // The order mode turns the item list into the source that scheduleNext draws from.
            itemSource.set(albumController.getOrderMode().getOrder(albumItems));
            // Transitions are built only after the foreground view is laid out, and the listener
            // removes itself so this runs once; scheduleNext(true) then shows the first item
            // without delay.
            foregroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    foregroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    transitions = new ArrayList<>();
                    transitions.add(new PhotoCrossfadeTransition(AlbumShowWithVideoActivity.this, foregroundImage, backgroundImage, AlbumShowWithVideoActivity.this));
                    transitions.add(new PhotoSlideTransition(AlbumShowWithVideoActivity.this, foregroundImage, backgroundImage, AlbumShowWithVideoActivity.this));
                    transitions.add(new PhotoZoomTransition(AlbumShowWithVideoActivity.this, foregroundImage, backgroundImage, AlbumShowWithVideoActivity.this));
                    scheduleNext(true);
                }
            });
        } catch (Exception e) {
            // Any failure while setting up closes the screen.
            logger.info("AlbumShowWithVideoActivity onCreate , ex:" + e.toString());
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // Toggles the play state only after the first item is shown; resuming with an
                // advance pending runs it through onFinished, which waits the show time when an
                // item is current.
                if (started) {
                    if (isPlaying.get()) {
                        isPlaying.set(false);
                        setPlayerState(isPlaying.get());
                        showToast(R.string.pause);
                    } else {
                        isPlaying.set(true);
                        setPlayerState(isPlaying.get());
                        showToast(R.string.play);
                        if (pendingPlay) {
                            onFinished();
                        }
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (isSwitching) {
                    break;
                }
                // Down cycles fitCenter → cropCenter → fitXY → fitCenter; up runs the same cycle
                // backwards.
                isSwitching = true;
                switch (scaleType) {
                    case fitCenter: {
                        scaleType = ImageEffect.ScaleType.cropCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fill, this);
                        break;
                    }
                    case cropCenter: {
                        scaleType = ImageEffect.ScaleType.fitXY;
                        ToastUtil.getInstance().showShortToast(R.string.Scale_to_Fill, this);
                        break;
                    }
                    case fitXY: {
                        scaleType = ImageEffect.ScaleType.fitCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fit, this);
                        break;
                    }
                    default:
                        break;
                }
                // The new scale goes to the player at once; a photo pair on screen is redrawn
                // statically with it, and isSwitching stays set until onApplied clears it.
                applyScaleType(scaleType);
                if (currentTransition == null || currentItem == null || nextItem == null) {
                    isSwitching = false;
                } else {
                    setLoadingVisible(true);
                    currentTransition.applyStaticAsync(currentItem.getFile(), nextItem.getFile(), scaleType, AlbumShowWithVideoActivity.this);
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (isSwitching) {
                    break;
                }
                isSwitching = true;
                switch (scaleType) {
                    case fitCenter: {
                        scaleType = ImageEffect.ScaleType.fitXY;
                        ToastUtil.getInstance().showShortToast(R.string.Scale_to_Fill, this);
                        break;
                    }
                    case cropCenter: {
                        scaleType = ImageEffect.ScaleType.fitCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fit, this);
                        break;
                    }
                    case fitXY: {
                        scaleType = ImageEffect.ScaleType.cropCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fill, this);
                        break;
                    }
                    default:
                        break;
                }
                applyScaleType(scaleType);
                if (currentTransition == null || currentItem == null || nextItem == null) {
                    isSwitching = false;
                } else {
                    setLoadingVisible(true);
                    currentTransition.applyStaticAsync(currentItem.getFile(), nextItem.getFile(), scaleType, AlbumShowWithVideoActivity.this);
                }
                break;
            }
            default:
                break;
        }
        // Every key still reaches the base class, so keys handled here are not consumed.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shouldResumeAlbum) {
            AlbumActivity.albumSuccessReported = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posted with a delay by scheduleNext. A helper thread polls every 200 ms while paused, then
     * shows the item on the UI thread; it ends without showing it once the screen is destroyed.
     * An interrupt ends the wait, and the item is shown anyway.
     */
    @Override
    public void run() {
        // The wait runs on its own thread so the UI thread is not blocked while paused.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!isPlaying.get()) {
                        if (isDestroyed()) {
                            return;
                        }
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    logger.error("Exception on Thread.sleep, ex = " + e);
                }
                // showCurrentItem changes views, so it is sent back to the UI thread.
                runOnUiThread(() -> showCurrentItem());
            }
        }).start();
    }

    public void showCurrentItem() {
        try {
            // A null currentItem means the first step, chosen by the next item's type alone; a
            // pair of other media types shows nothing.
            if (currentItem == null) {
                if (nextItem.mediaType == AlbumFileManager.MediaType.Photo) {
                    transitionPhotoToPhoto(currentItem, nextItem);
                } else {
                    transitionPhotoToVideo(currentItem, nextItem);
                }
            } else if (currentItem.mediaType == AlbumFileManager.MediaType.Photo && nextItem.mediaType == AlbumFileManager.MediaType.Photo) {
                transitionPhotoToPhoto(currentItem, nextItem);
            } else if (currentItem.mediaType == AlbumFileManager.MediaType.Photo && nextItem.mediaType == AlbumFileManager.MediaType.Video) {
                transitionPhotoToVideo(currentItem, nextItem);
            } else if (currentItem.mediaType == AlbumFileManager.MediaType.Video && nextItem.mediaType == AlbumFileManager.MediaType.Photo) {
                transitionVideoToPhoto(currentItem, nextItem);
            } else if (currentItem.mediaType == AlbumFileManager.MediaType.Video && nextItem.mediaType == AlbumFileManager.MediaType.Video) {
                transitionVideoToVideo(currentItem, nextItem);
            }
        } catch (Exception e) {
            logger.error("Exception on StartNewUI, ex = " + e);
        }
    }

    public boolean isItemPlayable(AlbumItem item) {
        // An item counts as playable when its file exists and VolumeManager reports its volume as
        // present; a null item or any exception gives false.
        boolean isPlayable = false;
        if (item != null) {
            try {
                if (item.getFile() != null && item.getFile().exists()) {
                    VolumeManager volumeManager = VolumeManager.getInstance();
                    boolean isVolumeExist = volumeManager.isVolumeExist(item.getFile());
                    if (isVolumeExist && item.getFile().length() >= 0) {
                        isPlayable = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return isPlayable;

    }

    /**
     * Reads and rewrites the fields of the same names rather than its parameters.
     */
    private void transitionPhotoToPhoto(AlbumItem currentItem, AlbumItem nextItem) {
        try {
            foregroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            player.setVisibility(View.INVISIBLE);
            // While paused the photo views stay up but nothing new is drawn; pendingPlay makes the
            // centre key resume the advance.
            if (!isPlaying.get()) {
                pendingPlay = true;
                return;
            }
            // the transition shown before is handed to the new one
            ImageEffect effect = currentTransition;

            // After the first photo, one of the three layout-time transitions is picked at random
            // (index 0 to 2); the first photo uses a fade with no previous effect.
            if (currentTransition != null) {
                currentTransition = transitions.get(random.nextInt(transitions.size()));
            } else {
                currentTransition = new PhotoFadeTransition(this, foregroundImage, backgroundImage, this);
                effect = null;
            }

            if (!started) {
                started = true;
            }
            boolean needNext = false;
            // If the shown item is still playable, a next item that is no longer playable is
            // replaced from the source. If the shown item has gone, for example with its volume, a
            // playable next item moves into its place and a new next is drawn; otherwise two fresh
            // items are drawn.
            if (this.currentItem == null || isItemPlayable(this.currentItem)) {
                if (this.nextItem == null || isItemPlayable(this.nextItem) || (this.nextItem = itemSource.get().getNextFile()) != null) {
                    needNext = true;
                }

            } else {
                if (this.nextItem != null && isItemPlayable(this.nextItem)) {
                    this.currentItem = this.nextItem;
                    this.nextItem = itemSource.get().getNextFile();
                } else {
                    this.currentItem = itemSource.get().getNextFile();
                    this.nextItem = itemSource.get().getNextFile();
                }

                if (this.nextItem != null) {
                    needNext = true;
                }
            }

            // needNext stays false when the source offers no replacement item, which ends the
            // screen.
            if (needNext) {
                // The previous file is passed only when the shown item is a photo; after a video
                // the transition starts from nothing.
                currentTransition
                        .applyAsync((this.currentItem == null || this.currentItem.mediaType != AlbumFileManager.MediaType.Photo) ? null : this.currentItem.getFile(), this.nextItem.getFile(), scaleType, effect, this);
            } else {
                finish();
            }
            // The next item becomes current now; onLoaded sets the same value again once the image
            // has loaded.
            this.currentItem = this.nextItem;
        } catch (Exception e) {
            logger.error("Exception on runPhoto2Photo, ex = " + e);
        }
    }

    private void transitionPhotoToVideo(AlbumItem currentItem, AlbumItem nextItem) {
        try {
            // The video is loaded, turned to the app's rotation angle and shown; the photos are
            // cleared only if an item was on screen before.
            player.setMediaItem(MediaItem.fromUri(nextItem.file.getAbsolutePath()));
            player.setAngle(MirrorApplication.getInstance().getAngle());
            player.setVisibility(View.VISIBLE);
            if (currentItem != null) {
                foregroundImage.setImageDrawable(null);
                backgroundImage.setImageDrawable(null);
                foregroundImage.setVisibility(View.INVISIBLE);
                backgroundImage.setVisibility(View.INVISIBLE);
            }
            if (!started) {
                started = true;
            }
            // Playback starts or stays paused by the user's choice; the loading layout hides on
            // the first frame and onEnded moves on.
            setPlayerState(isPlaying.get());
            this.currentItem = this.nextItem;
        } catch (Exception e) {
            logger.error("Exception on runPhoto2Video, ex = " + e);
        }
    }

    private void transitionVideoToPhoto(AlbumItem currentItem, AlbumItem nextItem) {
        try {
            // The video is stopped and hidden before the photo path, which shows the image views
            // again.
            player.stopPlayback();
            player.setVisibility(View.INVISIBLE);
            foregroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            transitionPhotoToPhoto(currentItem, nextItem);
        } catch (Exception e) {
            logger.error("Exception on runVideo2Photo, ex = " + e);
        }
    }

    private void transitionVideoToVideo(AlbumItem currentItem, AlbumItem nextItem) {
        try {
            // The player stays visible and only its media item is swapped.
            player.setMediaItem(MediaItem.fromUri(nextItem.file.getAbsolutePath()));
            player.setAngle(MirrorApplication.getInstance().getAngle());
            setPlayerState(isPlaying.get());
            this.currentItem = this.nextItem;
        } catch (Exception e) {
            logger.error("Exception on runVideo2Video, ex = " + e);
        }
    }

    private void setPlayerState(boolean isPlay) {
        logger.info("setPlayerState - isPlay = " + isPlay);
        if (isPlay) {
            player.startPlayback();
        } else {
            player.pausePlayback();
        }
    }

    @Override
    public void onEnded() {
        logger.info("onVideoEnd");
        // A finished video moves on with no delay; run still waits if the user has paused.
        scheduleNext(true);
    }

    @Override
    public void onError(PlaybackException error) {
        logger.error("onVideoError; error = " + error);
        // Each failed item counts once. With 3 items, the third distinct failure gives 3 ≥ 3 and
        // shows the error dialog; before that the next item is tried. albumItems shrinks when a
        // volume is removed, so the limit drops with it.
        if (!failedItems.contains(currentItem)) {
            failedItems.add(currentItem);
        }
        if (failedItems.size() >= albumItems.size()) {
            showPlaybackError();
        } else {
            scheduleNext(true);
        }
    }

    private void showPlaybackError() {
        if (!playbackFailed) {
            playbackFailed = true;
            DialogUtil.showInfoDialog(R.string.tip_failed_play_video, AlbumShowWithVideoActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing the dialog ends the screen.
                    playbackFailed = false;
                    setLoadingVisible(false);
                    finish();
                }
            });
        }
    }

    @Override
    public void onApplied() {
        // Sent through runOnUiThread so the view changes happen on the UI thread whichever thread
        // calls back.
        runOnUiThread(() -> finishTransition());
    }

    @Override
    public void onLoaded() {
        // Once the next image has loaded it becomes the current item and the loading layout hides.
        runOnUiThread(() -> advanceToNext());
    }

    /**
     * The value must be an Integer for show time and an OrderMode for order mode, or the
     * cast throws. A new order rebuilds the source from the current item list.
     */
    @Override
    public void onSettingChanged(String key, Object settingValue) {
        if (key.equals(AlbumSettingManager.showTimeKey)) {
            photoDurationMs.set((int) settingValue);
        } else if (key.equals(AlbumSettingManager.orderModeKey)) {
            itemSource.set(((OrderMode) settingValue).getOrder(albumItems));
        }
    }

    private void setLoadingVisible(boolean isVisible) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void scheduleNext(boolean immediate) {
        nextItem = itemSource.get().getNextFile();
        if (nextItem != null) {
            // The delay is 0 for an immediate step or before the first item, otherwise the show
            // time: with 2000 ms, run fires 2 s after a photo transition finishes. Posting on
            // foregroundImage lets onDestroy cancel it, and an empty source ends the screen.
            foregroundImage.postDelayed(this, immediate || currentItem == null ? 0 : photoDurationMs.get());
        } else {
            finish();
        }
    }


    private void advanceToNext() {
        currentItem = nextItem;
        setLoadingVisible(false);
    }

    private void finishTransition() {

        setLoadingVisible(false);
        this.isSwitching = false;
    }

    @Override
    public void onFinished() {
        // A finished photo transition leads to the next item after the show time, or marks it
        // pending while paused.
        tryScheduleNext(false);
    }

    @Override
    public void onFirstFrameRendered() {
        logger.info("onVideoLoaded");
        // The first rendered frame of a video hides the loading layout.
        setLoadingVisible(false);
    }

    private void applyScaleType(ImageEffect.ScaleType scaleType) {
        // Maps each ImageEffect scale type to the player's own scale code, so videos follow the
        // same key switch as photos.
        switch (scaleType) {
            case fitCenter: {
                player.setScaleType(1);
                break;
            }
            case cropCenter: {
                player.setScaleType(3);
                break;
            }
            case fitXY: {
                player.setScaleType(0);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean shouldRotateContent() {
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            try {
                // Playback is stopped before the player is released and the field cleared.
                if (player.isPlaying()) {
                    player.stopPlayback();
                }
                player.release();
                player = null;
            } catch (Exception e) {
                logger.error("Exception on release mRotationExoplayer; ex = " + e);
            }
        }
        // Listeners are removed and the pending post cancelled, so the setting, volume and
        // scheduled callbacks stop targeting this screen.
        if (albumController != null) {
            albumController.removeListener(this);
        }
        VolumeManager.getInstance().removeVolumeListener(this);
        if (foregroundImage != null) {
            foregroundImage.removeCallbacks(this);
        }
        if (currentTransition != null) {
            currentTransition.stop();
            currentTransition.recycle();
        }
        try {
            // Focus is given up with the same API used to request it: an AudioFocusRequest from
            // Android 8.0 (API 26), the listener form before that.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (this.audioManager != null && this.audioFocusRequest != null) {
                    this.audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
                }
            } else if (this.audioManager != null && audioFocusListener != null) {
                this.audioManager.abandonAudioFocus(audioFocusListener);
            }
        } catch (Exception ex) {
            logger.error("Exception on onDestroy; ex = " + ex);
        }

    }

    private void showToast(int message) {
        // All play and pause toasts share one key.
        ToastUtil.getInstance().showKeyedToast("KEY_TOAST_PLAY_PAUSE", message, this);
    }

    @Override
    public void onVolumeRemoved(String path, boolean isUsingVolume) {
        logger.info("OnVolumeRemoved; path = " + path + "; isUsingVolume = " + isUsingVolume);

        // The message fills [DEVICE_PATH] with the removed path. Items whose absolute path starts
        // with it are dropped, walking backwards so a removal does not shift indices not yet
        // visited.
        DialogUtil.showInfoDialog(getString(R.string.tip_usb_device_removed) + "\n" + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", path), this, null);
        try {
            AlbumItem item;
            for (int i = albumItems.size() - 1; i >= 0; i--) {
                item = albumItems.get(i);
                if (item.getFile().getAbsolutePath().startsWith(path)) {
                    albumItems.remove(i);
                }
            }
        } catch (Exception e) {
            logger.error("Exception on OnVolumeRemoved; ex = " + e);
        }
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        logger.info("onPlayingStateChanged isPlaying: " + isPlaying + "; mIsPlaying = " + this.isPlaying.get());
        // When the player's own state differs from the user's choice, the choice is applied again;
        // a player that starts while paused is paused back.
        if (isPlaying != this.isPlaying.get()) {
            setPlayerState(this.isPlaying.get());
        }
    }

    private void tryScheduleNext(boolean isStart) {
        // pendingPlay is cleared only when the advance is actually scheduled.
        if (isPlaying.get()) {
            scheduleNext(isStart);
            pendingPlay = false;
        } else {
            pendingPlay = true;
        }
    }

    private static void handleAudioFocus(int focusChange) {
    }

    private void requestAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From Android 8.0, focus is asked through an AudioFocusRequest for media music
                // playback without delayed gain; earlier versions use the stream-based call. The
                // result is not checked.
                audioFocusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA).setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAcceptsDelayedFocusGain(false).setOnAudioFocusChangeListener(audioFocusListener).build();

                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            logger.error("Exception on stopOtherAppAudios; ex = " + e);
        }
    }
}
