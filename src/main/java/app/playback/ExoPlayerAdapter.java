/*
 * Drives an ExoPlayer through the PlayerControl calls while keeping its own integer state and
 * reporting each change to a PlaybackListener. setDataSource or createPlayer loads the item
 * through openSource, which sets state 4 and prepares asynchronously; ExoPlayer's STATE_READY
 * callback then runs startPlayback, which plays, applies any pending seek and moves to state 1. A
 * Timer thread posts pollPosition to the UI thread every second to cache position and duration in
 * volatile fields, which getPosition and getDuration return instead of querying the player.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.RotationExoplayer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.media.DeviceUtils;
import app.media.Logger2;
import app.media.LoggerProvider;
import app.media.PlaylistItem;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.Player;

import androidx.media3.datasource.DefaultHttpDataSource;

/**
 * State values: -1 idle, 0 error, 1 playing, 2 paused, 3 stopped, 4 preparing.
 */
public class ExoPlayerAdapter implements PlayerControl, MediaPlayer.OnErrorListener, Player.Listener {
    private static final Logger2 log = LoggerProvider.getLogger();

    protected Activity activity;
    /**
     * Item currently loaded; openSource reads its path, and notifyState passes it to each
     * callback, so callbacks after reset receive null.
     */
    protected PlaylistItem mediaItem;
    protected ExoPlayer exoPlayer;

    private SurfaceHolder surfaceHolder;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnErrorListener errorListener;

    protected PlaybackListener listener;

    protected int state;

    protected Timer progressTimer;

    /**
     * Set when ExoPlayer reports STATE_ENDED and cleared by openSource; in state 3 it decides
     * whether the poller and getDuration keep the final values or report 0.
     */
    protected boolean completed = false;

    /**
     * Position in ms to seek to once playback starts; createPlayer fills it from the cached
     * position, startPlayback and play consume it, and setDataSource and play-from-stopped clear
     * it.
     */
    private int pendingSeekMs = 0;

    /**
     * Volatile because the UI-thread poller writes them while getters may run on other threads.
     */
    private volatile int position = 0;
    private volatile int duration = 0;
    /**
     * Set by play while stopped or preparing; cleared by startPlayback and onError.
     */
    boolean startOnPrepare = false;

