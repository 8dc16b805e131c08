/*
 * Shows a full-screen sequence of cloud photos and videos that initData builds from
 * CloudItemManager folders, either as a timed slideshow when the intent asks for auto-play or
 * stepped by hand with the D-pad. initData fills mediaItems, orders it or finds the requested
 * start item, and requests audio focus. onResume then calls playItemAt, which either decodes a
 * photo on a worker thread and hands it to showPhoto on the UI thread, or loads the file into the
 * RotationExoplayer. In auto-play, advanceRunnable moves past photos and the player's onEnded and
 * onError callbacks move past videos. A static flag keeps one viewer at a time, and up/down keys
 * cycle the scale mode shared by photos and video.
 */
package com.obtazo.swiftlink.mirror.tv.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import app.analytics.AnalyticsManager;
import app.device.CloudFolder;
import app.device.CloudItemManager;
import app.effect.ImageEffect;
import app.util.ToastUtil;
import app.util.TransferEvent;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

import com.obtazo.swiftlink.mirror.analytics.model.EventCloudItemAutoPlayInfo;
import com.obtazo.swiftlink.mirror.analytics.model.EventCloudItemMoreInfo;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumItem;
import com.obtazo.swiftlink.mirror.tv.album.AlbumSettingManager;
import com.obtazo.swiftlink.mirror.tv.album.RotationExoplayer;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;

import androidx.media3.common.PlaybackException;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives removed-storage notices as a VolumeListener and end-of-video and error callbacks as a
 * RotationExoplayer.VideoListener; those callbacks drive auto-advance.
 */
