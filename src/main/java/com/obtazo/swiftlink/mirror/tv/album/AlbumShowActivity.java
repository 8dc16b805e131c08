/*
 * Runs a full-screen photo slideshow over one album, with an optional looping music track.
 * initData loads the album's files, picks the scale type, and builds an order cursor. After the
 * first layout it creates the transitions and calls scheduleNextSlide, which posts this Runnable
 * on foregroundImage. run picks an effect, replaces unreadable files and starts applyAsync; the
 * effect reports back through onLoaded, onFinished and onApplied, and onFinished schedules the
 * next slide. Directional keys change the scale type or toggle pause through the shared flags
 * playing, paused, slidePending and transitionInProgress, and onDestroy releases the player,
 * listeners, pending posts and audio focus.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.effect.ImageEffect;

import com.obtazo.swiftlink.mirror.tv.Activity.AlbumActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;

import app.volume.VolumeListener;
import app.volume.VolumeManager;
import app.util.ToastUtil;

import transition.PhotoCrossfadeTransition;
import transition.PhotoFadeTransition;
import transition.PhotoSlideTransition;
import transition.PhotoZoomTransition;

import com.obtazo.swiftlink.mirror.tv.album.order.OrderBase;
import com.obtazo.swiftlink.mirror.tv.album.order.OrderMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class AlbumShowActivity extends BaseActivity2 implements ImageEffect.EffectListener, Runnable
        , AlbumSettingManager.SettingListener , VolumeListener{


    String musicPath;

    String albumKey;
    /**
     * Milliseconds each slide stays on screen. It starts at 2000 and is replaced by the stored
     * show time in initData and by later setting changes; it is read each time a slide is
     * scheduled.
     */
    private AtomicInteger displayDurationMs = new AtomicInteger(2000);

    /**
     * Background and foreground views that every transition draws on; foregroundImage also carries
     * the delayed posts of this Runnable.
     */
    private EffectImageView backgroundImage;
    private EffectImageView foregroundImage;
    private Random random = new Random();
    /**
     * Null until the first run, which then uses a fade; after that run swaps in a randomly chosen
     * entry of effects.
     */
    private ImageEffect currentEffect;
    /**
     * Filled on the first global layout with crossfade, slide and zoom transitions, so it is
     * non-empty before the first run can use it.
     */
    private List<ImageEffect> effects;

    private File currentFile;
    private File nextFile;
    private List<File> albumFiles;
    private AlbumSettingManager albumManager= null;

    /**
     * Order produced by the OrderMode setting over albumFiles; getNextFile returning null ends the
     * slideshow. The whole cursor is replaced when the order mode setting changes.
     */
    private AtomicReference<OrderBase<File>> fileCursor = new AtomicReference<>();

    private Logger logger= Logger.getLogger("AlbumShowActivity");

    /**
     * Stays false until the first run, so the center key cannot toggle pause before any slide has
     * started.
     */
    private boolean playbackReady = false;
    /**
     * Set once a slide has been scheduled; onPause uses it to mark
     * AlbumActivity.albumSuccessReported.
     */
    boolean started = false;
    AudioManager audioManager;

    /**
     * The same listener instance is used to request focus and, before Android O, to abandon it, so
     * both calls must refer to this field.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> onAudioFocusChange(focusChange);

    private ExoPlayer player;

    public View loadingView;

    ImageEffect.ScaleType scaleType = ImageEffect.ScaleType.fitCenter;

    /**
     * Blocks a second scale change while a redraw is still running; cleared by
     * onTransitionFinished or at once when there is nothing to redraw.
     */
    boolean transitionInProgress = false;

    /**
     * Runs on the UI thread after the effect has loaded the next picture. nextFile becomes
     * current, so the next scheduleNextSlide pairs it with a freshly fetched file.
     */
    private void advanceToNextFile()
    {
        currentFile = nextFile;
        setLoadingVisible(false);
    }

    private void onTransitionFinished()
    {
        setLoadingVisible(false);
        transitionInProgress = false;
    }
    private void setLoadingVisible(boolean visible)
    {
        if(loadingView != null)
        {
            loadingView.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    AudioFocusRequest audioFocusRequest;

    /**
     * Fetches the next file and posts run. For the first slide currentFile is still null, so the
     * delay is 0; later slides wait the display duration, 2000 ms by default. A null from the
     * cursor means no more files, and the activity finishes.
     */
    private void scheduleNextSlide()
    {
        nextFile = fileCursor.get().getNextFile();

        if(nextFile != null)
        {
            // The first slide is shown at once, the following ones after the display duration
            foregroundImage.postDelayed(this, currentFile==null?0:displayDurationMs.get());
            started = true;
        }
        else
        {
            finish();
        }
    }

    /**
     * Play and pause messages share one toast key.
     */
    private void showPlayPauseToast(int resId)
    {
        ToastUtil.getInstance().showKeyedToast("KEY_TOAST_PLAY_PAUSE" , resId , this );
    }

    /**
     * Asks for permanent media focus, using AudioFocusRequest on Android O and later and the
     * stream-based call on older versions; the request is kept for abandoning in onDestroy.
     * Failures are only logged and the slideshow goes on.
     */
    private void requestAudioFocus()
    {
        try
        {
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                audioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                                .setAcceptsDelayedFocusGain(false)
                                .setOnAudioFocusChangeListener(audioFocusListener)
                                .build();
                audioManager.requestAudioFocus(audioFocusRequest);
            }
            else
            {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception on stopOtherAppAudios; ex = " + ex);
        }
    }

    @Override
    public void onLoaded()
    {
        // Effect callbacks may arrive off the UI thread, and advanceToNextFile changes view
        // visibility, so the work is moved to the UI thread.
        runOnUiThread(()->{advanceToNextFile();});
    }

    /**
     * Focus changes are ignored, so losing focus neither pauses nor ducks the music.
     */
    private static void onAudioFocusChange(int focusChange)
    {

    }

    /**
     * Called when a transition completes. While playing, the next slide is scheduled at once;
     * otherwise paused records that the chain stopped here, and resuming calls this method again
     * to restart it.
     */
    @Override
    public void onFinished()
    {
        if(playing.get())
        {
            scheduleNextSlide();
            paused = false;
        }
        else
        {
            paused = true;
        }
    }

    @Override
    protected boolean shouldRotateContent()
    {
        return false;
    }

    /**
     * Only reacts when the removed volume held the album file being shown. The path is put into
     * the message by replacing the [DEVICE_PATH] placeholder.
     */
    @Override
    public void onVolumeRemoved(String devicePath, boolean isCurrentAlbumFileDeleted)
    {
        if(!isCurrentAlbumFileDeleted)
        {
            return;
        }
        String tip = getString(R.string.tip_usb_device_removed) + "\n" + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", devicePath);
        DialogUtil.showInfoDialog(tip,this,  null);
    }


    /**
     * A file counts as showable only if it is non-null, exists, and VolumeManager still reports
     * its volume. Any exception while checking, for example from removed storage, yields false.
     */
    public boolean isValidImage(File file)
    {
        boolean result = false;

        try
        {
            if(file != null && file.exists() && VolumeManager.getInstance().isVolumeExist(file))
            {
                if(file.length() >= 0)
                {
                    result = true;
                }
            }
        }
        catch (Exception ex)
        {
            result = false;
        }

        return  result;
    }

    /**
     * Does nothing when no music was selected, because player is then null. The isPlaying checks
     * avoid repeating play or pause on a player already in that state.
     */
    public void playOrPauseMusic(boolean isPlay)
    {
        try
        {
            if(player == null)
            {
                return;
            }

            if(isPlay)
            {
                if(!player.isPlaying())
                {
                    player.play();
                }
            }
            else
            {
                if(player.isPlaying())
                {
                    player.pause();
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception on playOrPauseMusic; ex = " + ex);
        }

    }

    /**
     * Window features have to be requested before any content is added, so they are set before
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // The player is stopped and released, and the posted run is removed, so no slide or music
        // callback follows destruction.
        super.onDestroy();

        if(player != null)
        {
            try
            {
                if(player.isPlaying())
                {
                    player.stop();
                }

                player.release();
            }
            catch (Exception ex)
            {
                logger.error("Exception on release player; ex = " + ex);
            }
        }

        albumManager.removeListener(this);
        VolumeManager.getInstance().removeVolumeListener(this);
        // Cancels any run still waiting for its display delay.
        foregroundImage.removeCallbacks(this);
        if(currentEffect != null)
        {
            currentEffect.stop();
            currentEffect.recycle();
        }

        try
        {
            // Focus is abandoned the same way it was requested, with the request object on Android
            // O and later and the listener on older versions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if(audioManager != null && audioFocusRequest != null)
                {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            }
            else
            {
                if(audioManager != null && audioFocusListener != null)
                {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception on onDestroy; ex = " + ex);
        }
    }

    /**
     * Starts true. It is cleared and set only by the center key and is read by run and onFinished
     * to decide whether to keep going.
     */
    private AtomicBoolean playing = new AtomicBoolean(true);

    /**
     * True when the slide chain has stopped because playing was false, in either run or
     * onFinished.
     */
    public boolean paused = false;

    /**
     * True when run was due while paused, so resuming must call run directly instead of
     * onFinished.
     */
    private boolean slidePending = false;

    /**
     * Up cycles fitCenter to fitXY to cropCenter and back to fitCenter; down goes the other way.
     * Every key is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if(transitionInProgress)
                {
                    break;
                }
                transitionInProgress = true;

                switch (scaleType)
                {
                    case fitCenter:
                        scaleType =  ImageEffect.ScaleType.fitXY;
                        ToastUtil.getInstance().showShortToast(R.string.Scale_to_Fill, this);
                        break;
                    case fitXY:
                        scaleType =  ImageEffect.ScaleType.cropCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fill, this);
                        break;
                    case cropCenter:
                        scaleType =  ImageEffect.ScaleType.fitCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fit, this);
                        break;
                }

                // A redraw needs both files of the current pair. Before the first slide has
                // loaded, only the mode changes, and the next transition uses it.
                if(currentEffect == null || currentFile == null || nextFile == null)
                {
                    transitionInProgress = false;
                    break;
                }

                setLoadingVisible(true);
                // Redraws the current pair with the new scale type; onApplied later clears
                // transitionInProgress and hides the loading view.
                currentEffect.applyStaticAsync(currentFile, nextFile, scaleType, this);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(transitionInProgress)
                {
                    break;
                }
                transitionInProgress = true;

                switch (scaleType)
                {
                    case fitCenter:
                        scaleType =  ImageEffect.ScaleType.cropCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fill, this);
                        break;
                    case fitXY:
                        scaleType =  ImageEffect.ScaleType.fitCenter;
                        ToastUtil.getInstance().showShortToast(R.string.Aspect_Fit, this);
                        break;
                    case cropCenter:
                        scaleType =  ImageEffect.ScaleType.fitXY;
                        ToastUtil.getInstance().showShortToast(R.string.Scale_to_Fill, this);
                        break;
                }

                if(currentEffect == null || currentFile == null || nextFile == null)
                {
                    transitionInProgress = false;
                    break;
                }

                setLoadingVisible(true);
                currentEffect.applyStaticAsync(currentFile, nextFile, scaleType, this);
                break;
            // Ignored until the first run has set playbackReady.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if(playbackReady)
                {
                    if(playing.get())
                    {
                        playing.set(false);
                        playOrPauseMusic(false);
                        showPlayPauseToast(R.string.pause);

                    }
                    else
                    {
                        playing.set(true);
                        playOrPauseMusic(true);
                        showPlayPauseToast(R.string.play);

                        // The slideshow stopped while paused, so a waiting slide is shown or
                        // onFinished restarts the chain of slides.
                        if(paused)
                        {
                            if(slidePending)
                            {
                                // Both flags are cleared before run, which now sees playing true
                                // and starts the waiting transition.
                                slidePending = false;
                                paused = false;
                                run();
                            }
                            else
                            {
                                // The chain stopped in onFinished, so calling it again, with
                                // playing now true, schedules the next slide.
                                onFinished();
                            }
                        }
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records whether onPause itself paused the music, so onResume does not restart music the user
     * paused with the center key.
     */
    boolean pausedByActivity = false;

    @Override
    protected void onPause()
    {
        super.onPause();

        if(started)
        {
            AlbumActivity.albumSuccessReported = true;
        }

        try
        {
            // The music is paused along with the activity, but the slide timer is left alone.
            if(player != null && player.isPlaying())
            {
                pausedByActivity = true;
                player.pause();
            }
            else
            {
                pausedByActivity = false;
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception on onPause, ex = " + ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(pausedByActivity)
        {
            try
            {
                if (player != null && !player.isPlaying()) {
                    player.play();
                }
            }
            catch (Exception ex)
            {
                logger.error("Exception on onResume, ex = " + ex);
            }
        }
    }

    @Override
    public void onApplied() {
        // Moves the end of a scale redraw to the UI thread, where the loading view and
        // transitionInProgress are updated.
        runOnUiThread(()->{onTransitionFinished();});
    }


    /**
     * Starts the transition from currentFile to nextFile. While paused it only sets the paused
     * flag and records the waiting slide, which resuming shows.
     */
    @Override
    public void run() {
        if(!playing.get())
        {
            paused = true;
            slidePending = true;
            return;
        }

        // The outgoing effect goes to applyAsync so the new effect can take over from it.
        ImageEffect oldEffect = currentEffect;

        if(oldEffect != null)
        {

            // Each slide after the first draws one of the three transitions at random from
            // effects.
            currentEffect = effects.get(random.nextInt(effects.size()));
        }
        else
        {
            currentEffect = new PhotoFadeTransition(this, foregroundImage, backgroundImage, this);
        }

        if(!playbackReady)
        {
            playbackReady = true;
        }

        boolean isOK = true;

        // Replace files that are no longer readable (e.g. removed storage) before showing them
        if(currentFile != null && !isValidImage(currentFile))
        {
            // Example: if the current file's storage was removed but the next file is still
            // readable, the next file becomes current and a new next is fetched. If that fetch
            // returns null, the slideshow ends.
            if(nextFile != null && isValidImage(nextFile))
            {
                currentFile = nextFile;
            }
            else
            {
                currentFile = fileCursor.get().getNextFile();
            }

            nextFile = fileCursor.get().getNextFile();

            if(nextFile == null)
            {
                isOK = false;
            }
        }
        else if(nextFile != null && !isValidImage(nextFile))
        {
            // Only the next file is unreadable, so it alone is replaced from the cursor.
            nextFile = fileCursor.get().getNextFile();

            if(nextFile == null)
            {
                isOK = false;
            }
        }

        if(isOK)
        {
            currentEffect.applyAsync(currentFile, nextFile, scaleType, oldEffect, this);
        }
        else
        {
            finish();
        }
    }

    /**
     * A new show time applies from the next scheduled slide. A new order mode replaces the cursor
     * with a fresh order over albumFiles. The casts rely on the value types that
     * AlbumSettingManager sends for these keys.
     */
    @Override
    public void onSettingChanged(String key, Object newValue) {
        if(key.equals(AlbumSettingManager.showTimeKey))
        {
            displayDurationMs.set((Integer)newValue);
        }
        else if(key.equals(AlbumSettingManager.orderModeKey))
        {
            fileCursor.set(((OrderMode)newValue).getOrder(albumFiles));
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_album_show;
    }

    /**
     * Sets up views and settings, starts the picture flow, then the music. Any failure finishes
     * the activity.
     */
    @Override
    protected void initData(Bundle savedInstanceState)
    {
        super.initData(savedInstanceState);

        try
        {
            albumKey = getIntent().getStringExtra("album_key");

            backgroundImage = findViewById(R.id.image_background);
            foregroundImage = findViewById(R.id.image_foreground);
            loadingView = findViewById(R.id.loadingLayout);
            setLoadingVisible(true);
            albumManager = AlbumSettingManager.getInstance();
            // Without the settings manager neither show time nor order mode is known, so the
            // slideshow cannot run.
            if(albumManager == null)
            {
                finish();
                return;
            }

            displayDurationMs.set(albumManager.getShowTime());
            albumManager.addListener(this);

            // Registers for volume removal so the dialog in onVolumeRemoved can be shown.
            VolumeManager.getInstance().addVolumeListener(this);

            // The stored scale mode applies only in landscape, as in the video slideshow. Stored
            // values 1, 2 and 3 map to the three scale types. Any other value keeps the fitCenter
            // default.
            if(!MirrorApplication.getInstance().isPortrait())
            {
                switch(MirrorApplication.getInstance().getScaleMode())
                {
                    case 1:
                        scaleType =  ImageEffect.ScaleType.fitCenter;
                        break;
                    case 2:
                        scaleType =  ImageEffect.ScaleType.fitXY;
                        break;
                    case 3:
                        scaleType =  ImageEffect.ScaleType.cropCenter;
                        break;
                }
            }

            // An album with no files finishes the activity right away, without asking for audio
            // focus.
            albumFiles = AlbumFileManager.getInstance().getFileList(albumKey , true);

            if(albumFiles != null && !albumFiles.isEmpty() && albumManager != null)
            {
                requestAudioFocus();
                fileCursor.set(albumManager.getOrderMode().getOrder(albumFiles));

                // The transitions are built only once the foreground view has been laid out. The
                // listener removes itself at once, so the set-up and the first scheduling run a
                // single time.
                foregroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        foregroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        effects = new ArrayList<ImageEffect>();
                        effects.add(new PhotoCrossfadeTransition(AlbumShowActivity.this, foregroundImage, backgroundImage, AlbumShowActivity.this));
                        effects.add(new PhotoSlideTransition(AlbumShowActivity.this, foregroundImage, backgroundImage, AlbumShowActivity.this));
                        effects.add(new PhotoZoomTransition(AlbumShowActivity.this, foregroundImage, backgroundImage, AlbumShowActivity.this));

                        scheduleNextSlide();
                    }
                });
            }
            else
            {
                finish();
            }

            // Music is optional. When a file is selected it is loaded as one media item, looped
            // with repeat-one, and started immediately.
            File music = MusicSelecterManager.getInstance().getSelectedMusicFile();

            if(music != null)
            {
                musicPath = music.getAbsolutePath();

                player = new ExoPlayer.Builder(this).build();

                MediaItem mediaItem = MediaItem.fromUri(musicPath);

                player.setMediaItem(mediaItem);
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                player.prepare();
                player.play();
            }
        }
        catch (Exception e)
        {
            // Any set-up exception is logged and the activity closes, so a half-initialized
            // slideshow never runs.
            logger.info("AlbumShowActivity onCreate , ex:" + e.toString());
            finish();
        }
    }
}