    public ExoPlayerAdapter(Activity activity) {
        this.activity  = activity;

        this.mediaItem = null;
        this.state = -1;

        surfaceHolder = null;

        pendingSeekMs = 0;

        // The first poll runs after one second, then every second, on the Timer's own thread until
        // release cancels it.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollPosition();
            }
        }, 1000, 1000);
    }

    /**
     * Returns true once prepare has been requested; a null or empty decoded path gives state 0 and
     * onError2, and any exception, such as a null mediaItem or exoPlayer, does the same.
     */
    private synchronized boolean openSource() {
        try {
            completed = false;
            // The entity-decoded path, not the raw one, goes to the player.
            String path = stripHtml(mediaItem.getFullPath());
            if (path != null && !path.isEmpty()) {
                state = 4;
                position = 0;
                duration = 0;

                // Any path containing m3u8, even in its query string, is played as HLS over a
                // default HTTP data source; other paths let ExoPlayer choose from the URI.
                if (path.contains("m3u8")) {
                    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
                    HlsMediaSource mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(path));
                    exoPlayer.setMediaSource(mediaSource);
                } else {
                    MediaItem mediaItem = MediaItem.fromUri(path);
                    exoPlayer.setMediaItem(mediaItem);
                }
                log.debug("MediaPlayer set data source : " + path);
                // prepare returns at once; playback starts only when STATE_READY arrives while
                // state is still 4.
                exoPlayer.prepare();
                log.error("mMediaPlayer.prepareAsync path = " + mediaItem.getFullPath());

                // Sends onPrepared as soon as preparation starts, before the player is actually
                // ready.
                notifyState(state);

                return true;
            } else {
                state = 0;
                notifyState(0);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = 0;
            notifyState(0);
            return false;
        }
    }

    /**
     * Clamps to the range from 0 up to exoPlayer.getDuration(). For example, -500 becomes 0.
     */
    private int clampPosition(int position) {
        if(position < 0) {
            position = 0;
        }

        // ExoPlayer returns a negative constant while the duration is unknown, so then only the
        // lower bound applies.
        if(exoPlayer.getDuration() >= 0 && position > exoPlayer.getDuration()) {
            position = (int)exoPlayer.getDuration();
        }
        return position;
    }

    private void pollPosition() {
        try {
            // ExoPlayer must be read on its application thread, so the reads are posted to the UI
            // thread; this try only covers the posting.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // && binds tighter than ||. The reads happen in states 1 and 2, and in state 3
                    // only after playback completed; other states clear both.
                    if (state == 1
                            || state == 2
                            || state == 3 && completed) {
                        position = (int) exoPlayer.getCurrentPosition();
                        duration = (int) exoPlayer.getDuration();
                    } else {
                        position = 0;
                        duration = 0;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last value written by the poller, up to a second old and 0 before the first poll.
     */
    public int getCachedDuration() {return duration; }

    /**
     * Maps a state code to one listener callback; -1, 5 and any other code send nothing.
     */
    protected void notifyState(int state) {
        if(listener != null) {
            switch (state) {
                case 0: {
                    listener.onError2(mediaItem);
                    break;
                }
                case 2: {
                    listener.onPause3(mediaItem);
                    break;
                }
                case 1: {
                    listener.onPlay(mediaItem);
                    break;
                }
                case 4: {
                    listener.onPrepared(mediaItem);
                    break;
                }
                case 3: {
                    listener.onStop3(mediaItem);
                    break;
                }
            }
        }
    }

    @Override
    public synchronized void release() {
        stop();
        exoPlayer.release();

        mediaItem = null;
        state = -1;

        progressTimer.cancel();
    }

    @SuppressLint("NewApi")
    protected boolean startPlayback() {
        updateVideoSize();
        exoPlayer.play();
        if (pendingSeekMs > 0) {
            int duration = (int) exoPlayer.getDuration();
            // With no positive player duration, mediaItem.getSize() is the upper bound. Example:
            // pendingSeekMs 90000 with duration 60000 skips the seek.
            if (duration <= 0) {
                duration = mediaItem.getSize();
            }
            if (pendingSeekMs < duration) exoPlayer.seekTo(pendingSeekMs);
            // Cleared even when the seek was skipped, so an out-of-range position is not retried.
            pendingSeekMs = 0;
        }

        log.debug("prepareComplete() mediaplayer start");

        state = 1;

        startOnPrepare = false;

        if (listener != null) {
            listener.onStart2(mediaItem);
            notifyState(state);
        }

        return true;
    }

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * STATE_READY while preparing (state 4) or playing (state 1, after a seek or a rebuffer) runs startPlayback() and
     * sets state 1; a paused player (state 2) stays paused. STATE_ENDED only sets
     * completed and leaves state unchanged.
     */
    @Override
    public void onPlaybackStateChanged(int i) {
        switch (i) {
            case Player.STATE_READY:
                if (state == 4 || state == 1) {
                    startPlayback();
                }
                break;
            case Player.STATE_ENDED:
                log.error("onCompletion...");
                completed = true;
                if(this.listener != null) {
                    listener.onComplete(this.mediaItem);
                }
                break;
        }
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        this.seekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void seekTo(int timeMs) {
        // Ignored unless playing or paused. position is updated at once so getPosition shows the
        // target before the next poll; with a 120000 ms duration, seekTo(150000) seeks to 120000.
        if(state == 1
                || state == 2
        ) {
            int current = clampPosition(timeMs);
            this.position = current;
            exoPlayer.seekTo(current);
            log.debug("MedaiPlayer seek to " + String.valueOf(timeMs));
        }
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        this.bufferingListener = onBufferingUpdateListener;
    }

    @Override
    public void createPlayer() {
        if(exoPlayer != null) {
            if (state == 1
                    || state == 2
            ) {
                pendingSeekMs = position;
                exoPlayer.stop();
            }
            exoPlayer.release();
            exoPlayer = null;
        }

        exoPlayer = new ExoPlayer.Builder(activity).build();
        exoPlayer.addListener(this);
        state = -1;
        openSource();
    }

    @Override
    public void setPlayerView(PlayerView pv_media) {
        if (pv_media instanceof RotationExoplayer) {
            RotationExoplayer tmpExoplayer = (RotationExoplayer)pv_media;
            exoPlayer = tmpExoplayer.getExoPlayer();
            exoPlayer.addListener(this);

            ((RotationExoplayer) pv_media).setAngle(MirrorApplication.getInstance().getAngle());
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if(this.mediaItem.isKindZeroOrThree()) {
            updateVideoSize();
        }
    }

    @Override
    public int getDuration() {
        int duration = 0;
        try {

            if(state == 1
                    || state == 2) {
                duration = getCachedDuration();
            } else if(state == 3) {
                duration = completed ? getCachedDuration() : 0;
            } else if(state == 5){
                duration = getCachedDuration();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    public void updateVideoSize() {
        try {
            if(surfaceHolder == null) {
                return;
            }

            int videoWidth = exoPlayer.getVideoSize().width;
            int videoHeight = exoPlayer.getVideoSize().height;

            // A landscape size from the player is used as is; for a portrait or unknown one,
            // mediaItem.getIndexes() replaces it only if its first value exceeds its second.
            if(videoWidth >= videoHeight && videoWidth > 0 && videoHeight > 0) {
                ;
            } else {
                int[] indexes = mediaItem.getIndexes();
                if(indexes != null && indexes[0] > 0 && indexes[1] > 0) {
                    if(indexes[0] > indexes[1]) {
                        videoWidth = indexes[0];
                        videoHeight = indexes[1];
                    }
                }
            }

            int displayWidth = 0, displayHeight = 0;

            if (videoWidth > 0 && videoHeight > 0) {

            } else {
                Log.e("VIDEO", "Can't get the resolution!");
                return;
            }

            Point screenSize = DeviceUtils.getScreenSize(activity);

            int screenWidth = screenSize.x;
            int screenHeight = screenSize.y;

            // Fit the video inside the screen, keeping its aspect ratio
            displayWidth = screenWidth;
            // Integer math truncates. Example: a 1920x1080 video on a 1280x800 screen gives
            // 1280x720.
            displayHeight = screenWidth * videoHeight / videoWidth;

            // Taller than the screen: fit the height instead. Example: a 1080x1920 video on a
            // 1920x1080 screen first gives 3413, then 607x1080.
            if (displayHeight >= screenHeight) {
                displayHeight = screenHeight;
                displayWidth = screenHeight * videoWidth / videoHeight;
            }

            surfaceHolder.setFixedSize(displayWidth, displayHeight);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decodes entities and drops tags, so "&amp;" becomes "&". Null passes through as null.
     */
    public String stripHtml(String htmlPath) {
        if (htmlPath == null) {
            return null;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(htmlPath, Html.FROM_HTML_MODE_LEGACY).toString() :
                Html.fromHtml(htmlPath).toString();
    }

    @Override
    public void setDataSource(PlaylistItem mediaItem){
        pendingSeekMs = 0;
        if(mediaItem != null) {
            this.mediaItem = mediaItem;
            openSource();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        startOnPrepare = false;
        return true;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.errorCode);
        if (errorListener != null) {
            errorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.errorCode);
        }
    }

    @Override
    public void pause() {
        if(state == 1) {
            exoPlayer.pause();
            state = 2;
            notifyState(state);
        }
    }

    @Override
    public void play() {
        if(state == 2
            || state == 5
        ) {
            exoPlayer.play();
            if (pendingSeekMs > 0) {
                int duration = (int) exoPlayer.getDuration();
                if (duration <= 0) {
                    duration = mediaItem.getSize();
                }
                if (pendingSeekMs < duration) exoPlayer.seekTo(pendingSeekMs);
                pendingSeekMs = 0;
            }
            log.debug("play() mediaPlayer start");
            state = 1;
            notifyState(state);
        } else if(state == 3) {
            startOnPrepare = true;
            pendingSeekMs = 0;
            openSource();
        } else if(state == 4) {
            startOnPrepare = true;
        }
    }

    @Override
    public boolean isPaused() {
        return state == 2;
    }

    @Override
    public void reset() {
        resetState();
        mediaItem = null;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    @Override
    public void stop() {
        if(state != -1) {
            exoPlayer.stop();
            state = 3;
            notifyState(state);
        }
    }

    @Override
    public void resetState() {
        state = -1;
    }

}
