/*
 * Full-screen viewer that steps through album items with the remote's D-pad. Photos are decoded on
 * a background thread into the image view, and videos play through the rotation-aware player view.
 * initData reads the launch extras, builds and orders the item list, finds the starting item,
 * takes audio focus and may start a looping background track for photo themes. Every onResume then
 * calls playItemAt, which skips unplayable entries, prepares one analytics event and shows the
 * item. Success or failure is reported at most once per navigation, from showPhoto,
 * onFirstFrameRendered or onError. A static flag keeps only one instance active, and only that
 * instance releases players, listeners and audio focus in onDestroy.
 */
package com.obtazo.swiftlink.mirror.tv.album;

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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.analytics.AnalyticsManager;
import app.effect.ImageEffect;
import app.util.FileUtils;
import app.util.ToastUtil;
import app.util.TransferEvent;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

import com.obtazo.swiftlink.mirror.analytics.model.EventFileItemMoreInfo;
import com.obtazo.swiftlink.mirror.analytics.model.EventShowAlbum;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.Activity.FileActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.media3.common.PlaybackException;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives storage-removal notices through VolumeListener, and player callbacks through
 * VideoListener (onError, onEnded, onFirstFrameRendered, onPlayingChanged).
 */
public class MediaItemDisplayActivity extends BaseActivity2 implements VolumeListener, RotationExoplayer.VideoListener {
    ImageView playImageView;
    @Override
    protected boolean shouldRotateContent() {
        return false;
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onVolumeRemoved(String devicePath, boolean deviceRemoved) {
        if(!deviceRemoved)
            return;
        int tipResId = R.string.tip_usb_device_removed;
        String message = getString(tipResId);
        tipResId = R.string.tip_usb_device_removed_path;
        String pathPattern = getString(tipResId);
        pathPattern = pathPattern.replace("[DEVICE_PATH]", devicePath);
        message = message + "\n" + pathPattern;

        DialogUtil.showInfoDialog(message, this, null);
    }

    /**
     * Returns startIndex if that item is playable. Otherwise it walks the list in a circle in the
     * chosen direction and returns the first playable index, or -1 when startIndex is out of range
     * or nothing is playable. Items that fail the check are marked as not existing, so later scans
     * reject them without touching the file. Example: size 5, start 0, backward visits 4, 3, 2, 1
     * and stops when it comes back to 0.
     */
    public int findPlayableIndex(int startIndex, boolean searchBackward) {
        if (startIndex >= 0 && startIndex < mediaItems.size()) {
            AlbumItem current = mediaItems.get(startIndex);
            boolean isCurrentPlayable;
            if (current != null && current.getFile() != null && current.isExists()) {
                isCurrentPlayable = isPlayableFile(current.getFile());
                if (!isCurrentPlayable) {
                    current.setExists(false);
                }
            } else {
                isCurrentPlayable = false;
            }
            if (isCurrentPlayable) {
                return startIndex;
            }
            int index = startIndex;
            while (true) {
                if (searchBackward) {
                    // Adding size before the modulo keeps the index non-negative, because Java's %
                    // keeps the sign of a negative left operand: (0 - 1 + 5) % 5 = 4.
                    index = (index - 1 + mediaItems.size()) % mediaItems.size();
                } else {
                    index = (index + 1) % mediaItems.size();
                }
                // Reaching startIndex again means every other index was checked once, which ends
                // the loop.
                if (startIndex == index) {
                    break;
                }
                AlbumItem candidate = mediaItems.get(index);
                boolean isCandidatePlayable;
                if (candidate != null && candidate.getFile() != null && candidate.isExists()) {
                    isCandidatePlayable = isPlayableFile(candidate.getFile());
                    if (!isCandidatePlayable) {
                        candidate.setExists(false);
                    }
                } else {
                    isCandidatePlayable = false;
                }
                if (isCandidatePlayable) {
                    return index;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * True only for a non-null file that exists and whose volume VolumeManager still reports. Any
     * exception during the checks yields false.
     */
    public boolean isPlayableFile(File mediaFile) {
        boolean playable = false;
        try {
            if (mediaFile != null && mediaFile.exists() && VolumeManager.getInstance().isVolumeExist(mediaFile)
                && mediaFile.length() >= 0) {
                playable = true;
            }
        } catch (Exception e) {
        }

        return playable;
    }

    @Override
    public void onError(PlaybackException error) {
        // A single item, a photo theme, or auto-advance being off ends at the failure dialog with
        // result FAIL. Otherwise the failed entry is recorded and playback moves on.
        if(isOnlyOne || !isVideoTheme || !isAutoPlayNext){
            playSucceeded = false;
            showPlayFailedDialog(false);
            logger.info("RotationExoplayer_error -> \nError Message: " + error);
            reportResult(EventFileItemMoreInfo.FAIL);
        } else {
            // The bounds check guards the list access when onError fires with an index outside the
            // list.
            if(mediaItems != null && currentIndex>=0 && currentIndex<mediaItems.size()){
                AlbumItem currentItem = mediaItems.get(currentIndex);
                //记录失败的条目
                if(!playedItems.contains(currentItem)){
                    // The contains check keeps duplicates out, so the size counts distinct failed
                    // items. Once it reaches the list size, every item has failed, and the dialog
                    // is shown with playNextFailed true so its click finishes the activity instead
                    // of advancing.
                    playedItems.add(currentItem);
                }
                //是否遍历完所有的条目
                if(playedItems.size() >= mediaItems.size()){
                    playSucceeded = false;
                    showPlayFailedDialog(true);
                    return;
                }
            }
            playNext();

        }
    }

    AppCompatImageView photoView;
    /**
     * Items stepped through by currentIndex. It is set in initData and stays null if the query
     * throws.
     */
    List<AlbumItem> mediaItems;
    /**
     * Display size in pixels, used as the target size for photo decoding.
     */
    int viewWidth, viewHeight;
    private RelativeLayout mediaLayout;
    private RotationExoplayer player;
    /**
     * Shared across all instances, so a second launch can see that one is already showing.
     * ownsInstance marks the instance that set it, so that only this one clears it in onDestroy.
     */
    private static boolean activeInstance = false;
    private boolean ownsInstance = false;
    String albumKey;
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    private View loadingLayout;
    private RelativeLayout loadingContainer;
    private ExoPlayer exoPlayer;

    /**
     * Items that failed during auto-advance. It is only ever added to here and never cleared.
     */
    List<AlbumItem> playedItems = new ArrayList<>();
    int currentIndex = 0;
    private Logger logger = Logger.getLogger("MediaItemDisplayActivity");
    /**
     * Display width divided by height, for example 1920 / 1080 ≈ 1.78. switchScaleMode uses it to
     * decide whether to ignore a scale key.
     */
    float aspectRatio = 1f;
    boolean isVideoPlaying = false;
    boolean isOnlyOne = false;
    boolean isVideoTheme = true;
    boolean isAutoPlayNext = true;
    /**
     * Index last loaded into the video player. Returning to the same index replays the video
     * instead of loading it again.
     */
    private int lastVideoIndex = -1;
    /**
     * Value of the "from" extra. 0 selects album events and AlbumActivity's flag, 1 selects
     * file-item events and FileActivity's flag, and any other value reports nothing.
     */
    private int fromSource = 0;
    /**
     * True when a separate background-music player may run alongside photos.
     */
    private boolean usesExoPlayer = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android needs requestWindowFeature before any content view exists, so the window flags
        // are set ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().addFlags(flag);
        final int flagKeepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flagKeepScreenOn);
        super.onCreate(savedInstanceState);
    }

    private static void onAudioFocusChanged(int focusChange) {}

    /**
     * Kept in a field so that the same listener object passed when requesting focus can be passed
     * to abandonAudioFocus.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener =
        focusChange -> onAudioFocusChanged(focusChange);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An instance that finished early because another one was active returns here, so it
        // leaves the shared flag and the other instance's resources alone.
        if (!ownsInstance) {
            return;
        }
        activeInstance = false;
        // Stops and releases the background music player created in initData.
        if (usesExoPlayer && exoPlayer != null) {
            try {
                if (exoPlayer.isPlaying()) {
                    exoPlayer.stop();
                }
                exoPlayer.release();
            } catch (Exception e) {
                logger.error("Exception on release player; ex = " + e);
            }
        }

        if (player != null) {
            player.release();
            player = null;
        }
        VolumeManager.getInstance().removeVolumeListener(this);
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
            logger.error("Exception on onDestroy; ex = " + e);
        }

        // Undoes the setActive(false) made in onResume.
        MirrorApplication.getInstance().setActive(true);

        try {
            // Closes any failure dialog still showing before the window goes away.
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * EventBus delivers this on the main thread. It is ignored unless this activity is the current
     * one, and a transfer Start closes the viewer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(TransferEvent event) {
        if (!MirrorApplication.getInstance().isCurrentActivity(this)) {
            return;
        }

        if (event == TransferEvent.Start) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                resetToFitCenter();
                playPrevious();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                resetToFitCenter();
                playNext();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                switchScaleMode(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchScaleMode(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if(isVideoPlaying){
                    if(player!=null){
                        if(player.isPlaying()){
                            player.pausePlayback();
                            // pausedByKey flips on each toggle. A toast shows when the previous
                            // toggle was the opposite action or more than 500 ms have passed since
                            // the last toast, so quick repeats of the same action stay quiet.
                            if(pausedByKey || System.currentTimeMillis()-lastKeyTime >500){
                                lastKeyTime = System.currentTimeMillis();
                                ToastUtil.getInstance().showShortTextToast(getString(R.string.pause), this);
                            }
                            pausedByKey = false;
                        } else {
                            player.startPlayback();
                            if(!pausedByKey || System.currentTimeMillis()-lastKeyTime >500){
                                lastKeyTime = System.currentTimeMillis();
                                ToastUtil.getInstance().showShortTextToast(getString(R.string.play), this);
                            }
                            pausedByKey = true;
                        }
                    }
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hands playSucceeded to a static field on the launching screen, chosen by fromSource.
        if(fromSource == 1){
            FileActivity.pendingAlbumReset = playSucceeded;
        } else {
            AlbumActivity.albumSuccessReported = playSucceeded;
        }
        try {
            // resumeOnResume is set only when exoPlayer exists and is playing, and onResume calls
            // play() only in that case.
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                resumeOnResume = true;
                exoPlayer.pause();
            } else {
                resumeOnResume = false;
            }
        } catch (Exception e) {
            logger.error("Exception on onPause, ex = " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MirrorApplication.getInstance().setActive(false);
        // Runs on every resume, including the first one after initData, so the current item is
        // shown again. For a video at lastVideoIndex this replays it.
        playItemAt(currentIndex, "OK");
        if (resumeOnResume) {
            try {
                if (exoPlayer != null && !exoPlayer.isPlaying()) {
                    exoPlayer.play();
                }
            } catch (Exception e) {
                logger.error("Exception on onResume - mPlayer.play(), ex = " + e);
            }
        }
    }

    boolean resumeOnResume = false;

    @Override
    protected void onStop() {
        super.onStop();
        // Only the video player is paused here. The background music is paused in onPause.
        if (isVideoPlaying) {
            if (player != null) {
                player.pausePlayback();
            }
        }
    }

    /**
     * switchScaleMode compares this with 1.0f together with aspectRatio. At exactly 1.0f neither
     * the faster nor the slower condition holds.
     */
    float playbackSpeed = 1.0f;

    /**
     * Cleared by any failure and published in onPause.
     */
    private boolean playSucceeded = true;

    private boolean isReleased = false;

    @Override
    public void onEnded(){
        // Moves on only for a multi-item video theme with auto-play enabled. Otherwise the
        // player's own repeat setting decides what happens.
        if(!isOnlyOne && isVideoTheme && isAutoPlayNext){
            playNext();
        }
    }

    /**
     * Ignores out-of-range indexes. It resolves the nearest playable index, finishing the activity
     * if none exists, then prepares the analytics event and shows the item as a photo or a video.
     */
    private void playItemAt(int index, String strResult) {
        if (isReleased || index < 0 || index >= mediaItems.size()) {
            return;
        }
        // playPrevious passes this same literal, so only its calls search backward. "Next" and
        // "OK" search forward.
        boolean backward = strResult == "Previous";
        int playableIndex = findPlayableIndex(index, backward);
        if (playableIndex >= 0) {
            currentIndex = playableIndex;
        } else {
            finish();
            return;
        }
        AlbumItem item = mediaItems.get(currentIndex);
        if (item == null || item.getFile() == null || !item.getFile().exists()) {
            return;
        }
        String mimeType = FileUtils.getMimeType(item.getFile().getAbsolutePath());
        String name = item.getFile().getName();
        String ext = "." + FileUtils.getExtension(name);
        long fileSize = item.getFile().length();
        int width = item.getWidth();
        int height = item.getHeight();
        // The file event is built only while fileEventPending is set, and nothing here sets it
        // again after reportFileResult clears it, so only the first item is reported. An album
        // event is built for every item shown.
        if(fromSource == 1 && fileEventPending){
            fileEvent = new EventFileItemMoreInfo(mimeType, name, fileSize, width, height, EventFileItemMoreInfo.SUCCESS);
        } else if(fromSource == 0){
            String type = item.getMediaType() == AlbumFileManager.MediaType.Photo ? "photo" : "video";
            albumEvent = new EventShowAlbum(type, strResult, ext, fileSize, width, height, EventFileItemMoreInfo.SUCCESS, albumKey);
        }
        if (item.getMediaType() == AlbumFileManager.MediaType.Photo) {
            isVideoPlaying = false;
            // In landscape, the scale setting maps 1 to fitCenter, 2 to fitXY and 3 to cropCenter.
            // Any other value keeps the current mode.
            if(!MirrorApplication.getInstance().isPortrait()){
                int settingScaleMode = MirrorApplication.getInstance().getScaleMode();
                switch (settingScaleMode){
                    case 1:
                        scaleMode = ImageEffect.ScaleType.fitCenter;
                        break;
                    case 2:
                        scaleMode = ImageEffect.ScaleType.fitXY;
                        break;
                    case 3:
                        scaleMode = ImageEffect.ScaleType.cropCenter;
                        break;
                }
            }
            // Decoding runs off the UI thread. decodePhoto posts the result back to the UI thread.
            new Thread(
                    ()-> decodePhoto(item)
            ).start();
        } else if (item.getMediaType() == AlbumFileManager.MediaType.Video) {
            photoView.setVisibility(View.GONE);
            player.setVisibility(View.VISIBLE);
            isVideoPlaying = true;
            // The same index again, for example on resume or when a one-item list wraps onto
            // itself, replays the loaded video instead of setting it again.
            if(lastVideoIndex == currentIndex){
                player.replay();
                return;
            }
            try {
                MediaItem videoItem = MediaItem.fromUri(Uri.fromFile(item.getFile()));
                player.setMediaItem(videoItem);
                player.setAngle(MirrorApplication.getInstance().getAngle());
                if(!MirrorApplication.getInstance().isPortrait()){
                    applyScaleForAngle(MirrorApplication.getInstance().getScaleMode());
                }
            } catch (Exception ex) {
                playSucceeded = false;
                logger.info("start video error :" + ex.getMessage());
            }
            // Updated even when loading threw, so the next visit to this index goes to replay.
            lastVideoIndex = currentIndex;
        }
    }

    /**
     * Shared by photo decoding and the video scale type. Settings, keys and resetToFitCenter all
     * change it.
     */
    ImageEffect.ScaleType scaleMode = ImageEffect.ScaleType.fitCenter;
    private void setPhoto(BitmapDrawable drawable) {
        photoView.setImageDrawable(drawable);
    }
    private void showPhoto(BitmapDrawable drawable) {
        // Reports 0 when a drawable was decoded and 2 when decoding returned null. It then shows
        // the photo and pauses and hides the video view.
        int result = 0;
        if(drawable == null){
            result = 2;
        }
        reportResult(result);
        photoView.setImageDrawable(drawable);
        photoView.setVisibility(View.VISIBLE);
        if (player != null) {
            player.pausePlayback();
            player.setVisibility(View.INVISIBLE);
        }
    }
    private void decodePhoto(AlbumItem srcItem) {
        BitmapDrawable drawable = ImageEffect.loadScaledDrawable(srcItem.getFile(), scaleMode, viewWidth, viewHeight, this, MirrorApplication.getInstance().getAngle());
        runOnUiThread(() -> {
            // The user may have moved on while decoding ran. The identity check drops a result for
            // an item that is no longer current.
            if (mediaItems.get(currentIndex) == srcItem) {
                showPhoto(drawable);
            }
        });
    }

    /**
     * Same decode as decodePhoto, but it only swaps the drawable: nothing is reported and no view
     * changes visibility. It is used after a scale change.
     */
    private void decodeRotatedPhoto(AlbumItem srcItem) {
        BitmapDrawable drawable = ImageEffect.loadScaledDrawable(srcItem.getFile(), scaleMode, viewWidth, viewHeight,
                this, MirrorApplication.getInstance().getAngle());
        runOnUiThread(() -> {
            if (mediaItems.get(currentIndex) == srcItem) {
                setPhoto(drawable);
            }
        });
    }

    private void playNext() {
        int size = mediaItems.size();
        // Wraps from the last item to the first. Example: size 3, current 2 gives 0. With one item
        // the index equals currentIndex, so albumEventPending becomes false and no new album event
        // is sent.
        int nextIndex = (currentIndex + 1) % size;
        albumEventPending = nextIndex != currentIndex;
        playItemAt(nextIndex, "Next");
    }

    private void playPrevious() {
        int size = mediaItems.size();
        // Wraps from the first item to the last. Example: size 3, current 0 gives (0 - 1 + 3) % 3
        // = 2.
        int prevIndex = (currentIndex - 1 + size) % size;
        albumEventPending = prevIndex != currentIndex;
        playItemAt(prevIndex, "Previous");
    }

    private void reportFileResult(int result){
        // Sends the file event once and clears the flag, so later results for other items are not
        // sent.
        if(fileEventPending && fileEvent!=null){
            fileEventPending = false;
            fileEvent.setResult(result);
            AnalyticsManager.getInstance().queueEvent(fileEvent.toJson(), NeroMessage.EVENT_FILE_ITEM_CLICK);
        }
    }
    private void reportAlbumResult(int result){
        // Sends once per navigation. playNext and playPrevious set the flag again before each new
        // item.
        if(albumEventPending && albumEvent != null){
            albumEvent.setResult(result);
            albumEventPending = false;
            AnalyticsManager.getInstance().queueEvent(albumEvent.toJson(), NeroMessage.EVENT_ALBUM_SHOW);
        }
    }

    private void reportResult(int result){
        if(fromSource == 0){
            reportAlbumResult(result);
        } else if (fromSource == 1){
            reportFileResult(result);
        }
    }

    EventShowAlbum albumEvent = null;
    EventFileItemMoreInfo fileEvent = null;
    /**
     * Both start true so the first item shown gets reported.
     */
    boolean fileEventPending = true;
    boolean albumEventPending = true;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_meida_item_display;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // A second launch closes at once without setting ownsInstance, so its onDestroy skips all
        // cleanup.
        if (activeInstance) {
            finish();
            return;
        }

        activeInstance = true;
        ownsInstance = true;


        playImageView = findViewById(R.id.playImageView);
        photoView = findViewById(R.id.imageView);
        mediaLayout = findViewById(R.id.relativeLayout_media_item);
        loadingContainer = findViewById(R.id.loadingLayoutParent);
        loadingContainer.setVisibility(View.GONE);
        loadingLayout = findViewById(R.id.loadingLayout);
        player = findViewById(R.id.media_item_display_exoplayer);
        player.setVideoListener(this);
        player.setPlayWhenReady(true);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        viewWidth = dm.widthPixels;
        viewHeight = dm.heightPixels;
        aspectRatio = viewWidth * 1.0f / viewHeight;

        VolumeManager.getInstance().addVolumeListener(this);

        Intent intent = getIntent();
        albumKey = intent.getStringExtra("album_key");

        String playItemPath = intent.getStringExtra("item_path");
        isOnlyOne = intent.getBooleanExtra("is_only_one", false);
        isVideoTheme = intent.getBooleanExtra("is_video_theme", true);
        // The extra defaults to false here, which overrides the field's initial true.
        isAutoPlayNext = intent.getBooleanExtra("isAutoPlayNext", false);

        fromSource = intent.getIntExtra("from", 0);
        try {
            if (isOnlyOne) {
                // A single path becomes a one-item list, with its media type taken from the MIME
                // type and file name.
                File f = new File(playItemPath);
                AlbumFileManager.MediaType type = AlbumFileManager.MediaType.fromMimeType(FileUtils.getMimeType(f.getAbsolutePath()), f.getName());
                mediaItems = new ArrayList<>();
                mediaItems.add(new AlbumItem(f, type, false));
            } else {
                if (isAutoPlayNext) {
                    player.setRepeatMode(false);
                }
                mediaItems = AlbumFileManager.getInstance().queryMediaItems(albumKey, true);
            }
        } catch (Exception ex) {
            logger.error("Error on init mAllFiles, ex = " + ex);
        }

        if (mediaItems != null && mediaItems.size() > 0) {
            // The video album with auto-play is reordered according to the order setting and
            // starts at 0. Any other order mode keeps the query order.
            if ("MY_ALBUM_VIDEO".equalsIgnoreCase(albumKey) && isAutoPlayNext) {
                switch (AlbumSettingManager.getInstance().getOrderMode()) {
                    case Random:
                        Collections.shuffle(mediaItems);
                        break;
                    case Descending:
                        Collections.reverse(mediaItems);
                        break;
                }
                currentIndex = 0;
            } else {
                // Otherwise the launched path is looked up case-insensitively. If it is not in the
                // list, the activity finishes with failure recorded.
                boolean isFind = false;
                for (int i = 0; i < mediaItems.size(); i++) {
                    if (mediaItems.get(i).getFile().getAbsolutePath().equalsIgnoreCase(playItemPath)) {
                        currentIndex = i;
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    playSucceeded = false;
                    finish();
                    return;
                }
            }
            requestAudioFocus();
            // Background music applies only to photo themes outside the MY_ALBUM_ALL album, and it
            // starts only if a track is selected.
            usesExoPlayer = isVideoTheme == false && !"MY_ALBUM_ALL".equalsIgnoreCase(albumKey);
            if (usesExoPlayer) {
                File selectedMusicFile = MusicSelecterManager.getInstance().getSelectedMusicFile();
                if (selectedMusicFile != null) {
                    String musicPath = selectedMusicFile.getAbsolutePath();
                    exoPlayer = new ExoPlayer.Builder(this).build();
                    MediaItem mediaItem = MediaItem.fromUri(musicPath);
                    exoPlayer.setMediaItem(mediaItem);
                    // loops the single track
                    exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                    exoPlayer.prepare();
                    exoPlayer.play();
                }
            }
        } else {
            playSucceeded = false;
            finish();
        }
    }

    /**
     * On API 26 and later the AudioFocusRequest is kept so onDestroy can abandon it; older
     * versions use the listener form. The result is only logged, so a denied request does not stop
     * playback.
     */
    private void requestAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            //请求音频焦点
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
                audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                );
            }
            logger.info("stopOtherAppAudios result: " + result + "; " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        } catch (Exception e) {
            logger.error("Exception on stopOtherAppAudios; ex = " + e);
        }
    }