public class CloudItemDisplayActivity extends BaseActivity2 implements VolumeListener, RotationExoplayer.VideoListener {
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    /**
     * Kept in a field so that onDestroy can abandon focus with the same listener object that
     * requestAudioFocus registered on pre-O devices.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        onAudioFocusChanged(focusChange);
    };
    int screenWidth;
    int screenHeight;
    private RelativeLayout loadingLayout;
    /**
     * Holds only Photo and Video items built in initData, possibly shuffled or reversed in
     * auto-play; currentIndex and lastVideoIndex are positions in this list.
     */
    List<AlbumItem> mediaItems;
    /**
     * Collects items whose playback failed during auto-play; once it holds as many entries as
     * mediaItems, onError stops advancing and shows a final error.
     */
    List<AlbumItem> shownItems = new ArrayList<>();
    int currentIndex = 0;
    private Logger logger = Logger.getLogger("CloudItemDisplayActivity");
    /**
     * Screen width divided by height, set in initData; for example 1920 by 1080 gives about 1.78.
     * switchScaleMode compares it with 1.
     */
    float aspectRatio = 1;
    boolean isVideo = false;
    @Override
    protected boolean shouldRotateContent() {
        return false;
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {

    }

    private static void onAudioFocusChanged(int result) {
    }

    @Override
    public void onFirstFrameRendered() {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_meida_item_display;
    }

    /**
     * Overwritten in initData by the isAutoPlayNext extra, which defaults to false there.
     */
    boolean autoPlayNext = true;
    /**
     * Index of the last video loaded. When playItemAt lands on the same index again, for example
     * from onResume, the player replays instead of loading the media item afresh.
     */
    private int lastVideoIndex = -1;
    private boolean usingExoPlayer = false;
    /**
     * Photo display time before advanceRunnable fires; initData replaces it with the
     * AlbumSettingManager show time.
     */
    private int imageDurationMs = 5000;

    /**
     * Resolves the requested index through findPlayableIndex, searching backward only for
     * "Previous", and stores the result in currentIndex. It then starts a photo decode or loads a
     * video. An out-of-range index does nothing, no playable item in the list finishes the
     * activity, and any exception is only logged.
     */
    private void playItemAt(int index, String changedWay) {

        try {
            if (locked) return;
            if (index >= 0 && index < mediaItems.size()) {
                // For example, with five items where index 2 is missing and changedWay is
                // "Previous", a request for 2 resolves to 1; with "Next" it resolves to 3.
                int targetIndex = findPlayableIndex(index, TextUtils.equals(changedWay, "Previous"));
                if (targetIndex >= 0) {
                    currentIndex = targetIndex;
                    AlbumItem album = mediaItems.get(targetIndex);
                    // If this check fails, nothing is shown, but currentIndex has already moved to
                    // targetIndex.
                    if (album != null && album.getFile() != null && album.getFile().exists()) {

                        // infoReported starts true and is cleared on the first report, so the
                        // item-details event is queued at most once per activity, and only in
                        // manual mode.
                        if (!autoPlayNext&&infoReported) {

                            CloudFolder folder = album.getMediaExtra();
                            if (folder!=null){
                                infoReported = false;
                                String mimeType = folder.getMimeType();
                                String fileName = folder.getFileName();
                                long size = folder.getSize();
                                int width = folder.getWidth();
                                int height = folder.getHeight();
                                EventCloudItemMoreInfo eventCloudItemMoreInfo = new EventCloudItemMoreInfo(mimeType,fileName,size,width,height);
                                AnalyticsManager.getInstance().queueEvent(eventCloudItemMoreInfo.toJson(), NeroMessage.EVENT_CLICK_IN_DIGITAL_SIGNAGE);
                            }
                        }

                        if (album.getMediaType() == AlbumFileManager.MediaType.Photo) {

                            isVideo = false;


                            // In landscape the app's saved scale mode (1, 2 or 3) replaces
                            // scaleMode before decoding. Other values, or portrait, keep the
                            // current scaleMode.
                            if (!(MirrorApplication.getInstance().isPortrait())) {
                                // 根据当前缩放模式决定 scaleMode
                                int curModel = MirrorApplication.getInstance().getScaleMode();
                                switch (curModel) {
                                    case 1: // fitCenter
                                        scaleMode = ImageEffect.ScaleType.fitCenter;
                                        break;
                                    case 2: // fitXY
                                        scaleMode = ImageEffect.ScaleType.fitXY;
                                        break;
                                    case 3: // cropCenter
                                        scaleMode = ImageEffect.ScaleType.cropCenter;
                                        break;
                                }
                            }


                            // 异步解码图片
                            new Thread(() -> decodePhotoAsync(album)).start();
                            // The photo only appears later, when decodePhotoAsync posts back to
                            // the UI thread. The slideshow timer is armed there, in showPhoto, not
                            // here.
                            return;
                        } else if (album.getMediaType() == AlbumFileManager.MediaType.Video) {
                            // Cancels any pending photo advance so that the slideshow timer cannot
                            // cut this video short.
                            handler.removeCallbacks(advanceRunnable);
                            photoView.setVisibility(View.GONE);
                            videoPlayer.setVisibility(View.VISIBLE);
                            isVideo = true;

                            // Same index as the last loaded video, so the existing media is
                            // restarted rather than set again.
                            if (lastVideoIndex == currentIndex) {
                                videoPlayer.replay();
                            } else {
                                try {
                                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                                        loadingLayout.setVisibility(View.GONE);
                                    }
                                    final Uri vUri = Uri.fromFile(album.getFile());
                                    final MediaItem mediaItem = MediaItem.fromUri(vUri);
                                    videoPlayer.setMediaItem(mediaItem);
                                    // Angle is applied before the scale mode so that both hold for
                                    // the newly set media item.
                                    videoPlayer.setAngle(MirrorApplication.getInstance().getAngle());
                                    if (!(MirrorApplication.getInstance().isPortrait())){
                                        applyRotationMode(MirrorApplication.getInstance().getScaleMode());  // 应用当前的旋转和缩放模式
                                    }
                                } catch (Exception ex){
                                    // A load failure only clears playable and logs. lastVideoIndex
                                    // below is still updated to this index.
                                    playable = false;
                                    logger.info("start video error :" + ex.getMessage());
                                }

                            }
                            lastVideoIndex = currentIndex;
                            return;
                        }
                    }
                } else{
                    // Reached when findPlayableIndex searched the whole list without finding a
                    // playable file.
                    finish();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on DisplayItem, ex = " + ex.getMessage());
        }
    }

    // 用于图片显示，保证在UI线程更新
    private void showPhoto(BitmapDrawable bitmapDrawable) {
        // Runs on the UI thread only. It hides the loader, then pauses the video player and makes
        // it INVISIBLE so the photo is the only visible content.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
        photoView.setImageDrawable(bitmapDrawable);
        photoView.setVisibility(View.VISIBLE);
        if (videoPlayer != null) {
            videoPlayer.pausePlayback();
            videoPlayer.setVisibility(View.INVISIBLE);
        }
        // Removing before posting leaves at most one pending advance, even if photos are shown in
        // quick succession.
        handler.removeCallbacks(advanceRunnable);
        // With a single item or in manual mode the photo stays until a key press moves on.
        if (autoPlayNext && !singleItem) {
            handler.postDelayed(advanceRunnable, imageDurationMs);
        }
    }

    // 异步解码图片
    private void decodePhotoAsync(AlbumItem album) {
        // Runs on a worker thread. It decodes with the scaleMode, screen size and app angle
        // current at the time of the call.
        BitmapDrawable bitmapDrawable = ImageEffect.loadScaledDrawable(
                album.getFile(),
                scaleMode,
                screenWidth,
                screenHeight,
                this,
                MirrorApplication.getInstance().getAngle()
        );
        runOnUiThread(() -> {
            // By the time decoding ends the activity may be paused, a video may be playing, or the
            // user may have moved on. The result is shown only if this exact item (compared by
            // reference) is still current.
            if (resumed && !isVideo && mediaItems.get(currentIndex) == album) showPhoto(bitmapDrawable);
        });
    }

    /**
     * Swaps the drawable without touching visibility or the slideshow timer, so a scale change
     * does not reset the photo's display time.
     */
    private void updatePhotoDrawable(BitmapDrawable bitmapDrawable) {
        photoView.setImageDrawable(bitmapDrawable);
    }

    /**
     * Same decode as decodePhotoAsync, used after a scale change. Its result is applied without
     * the staleness check that decodePhotoAsync uses.
     */
    private void reloadPhoto(AlbumItem album) {
        BitmapDrawable bitmapDrawable = ImageEffect.loadScaledDrawable(
                album.getFile(),
                scaleMode,
                screenWidth,
                screenHeight,
                this,
                MirrorApplication.getInstance().getAngle()
        );
        runOnUiThread(() -> updatePhotoDrawable(bitmapDrawable));
    }

    /**
     * Created while the activity is constructed on the main thread, so its callbacks run on the
     * main looper.
     */
    private Handler handler = new Handler();
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            // Conditions are checked again when the timer fires, not only when it was posted.
            if (autoPlayNext && !singleItem) {
                playNext();
            }
        }
    };


