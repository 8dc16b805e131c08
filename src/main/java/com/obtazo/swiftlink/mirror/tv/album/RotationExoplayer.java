/*
 * Wraps an ExoPlayer in a PlayerView that rotates and scales the picture through a matrix on its
 * TextureView, hides the video behind a black cover while new media loads, and passes player
 * events on to a VideoListener. onLayout records the view size and computes the matrix.
 * onVideoSizeChanged starts a 50 ms repeating task that posts to the main thread and re-applies
 * that matrix a limited number of times. setMediaItem shows the cover and arms auto-play, and the
 * first playing state hides the cover 400 ms later through the main-thread handler. release stops
 * the scheduler thread, clears pending messages and releases the player.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.obtazo.swiftlink.mirror.tv.R;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.Player;

import org.apache.log4j.Logger;

public class RotationExoplayer extends PlayerView implements Player.Listener {
    private static final Logger logger = Logger.getLogger(RotationExoplayer.class);
    private static String tag = "RotationExoplayer";

    public interface VideoListener {
        void onError(PlaybackException error);
        void onEnded();
        void onFirstFrameRendered();
        void onPlayingChanged(boolean isPlaying);
    }

    /**
     * 0 stretches to the rotated container, 1 (modeFit, the default) letterboxes, 2 keeps the view
     * size and 3 crops to fill; the change applies on the next layout.
     */
    private int scaleType = 1;

    public void setScaleType(int type) {
        this.scaleType = type;
        requestLayout();
    }

    private int angle = 0;
    private Context context;
    private float measuredWidth;
    private float measuredHeight;
    private TextureView textureView;
    private Matrix transformMatrix;
    private ExoPlayer exoPlayer;
    private RotationExoplayer.VideoListener videoListener;
    private Handler handler;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> transformTask;
    private ImageView coverView;
    private final int modeFit = 1;
    private final int modeFixedWidth = 2;
    private final int modeFill = 3;
    /**
     * Counts how often transformRunnable has run since the last video size change;
     * onVideoSizeChanged resets it.
     */
    private volatile int transformRetries = 0;
    private final int maxTransformRetries = 5;
    private boolean showCover = true;

    public RotationExoplayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer(context, attrs);
    }

    public boolean isPlaying() {
        return (!(exoPlayer == null)) && exoPlayer.isPlaying();
    }

    public void pausePlayback() {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.pause();
    }

    public void startPlayback() {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.play();
    }

    public void stopPlayback() {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.stop();
    }

    public void setVideoListener(RotationExoplayer.VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * Set by setMediaItem: awaitingFirstFrame hides the cover on the next play, and
     * pendingAutoPlay starts playback once the player is ready.
     */
    private boolean awaitingFirstFrame = false;
    private boolean pendingAutoPlay = false;

    /**
     * Shows the cover first so the old frame is hidden, then stops, swaps the item and prepares;
     * playback starts later in onPlaybackStateChanged, not here.
     */
    public void setMediaItem(MediaItem mediaItem) {
        if (exoPlayer == null) {
            return;
        }

        handler.sendEmptyMessage(2);
        awaitingFirstFrame = true;
        pendingAutoPlay = true;
        exoPlayer.stop();
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /**
     * Added after the player's own children, so it draws above the video surface and hides it
     * while visible.
     */
    private void initCoverView() {
        if (showCover) {
            coverView = new ImageView(context);
            coverView.setBackgroundColor(android.graphics.Color.BLACK);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            addView(coverView, params);
        } else {
            coverView = null;
        }
    }

    /**
     * Runs on the scheduler thread but only posts, so the TextureView is touched on the main
     * thread. It keeps firing until cancelled, and once the retry limit is reached each run does
     * nothing.
     */
    private void scheduleTransformUpdates() {
        long delay = 50;

        transformTask = scheduler.scheduleWithFixedDelay(() -> handler.post(transformRunnable), delay, delay, TimeUnit.MILLISECONDS);
    }

    // Re-applies the transform matrix to the texture view until the retry limit is reached.
    Runnable transformRunnable = new Runnable() {
        @Override
        public void run() {
            if (textureView == null) {
                return;
            }

            if (transformRetries >= maxTransformRetries) {
                return;
            }

            // Restores the last computed matrix when the view's current one differs; it never
            // recomputes, so a new size or angle only takes effect through applyVideoTransform.
            android.graphics.Matrix currentMatrix = textureView.getTransform(null);

            boolean matrixEqual = currentMatrix.equals(transformMatrix);

            if (!matrixEqual) {
                textureView.setTransform(transformMatrix);
            }
            transformRetries++;
        }
    };

    /**
     * Fit example: a 1920x1080 view at 90° with 1920x1080 video swaps the container to 1080x1920
     * (ratio 0.5625). The video ratio 1.78 is larger, so calX=1080 and calY≈607.5. A 1920x1080
     * texture then gets scale 0.5625 on both axes, and after the 90° turn the picture is 607.5
     * wide by 1080 high, inside the view.
     */
    private void applyVideoTransform() {
        if (textureView == null) {
            View surface = getVideoSurfaceView();
            if (surface instanceof TextureView) {
                textureView = (TextureView) surface;
            }
            if (textureView == null) {
                return;
            }
        }

        // After release the player is null, so getVideoSize throws, the height stays 0 and the
        // zero check below skips the transform.
        float videoW = 0, videoH = 0;

        try {
            videoW = exoPlayer.getVideoSize().width;
            videoH = exoPlayer.getVideoSize().height;
        }catch (Exception e)
        {
            videoH = 0;
        }

        // Skips until both a video size and a layout are known; a later layout calls this again.
        if (videoW == 0 || videoH == 0 || measuredWidth == 0 || measuredHeight == 0) {
            return;
        }

        float containerW = measuredWidth;
        float containerH = measuredHeight;

        // At 90 or 270 degrees the picture lies on its side, so the math uses the swapped
        // container and the rotation lines it up with the view.
        if ((angle % 180 != 0)) {
            float temp = containerW;
            containerW = containerH;
            containerH = temp;
        }

        final float videoRatio = videoW / videoH;
        final float containerRatio = containerW / containerH;

        // Other scale types keep the unrotated measured size.
        float calX = measuredWidth;
        float calY = measuredHeight;

        switch (scaleType) {
            case 0:
                calX = containerW;
                calY = containerH;
                break;

            case modeFixedWidth:
                break;

            case modeFit:
                if (videoRatio > containerRatio) {
                    calY = containerW / videoRatio;
                    calX = containerW;
                } else {
                    calX = (containerH * videoRatio);
                    calY = containerH;
                }
                break;

            // Overflows one axis so the other matches the container exactly; the int casts drop
            // the fraction.
            case modeFill:
                if (videoRatio > containerRatio) {
                    calX = (int) (containerH * videoRatio);
                    calY = containerH;
                } else {
                    calY = (int) (containerW / videoRatio);
                    calX = containerW;
                }
                break;
        }

        transformMatrix.reset();

        final int textureW = textureView.getWidth();
        final int textureH = textureView.getHeight();

        final float scaleX = calX / textureW;
        final float scaleY = calY / textureH;

        // Scales about the texture center in unrotated axes first, then rotates about the same
        // center; in the other order calX would land on the view's other axis.
        transformMatrix.postScale(scaleX, scaleY, textureW / (float) 2, textureH / (float) 2);

        transformMatrix.postRotate(angle, textureW / (float) 2, textureH / (float) 2);

        textureView.setTransform(transformMatrix);
    }

    private void initPlayer(Context ctx, AttributeSet attrsSet) {
        context = ctx;
        readAttributes(attrsSet);
        setBackgroundColor(android.graphics.Color.BLACK);

        exoPlayer = new ExoPlayer.Builder(context).build();
        transformMatrix = new android.graphics.Matrix();
        setPlayer(exoPlayer);
        // FILL stretches the surface over the whole view, so aspect and rotation come only from
        // the matrix.
        setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        setUseController(false);
        exoPlayer.prepare();

        // Message 1 hides the cover, 2 shows it, and 3 cancels the transform task and hides the
        // cover; each one returns early when there is no cover.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        if (coverView == null) return;
                        coverView.setVisibility(View.INVISIBLE);
                    }
                    break;

                    case 2: {
                        if (coverView == null) return;
                        coverView.setVisibility(View.VISIBLE);
                    }
                    break;

                    case 3: {
                        if ((transformTask != null) && (!transformTask.isDone()) && (!transformTask.isCancelled())) {
                            transformTask.cancel(true);
                        }

                        if (coverView == null) return;
                        coverView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
        };

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // This local shadows the field and is copied into it only when the surface is a
        // TextureView; applyVideoTransform repeats the lookup if it is still null.
        View textureView = getVideoSurfaceView();
        exoPlayer.addListener(this);
        // Loops the current item by default; setRepeatMode and setRepeatModeOne change that.
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);

        if (textureView instanceof TextureView) {
            this.textureView = (TextureView) textureView;
        }
        initCoverView();
    }

    /**
     * Reads index 0 of the RotationExoplayer styleable into showCover, keeping true if it can't be
     * read; this must run before initCoverView, which reads the flag.
     */
    private void readAttributes(AttributeSet attrsSet) {
        if (attrsSet == null) return;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrsSet, R.styleable.RotationExoplayer);
        try {
            showCover = typedArray.getBoolean(0, true);
        } catch (Exception e) {
            // keep the default value
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Only the first READY after setMediaItem starts playback; later READY states, such as after a
     * seek while paused, leave the play state alone.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
            if (pendingAutoPlay) {
                pendingAutoPlay = false;
                startPlayback();
            }
        } else if (state == Player.STATE_ENDED) {
            if (videoListener != null) {
                videoListener.onEnded();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Resetting the counter lets a live task apply the matrix again; a new task is scheduled
        // only when none is running.
        transformRetries = 0;
        if ((transformTask == null) || transformTask.isCancelled() || transformTask.isDone()) {
            scheduleTransformUpdates();
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (videoListener != null) {
            videoListener.onFirstFrameRendered();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (videoListener != null) {
            videoListener.onError(error);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Hides the cover 400 ms after the first play that follows setMediaItem; later play
        // changes only reach the listener.
        if (awaitingFirstFrame && isPlaying) {
            handler.sendEmptyMessageDelayed(1, 400);
            this.awaitingFirstFrame = false;
        }
        if (videoListener != null) {
            videoListener.onPlayingChanged(isPlaying);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Reads the sizes after super has laid out the children, so the texture view already has
        // its final size for the matrix.
        this.measuredHeight = getMeasuredHeight();
        this.measuredWidth = getMeasuredWidth();

        applyVideoTransform();
    }

    public void setRepeatModeOne(int repeatModel) {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.setRepeatMode(repeatModel);
    }

    public void replay() {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.seekTo(0);
        exoPlayer.play();
    }

    /**
     * Drops the context, cover and listener first, so queued callbacks find nothing to act on. The
     * transform task is cancelled here only if the player was playing, but shutdownNow stops the
     * scheduler in either case.
     */
    public void release() {
        context = null;

        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        coverView = null;
        videoListener = null;

        if (exoPlayer != null) {
            exoPlayer.removeListener(this);

            if (exoPlayer.isPlaying()) {
                if (transformTask != null) {
                    transformTask.cancel(true);
                }
                exoPlayer.pause();
                exoPlayer.stop();
            }
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Ignores an unchanged angle; otherwise the relayout runs applyVideoTransform with the new
     * rotation.
     */
    public void setAngle(int degrees) {
        if (this.angle == degrees) {
            return;
        }
        this.angle = degrees;
        requestLayout();
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setPlayWhenReady(boolean isPlaying) {
        if (exoPlayer == null) {
            return;
        }

        exoPlayer.setPlayWhenReady(isPlaying);
    }

    public void setRepeatMode(boolean repeatMode) {
        exoPlayer.setRepeatMode(repeatMode ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

}