    /**
     * dialogPending allows one failure dialog at a time, until its button is clicked.
     */
    Dialog dialog = null;
    boolean dialogPending = false;

    private void showPlayFailedDialog(final boolean playNextFailed) {
        // Ignores further failures while a dialog is pending. The tip text is chosen by the
        // current item's media type.
        if (dialogPending) {
            return;
        }
        dialogPending = true;
        int playTipId = 0;
        View.OnClickListener listener = null;

        if (mediaItems.get(currentIndex).getMediaType() == AlbumFileManager.MediaType.Photo) {
            if(dialog!=null && dialog.isShowing()){
                dialog.dismiss();
            }
            playTipId = R.string.tip_failed_play_photo;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPending = false;
                    // Finishes when no other item can be tried: all failed, a single item, a
                    // one-item list, or auto-advance off. Otherwise the dialog just closes.
                    if (playNextFailed || isOnlyOne || mediaItems.size() == 1 || isAutoPlayNext == false) {
                        finish();
                    }
                }
            };
        } else {
            if(dialog!=null && dialog.isShowing()){
                dialog.dismiss();
            }
            playTipId = R.string.tip_failed_play_video;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPending = false;
                    if (playNextFailed || isOnlyOne || mediaItems.size() == 1 || isAutoPlayNext == false) {
                        finish();
                    }
                }
            };
        }

        dialog = DialogUtil.showInfoDialog(playTipId, this, listener);
    }

    @Override
    public void onFirstFrameRendered(){
        // A video counts as successful once its first frame is drawn.
        reportResult(EventFileItemMoreInfo.SUCCESS);
    }


    /**
     * Used together to throttle the pause/play toasts in onKeyDown.
     */
    private long lastKeyTime = 0;
    private boolean pausedByKey = false;

    /**
     * At 0 the first pair of aspect checks in switchScaleMode applies, since 0 % 180 == 0.
     */
    private int rotationDegrees = 0;

    /**
     * Cycles fitCenter → fitXY → cropCenter → fitCenter when next is true, and the reverse
     * otherwise. It then applies the mode to the image view and the player and re-decodes a photo.
     */
    private void switchScaleMode(boolean next) {
        if(rotationDegrees % 180 == 0){
            // While a video plays, some combinations of speed, aspect ratio and orientation ignore
            // the key. At 1.0f speed none of them match.
            if(isVideoPlaying && MirrorApplication.getInstance().isPortrait() && ((playbackSpeed > 1.0f && aspectRatio < 1.0f) || (playbackSpeed <1.0f && aspectRatio > 1.0f))){
                return;
            }
            if(isVideoPlaying && !MirrorApplication.getInstance().isPortrait() && ((playbackSpeed > 1.0f && aspectRatio > 1.0f) || (playbackSpeed <1.0f && aspectRatio < 1.0f))){
                return;
            }
        } else {
            if(isVideoPlaying && !MirrorApplication.getInstance().isPortrait() && ((playbackSpeed > 1.0f && aspectRatio < 1.0f) || (playbackSpeed <1.0f && aspectRatio > 1.0f))){
                return;
            }
            if(isVideoPlaying && MirrorApplication.getInstance().isPortrait() && ((playbackSpeed > 1.0f && aspectRatio > 1.0f) || (playbackSpeed <1.0f && aspectRatio < 1.0f))){
                return;
            }
        }
        if(isReleased){
            return;
        }
        if (next) {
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
        // The player receives code 1 for fitCenter, 0 for fitXY and 3 for cropCenter.
        switch (scaleMode) {
            case fitCenter:
                ToastUtil.getInstance().showShortToast(R.string.Aspect_Fit, this);
                playImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                player.setScaleType(1);
                break;
            case fitXY:
                ToastUtil.getInstance().showShortToast(R.string.Scale_to_Fill, this);
                playImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                player.setScaleType(0);
                break;
            case cropCenter:
                ToastUtil.getInstance().showShortToast(R.string.Aspect_Fill, this);
                playImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                player.setScaleType(3);
                break;
        }

        // Photos are scaled during decoding, so a new mode needs a fresh decode.
        if (!isVideoPlaying) {
            AlbumItem currentItem = mediaItems.get(currentIndex);
            new Thread(
                    ()-> decodeRotatedPhoto(currentItem)
            ).start();
        }
    }

    /**
     * Called with the scale-mode setting. It maps 1, 2 and 3 the same way as the photo branch of
     * playItemAt, and any other value leaves both the mode and the player unchanged.
     */
    private void applyScaleForAngle(int angle){
        switch (angle){
            case 1:
                scaleMode = ImageEffect.ScaleType.fitCenter;
                player.setScaleType(1);
                break;
            case 2:
                scaleMode = ImageEffect.ScaleType.fitXY;
                player.setScaleType(0);
                break;
            case 3:
                scaleMode = ImageEffect.ScaleType.cropCenter;
                player.setScaleType(3);
                break;
        }
    }

    /**
     * Runs before each left or right step so the next item starts in fitCenter. In landscape,
     * playItemAt then applies the setting on top of it.
     */
    private void resetToFitCenter(){
        scaleMode = ImageEffect.ScaleType.fitCenter;
        playImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        player.setScaleType(1);
    }
}