    private void playNext() {

        // Wraps to the start: with four items, index 3 goes to 0. isVeryFirst ends up false only
        // when the list has one item, because the next index then equals the current one.
        int nextIndex = (currentIndex + 1) % mediaItems.size();
        isVeryFirst = currentIndex != nextIndex;
        playItemAt(nextIndex, "Next");
    }

    private boolean playable = true;
    boolean shouldResumePlayback = false;

    private void playPrevious() {
        // Adding the size keeps the modulo non-negative: index 0 of four items gives (0 - 1 + 4) %
        // 4 = 3.
        int prevIndex = (currentIndex - 1 + mediaItems.size()) % mediaItems.size();
        isVeryFirst = currentIndex != prevIndex;
        playItemAt(prevIndex, "Previous");
    }

    String cloudAccountKey;

    @Override
    public void onVolumeRemoved(String volumePath, boolean curVolume) {
        // Reacts only when the removed volume is the current one, and then only shows a dialog
        // with the path in place of the placeholder. Playback is not stopped here.
        if (!curVolume)
            return;
        DialogUtil.showInfoDialog(getString(R.string.tip_usb_device_removed)
                + "\n" + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", volumePath), this, null);
    }

    float videoScale = 1;

    // 用于切换模式的函数
    private void applyRotationMode(int mode) {

       // Maps the app's mode 1, 2 or 3 to an image ScaleType and a video scale code (1 fit, 0
       // fill, 3 crop). Any other mode returns without changing anything. Photos pick up the new
       // scaleMode on their next decode.
       int curModel = mode;

        // 设置scaleType
        ImageEffect.ScaleType type = ImageEffect.ScaleType.fitCenter;
        int videoType = 1;

        switch (curModel) {
            case 1:
                videoType = 1;
                type = ImageEffect.ScaleType.fitCenter;
                break;
            case 2:
                videoType = 0;
                type = ImageEffect.ScaleType.fitXY;
                break;
            case 3:
                videoType = 3;
                type = ImageEffect.ScaleType.cropCenter;
                break;
            default:
                return;
        }
        scaleMode = type;

        // 应用模式到视频
         videoPlayer.setScaleType(videoType);
    }

    /**
     * 强制设置为 fitCenter 模式，用于元素切换时
     */
    private void resetToFitCenter() {
        // Used before manual next or previous so each new item starts at aspect fit. In landscape,
        // playItemAt then replaces scaleMode with the app's saved mode for photos, and
        // applyRotationMode does the same for a newly loaded video.
        scaleMode = ImageEffect.ScaleType.fitCenter;
        scaleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        videoPlayer.setScaleType(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(TransferEvent requestEvent) {
        // Delivered on the main thread, and ignored unless this activity is the app's current one.
        // A Start transfer event closes the viewer.
        if (!MirrorApplication.getInstance().isCurrentActivity(this))
            return;
        if (requestEvent == TransferEvent.Start)
            finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes center and the four D-pad directions even when they do nothing; every other key
        // goes to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Center toggles play and pause for videos only; on a photo the key is swallowed.
                if (isVideo && videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pausePlayback();
                        // 防抖动和初始化判断：pauseToastShown 初始为 false，第一次调用显示；后续通过时间防抖
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - lastToggleTime;
                        // pauseToastShown is false after a pause and true after a play, so a pause
                        // that follows a play always shows its toast. The 500 ms window only
                        // matters when the same action repeats, and then it suppresses the toast
                        // if the last one was shown less than 500 ms ago.
                        if ((pauseToastShown || timeDiff > 500)) { // 500ms 防抖动
                            lastToggleTime = currentTime;
                            ToastUtil.getInstance().showShortTextToast(getString(R.string.pause), this);
                        }
                        pauseToastShown = false; // 更新状态：下次调用显示 toast
                    } else {
                        videoPlayer.startPlayback();
                        // 防抖动和初始化判断
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - lastToggleTime;
                        // Mirrors the pause case: the first press, or a play after a pause, always
                        // shows the toast.
                        if ((!pauseToastShown || timeDiff > 500)) { // 500ms 防抖动，初始 pauseToastShown=false 时显示
                            lastToggleTime = currentTime;
                            ToastUtil.getInstance().showShortTextToast(getString(R.string.play), this);
                        }
                        pauseToastShown = true; // 更新状态：下次调用显示 toast
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                // In auto-play, left and right are consumed but do nothing, so the slideshow order
                // is not disturbed.
                if (!autoPlayNext) {
                    resetToFitCenter();  // 重置为 fitCenter
                    playNext();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                if (!autoPlayNext) {
                    resetToFitCenter();  // 重置为 fitCenter
                    playPrevious();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                // Up cycles the scale mode forward and down cycles it backward.
                switchScaleMode(true);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                switchScaleMode(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private int rotationCounter = 0;
    private boolean infoReported = true;
    private long lastToggleTime = 0; // 上次切换时间戳（毫秒）
    private boolean pauseToastShown = false; // 暂停 toast 是否已显示过（用于初始化判断）

    /**
     * Returns the given index if its file is playable. Otherwise it steps one item at a time in
     * the chosen direction, wrapping around, and returns the first playable index, or -1 after a
     * full circle. Unplayable items are marked with setExists(false), so later searches reject
     * them through isExists without touching the file. The parameter shadows the currentIndex
     * field.
     */
    public int findPlayableIndex(int currentIndex, boolean backward) {
        if (currentIndex < 0 || currentIndex >= mediaItems.size()) return -1;

        // 当前索引就可播放
        AlbumItem album = mediaItems.get(currentIndex);
        boolean playable = false;
        if (album != null && album.getFile() != null && album.isExists()) {
            playable = isPlayableFile(album.getFile());
            if (!playable) album.setExists(false);
        } else playable = false;
        if (playable) return currentIndex;

        // 不可播放 → 从下一个/上一个开始找
        int start = backward ? currentIndex - 1 + mediaItems.size() : currentIndex + 1;

        int i = start;
        while (true) {
            // Forward from the last of five items gives 5 % 5 = 0, so the search continues at the
            // front.
            i = i % mediaItems.size();

            // Stopping on return to the start index guarantees the loop ends even when no item is
            // playable.
            if (currentIndex == i) break; // 循环一圈没找到

            // 再次检查下一个索引
            album = mediaItems.get(i);

            if (album != null && album.getFile() != null && album.isExists()) {
                playable = isPlayableFile(album.getFile());
                if (!playable) album.setExists(false);
            } else playable = false;

            if (playable) {
                return i;
            }

            // 继续移动
            if (backward) i = i - 1 + mediaItems.size();
            else i = i + 1;
        }

        return -1; // 没找到可播放项
    }
    /**
     * A file counts as playable when it exists and VolumeManager still reports the volume that
     * holds it. Any exception counts as not playable.
     */
    public boolean isPlayableFile(File file) {
        if (file == null) return false;

        try {
            // 1) 文件是否存在
            if (!file.exists()) return false;

            // 2) 分区是否仍存在（例如 USB 被拔掉）
            if (!VolumeManager.getInstance().isVolumeExist(file)) return false;

            if (file.length() < 0) return false;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // 控制缩放模式切换
    private void switchScaleMode(boolean forward) {


        // For a video, the key is ignored when videoScale and aspectRatio sit on particular sides
        // of 1. At a rotationCounter multiple of 180, landscape blocks when both are above or both
        // below 1, and portrait blocks when they sit on opposite sides. Otherwise the two tests
        // swap. A videoScale of exactly 1 never blocks.
        if (rotationCounter % 180 == 0) {
            if (isVideo && (MirrorApplication.getInstance().isPortrait()) && (((videoScale > 1 && aspectRatio < 1) || (videoScale < 1 && aspectRatio > 1)))) {
                return;
            }
            if (isVideo && (!MirrorApplication.getInstance().isPortrait()) && (((videoScale > 1 && aspectRatio > 1) || (videoScale < 1 && aspectRatio < 1)))) {
                return;
            }
        } else {
            if (isVideo && (!MirrorApplication.getInstance().isPortrait()) && (((videoScale > 1 && aspectRatio < 1) || (videoScale < 1 && aspectRatio > 1)))) {
                return;
            }
            if (isVideo && (MirrorApplication.getInstance().isPortrait()) && (((videoScale > 1 && aspectRatio > 1) || (videoScale < 1 && aspectRatio < 1)))) {
                return;
            }
        }


        if (locked) return;

        // Forward cycles fitCenter, then fitXY, then cropCenter, then back to fitCenter; backward
        // runs the same cycle in reverse.
        if (forward) {
            switch (scaleMode) {
                case fitCenter:
                    scaleMode = ImageEffect.ScaleType.fitXY;
                    break;
                case fitXY:
                    scaleMode = ImageEffect.ScaleType.cropCenter;
                    break;
                case cropCenter:
                    scaleMode = ImageEffect.ScaleType.fitCenter;
                    break;
            }
        } else {
            switch (scaleMode) {
                case fitCenter:
                    scaleMode = ImageEffect.ScaleType.cropCenter;
                    break;
                case fitXY:
                    scaleMode = ImageEffect.ScaleType.fitCenter;
                    break;
                case cropCenter:
                    scaleMode = ImageEffect.ScaleType.fitXY;
                    break;
            }
        }
        // Uses the same video scale codes as applyRotationMode (1 fit, 0 fill, 3 crop) and
        // announces the new mode in a toast.
        switch (scaleMode) {
            case fitCenter:
                ToastUtil.getInstance().showShortToast(R.string.Aspect_Fit, this);
                scaleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                videoPlayer.setScaleType(1);
                break;
            case fitXY:
                ToastUtil.getInstance().showShortToast(R.string.Scale_to_Fill, this);
                scaleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                videoPlayer.setScaleType(0);
                break;
            case cropCenter:
                ToastUtil.getInstance().showShortToast(R.string.Aspect_Fill, this);
                scaleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                videoPlayer.setScaleType(3);
                break;
        }

        // A decoded photo has the scale mode applied at decode time, so photos are decoded again
        // on a worker thread instead of only changing the view.
        if (!isVideo) {
            AlbumItem album = mediaItems.get(currentIndex);
            new Thread(() -> reloadPhoto(album)).start();
        }
    }


    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature only works before a content view is set, so these window calls come
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    private RotationExoplayer videoPlayer;
    AppCompatImageView photoView;
    ImageView scaleImageView;
    boolean singleItem = false;
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The static flag allows one viewer at a time, and a second one finishes immediately.
        // ownsInstance marks the instance that set the flag, so only that one clears it and
        // reactivates the app in onDestroy.
        if (isInstanceRunning) {
            finish();
            return;
        }
        isInstanceRunning = true;
        ownsInstance = true;
        loadingLayout = findViewById(R.id.loadingLayoutParent);
        scaleImageView = findViewById(R.id.playImageView);
        photoView = findViewById(R.id.imageView);
        videoPlayer = findViewById(R.id.media_item_display_exoplayer);
        videoPlayer.setVideoListener(this);
        videoPlayer.setPlayWhenReady(true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The cast makes this a float division; integer division would turn 1920 / 1080 into 1.
        aspectRatio = (float)screenWidth / screenHeight;

        VolumeManager.getInstance().addVolumeListener(this);

        Intent mIntent = getIntent();
        cloudAccountKey = mIntent.getStringExtra("cloud_account_key");
        String path = mIntent.getStringExtra("item_path");
        // item_path picks the start item in manual mode. Auto-play ignores it and starts at index
        // 0.
        autoPlayNext = mIntent.getBooleanExtra("isAutoPlayNext", false);
        imageDurationMs = AlbumSettingManager.getInstance().getShowTime();
        List<CloudFolder> volumeFolders = CloudItemManager.getInstance().getVolumeFolders();
        // Counts every folder entry, including entries later skipped as null or as neither photo
        // nor video.
        singleItem = volumeFolders.size() == 1;
        mediaItems = new ArrayList<>();
        try {
            for (CloudFolder file : volumeFolders) {

                if (file == null || file.getFile() == null) {
                    continue;
                }
                // <数据准备>......................................................................................................................

                AlbumItem album = new AlbumItem(file.getFile(), AlbumFileManager.MediaType.fromMimeType(file.getMimeType(), file.getFileName()), false, file);
                AlbumFileManager.MediaType mediaType = album.getMediaType();
                // Only photos and videos enter the list. Any other media type is dropped, so the
                // list can be shorter than the folder list.
                if (mediaType == AlbumFileManager.MediaType.Photo || mediaType == AlbumFileManager.MediaType.Video) {

                    mediaItems.add(album);
                }
            }
            if (autoPlayNext) {
                // Repeat is turned off only in auto-play, where onEnded advances to the next item.
                videoPlayer.setRepeatMode(false);
            }

        } catch (Exception ex) {
            logger.error("Error on init mAllFiles, ex = " + ex);
        }
        // </数据准备>......................................................................................................................

        if (mediaItems != null && mediaItems.size() > 0) {
            if (autoPlayNext) {

                 // The order setting applies only in auto-play: Random shuffles, Descending
                 // reverses, and any other mode keeps the folder order.
                 switch (AlbumSettingManager.getInstance().getOrderMode()) {
                     case Random:
                         Collections.shuffle(mediaItems);
                         break;
                     case Descending:
                         Collections.reverse(mediaItems);
                         break;
                     default:
                         break;
                 }
                currentIndex = 0;
            } else {
                boolean isFound = false;
                for (int i = 0; i < mediaItems.size(); i++) {
                    // The path match ignores case. If no item matches, the activity finishes
                    // without showing anything.
                    if (mediaItems.get(i).getFile() != null && mediaItems.get(i).getFile().getAbsolutePath().equalsIgnoreCase(path)) {
                        currentIndex = i;
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    playable = false;
                    finish();
                    return;
                }
            }


            // Focus is requested only once a non-empty list and a start index exist.
            requestAudioFocus();

            usingExoPlayer = false;
            if (autoPlayNext) {
                try {
                    int imageCount = 0;
                    int videoCount = 0;
                    for (CloudFolder cloudFolder: volumeFolders) {
                        // Counts come from all folder entries, not from mediaItems. A null MIME
                        // type throws, and the catch below then skips the event.
                        if (cloudFolder.getMimeType().toLowerCase().startsWith("video/")){
                            videoCount++;
                        }
                        else if (cloudFolder.getMimeType().toLowerCase().startsWith("image/")){
                            imageCount++;
                        }
                    }
                    if (imageCount > 0 || videoCount > 0) {
                        EventCloudItemAutoPlayInfo eventCloudItemAutoPlayInfo = new EventCloudItemAutoPlayInfo(imageCount, videoCount);
                        String jsonData = eventCloudItemAutoPlayInfo.toJson();
                        AnalyticsManager.getInstance().queueEvent(jsonData, NeroMessage.EVENT_PLAY_IN_DIGITAL_SIGNAGE);
                    }
                } catch (Exception ex) {
                    logger.error("Exception on collect cloud info, ex = " + ex.getMessage());
                }
            }
        }
        else {
            playable = false;
            finish();
        }
    }

    /**
     * On O and later it builds and keeps the AudioFocusRequest so onDestroy can abandon the same
     * request; older versions use the stream-based call. The result is only logged, and playback
     * does not depend on it.
     */
    private void requestAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = audioManager.requestAudioFocus((audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build()));
            } else
                result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            logger.info("stopOtherAppAudios result: " + result + "; " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        } catch (Exception ex) {
            logger.error("Exception on stopOtherAppAudios; ex = " + ex);
        }
    }


    @Override
    protected void onDestroy() {
        // Cancels the timer, releases and nulls the video player, unregisters the volume listener,
        // and abandons focus with the API that matches the one used to request it. It then
        // dismisses any error dialog.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(advanceRunnable);
        }
        if (ownsInstance) isInstanceRunning = false;
        if (usingExoPlayer && player != null) {
            try {
                if (player.isPlaying())
                    player.stop();
                player.release();
            } catch (Exception _ex) {
                logger.error("Exception on release player; ex = " + _ex);
            }
        }

        if (videoPlayer != null){
            videoPlayer.release();
            videoPlayer = null;
        }
        VolumeManager.getInstance().removeVolumeListener(this);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioManager != null && audioFocusRequest != null)
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else if (audioManager != null && audioFocusListener != null)
                audioManager.abandonAudioFocus(audioFocusListener);
        } catch (Exception ex) {
            logger.error("Exception on onDestroy; ex = " + ex);
        }
        // Undoes the setActive(false) from onResume, but only in the instance that owns the
        // single-viewer flag.
        if (ownsInstance) MirrorApplication.getInstance().setActive(true);
        try {
            if (errorDialog!=null)
                errorDialog.dismiss();
        } catch (Exception ignored) {
        }
    }


    private ExoPlayer player;
    boolean isVeryFirst = true;


    /**
     * Shared between the UI thread and the decode threads, which read it when a decode starts.
     */
    ImageEffect.ScaleType scaleMode = ImageEffect.ScaleType.fitCenter;
    @Override
    public void onError(PlaybackException error) {
        // In manual mode or with a single item, the error is shown and the viewer stays until the
        // dialog is dismissed. In auto-play the failed item is recorded and the list moves on. For
        // example, with three items the third distinct failure brings shownItems to 3, which shows
        // a final error that finishes on dismissal.
        if (singleItem || !autoPlayNext) {
            playable = false;
            showPlayError(false);
            logger.info("RotationExoplayer_error -> \nError Message: " + error);
            return;
        }
        if (mediaItems != null && currentIndex >= 0 && currentIndex < mediaItems.size()) {
            AlbumItem item = mediaItems.get(currentIndex);
            if (!shownItems.contains(item))
                shownItems.add(item);
            if (shownItems.size() >= mediaItems.size()) {
                playable = false;
                showPlayError(true);
                return;
            }
        }
        playNext();
    }

    Dialog errorDialog = null;
    boolean errorDialogShowing = false;


    /**
     * errorDialogShowing stops dialogs from stacking until a click clears it. The click finishes
     * the activity when asked to, or in single-item or manual mode.
     */
    private void showPlayError(boolean finishOnDismiss) {
        if (!errorDialogShowing) {
            errorDialogShowing = true;
            int msgResource;
            View.OnClickListener onClickListener;
            // The message follows the type of the current item; both branches otherwise act the
            // same.
            if (mediaItems.get(currentIndex).getMediaType() == AlbumFileManager.MediaType.Photo) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                msgResource = R.string.tip_failed_play_photo;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialogShowing = false;
                        if (finishOnDismiss || singleItem || mediaItems.size() == 1 || !autoPlayNext) {
                            CloudItemDisplayActivity.this.finish();
                        }
                    }

                };
            } else {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                msgResource = R.string.tip_failed_play_video;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialogShowing = false;
                        if (finishOnDismiss || singleItem || mediaItems.size() == 1 || !autoPlayNext) {
                            CloudItemDisplayActivity.this.finish();
                        }
                    }
                };
            }
            errorDialog = DialogUtil.showInfoDialog(msgResource, CloudItemDisplayActivity.this, onClickListener);
        }
    }

    @Override
    public void onEnded() {
        // Advances after a video only in auto-play with more than one item.
        if (!singleItem && autoPlayNext)
            playNext();
    }

    private boolean locked = false;
    private boolean resumed = false;

    @Override
    protected void onPause() {
        // Clearing resumed makes any photo decode still running discard its result, and the timer
        // is cancelled so nothing advances in the background.
        super.onPause();
        resumed = false;

        if (advanceRunnable != null) {
            handler.removeCallbacks(advanceRunnable);
        }
    }

    @Override
    protected void onResume() {
        // Replays the current item on each resume: a photo is decoded again, and a video is
        // replayed when lastVideoIndex already matches.
        super.onResume();
        resumed = true;
        MirrorApplication.getInstance().setActive(false);
        playItemAt(currentIndex, "OK");

        if (shouldResumePlayback) {
            try {
                if (player != null && !player.isPlaying())
                    player.play();
            } catch (Exception ex2) {
                logger.error("Exception on onResume - mPlayer.play(), ex = " + ex2);
            }
        }

    }

    /**
     * Static, so the flag is shared by every instance of this activity within the process.
     */
    private static boolean isInstanceRunning;
    private boolean ownsInstance = false;

    @Override
    protected void onStop() {
        // A video is paused on stop, not on pause, so it keeps playing while the activity is
        // partly covered.
        super.onStop();
        if (isVideo && videoPlayer != null) {
            videoPlayer.pausePlayback();
        }
    }
}
