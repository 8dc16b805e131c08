package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A FrameLayout that contains a TextureView for video playback and a cover image
 * that is shown until the video starts rendering.
 */
public class RawVideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private Uri videoUri;
    private MediaPlayer mediaPlayer;
    private Surface surface;

    private TextureView textureView;
    private ImageView coverImageView;

    private boolean isSurfaceAvailable = false;
    private boolean isPrepared = false;
    private boolean isMuted = false;
    private OnPreparedListener onPreparedListener;
    private ReentrantLock mMediaPlayerLock = new ReentrantLock();

    public interface OnPreparedListener {
        void onPrepared(RawVideoPlayerView player);
    }

    public RawVideoPlayerView(Context context) {
        super(context);
        init(context);
    }

    public RawVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RawVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The cover is added after the TextureView, so FrameLayout draws it on top until it is hidden.
     */
    private void init(Context context) {
        // Initialize the TextureView for video rendering
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        FrameLayout.LayoutParams textureViewParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(textureView, textureViewParams);

        // Initialize the ImageView for the cover image
        coverImageView = new ImageView(context);
        coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams coverImageViewParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(coverImageView, coverImageViewParams);
    }

    /**
     * A TextureView stretches the video to its own size. This scales the stretched axis back so
     * the video keeps its proportion and fills the view, with the overflow cropped. For example, a
     * 16:9 video (1.78) in a 4:3 view (1.33) gives scaleX = 1.78 / 1.33 ≈ 1.33 and scaleY = 1.
     */
    private void updateVideoTransform() {
        if (mediaPlayer == null) return;

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        // Until the video size and the layout are known, a ratio would be zero or infinite, so the
        // transform is left unchanged.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0)
            return;

        float videoProportion = (float) videoWidth / (float) videoHeight;
        float initScaleType = (float) viewWidth / (float) viewHeight;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (videoProportion > initScaleType) {
            scaleX = videoProportion / initScaleType;
        } else {
            scaleY = initScaleType / videoProportion;
        }

        Matrix matrix = new Matrix();
        // Pivoting on the centre crops the overflow equally from both sides.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    public void hideCoverImg() {
        coverImageView.setVisibility(View.GONE);
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isPlaying() {
        // MediaPlayer.isPlaying can throw IllegalStateException in some states, so it is only
        // asked once prepared.
        if (mediaPlayer != null && isPrepared) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    // --- SurfaceTextureListener Callbacks ---

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // If the player already exists, the new surface is attached here. Otherwise prepare()
        // attaches it.
        this.surface = new Surface(surface);
        isSurfaceAvailable = true;
        if (mediaPlayer != null)
            mediaPlayer.setSurface(this.surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        isSurfaceAvailable = false;
        if (mediaPlayer != null) {
            try {
                // The surface is detached before it is released, so the player does not render
                // into a released surface.
                mediaPlayer.setSurface(null);
            } catch (Exception e) {
                // Ignore
            }
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    /**
     * Prepares the video player. Call this before start() to begin video decoding.
     */
    public void prepare() {
        // This check throws on the caller's thread, before any background work starts.
        if (videoUri == null) {
            throw new IllegalStateException(
                    "Video URI has not been set. Call setVideoURI() or setRawResId() first.");
        }

        // setDataSource and player setup run off the UI thread. The lock serialises overlapping
        // prepare() calls on the shared player.
        new Thread(() -> {
            mMediaPlayerLock.lock();
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    // A reused player must go back to the idle state before it can accept a new
                    // data source.
                    mediaPlayer.reset();
                }

                isPrepared = false;
                mediaPlayer.setDataSource(getContext().getApplicationContext(), videoUri);

                // Attach the surface on the main thread
                post(() -> {
                    // mediaPlayer may already be null if release() ran before this runnable.
                    MediaPlayer player = mediaPlayer;
                    if (player == null)
                        return;

                    if (isSurfaceAvailable && surface != null && player != null) {
                        player.setSurface(surface);
                    }
                });
                mediaPlayer.setOnPreparedListener(mp -> {
                    isPrepared = true;
                    updateVideoTransform();
                    // Applies a mute state that was chosen before preparation finished.
                    float volume = isMuted ? 0 : 1.0f;
                    mp.setVolume(volume, volume);

                    // Posted so the client's listener always runs on the main thread.
                    post(() -> {
                        if (onPreparedListener != null) {
                            onPreparedListener.onPrepared(RawVideoPlayerView.this);
                        }
                    });
                });
                mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                    // When rendering starts, hide the cover image.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // Ensure UI updates happen on the main thread
                        post(this::hideCoverImg);
                    }
                    // Returning true marks every info event as handled.
                    return true;
                });
                mediaPlayer.setLooping(true);
                // Preparation finishes asynchronously, and the prepared listener above then sets
                // isPrepared.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMediaPlayerLock.unlock();
            }
        }).start();
    }

    /**
     * Releases all resources held by the MediaPlayer and Surface.
     */
    public void release() {
        // The fields are cleared at once on the calling thread, so other methods see no player.
        // The blocking stop and release run on a worker thread.
        mMediaPlayerLock.lock();
        MediaPlayer oldPlayer = mediaPlayer;
        Surface oldSurface = surface;
        mediaPlayer = null;
        surface = null;
        isPrepared = false;
        mMediaPlayerLock.unlock();

        new Thread(() -> {
            if (oldPlayer != null) {
                try {
                    oldPlayer.stop();
                } catch (Exception e) {
                    // Ignore
                }
                oldPlayer.release();
            }

            if (oldSurface != null) {
                oldSurface.release();
            }
        }).start();
    }

    /**
     * Set a cover image to display before the video starts playing.
     *
     * @param resId The drawable resource ID for the cover image.
     */
    public void setCoverImg(int resId) {
        coverImageView.setImageResource(resId);
        coverImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Set a cover image to display before the video starts playing.
     *
     * @param bitmap The bitmap.
     */
    public void setCoverImg(Bitmap bitmap) {
        coverImageView.setImageBitmap(bitmap);
        coverImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Mutes or unmutes the video.
     *
     * @param mute True to mute, false to unmute.
     */
    public void setMute(boolean mute) {
        this.isMuted = mute;
        if (mediaPlayer != null) {
            float volume = mute ? 0 : 1.0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Registers a callback to be invoked when the video is ready for playback.
     *
     * @param listener The callback that will run.
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    /**
     * Sets the video to be played from a raw resource.
     *
     * @param resId The raw resource ID of the video file.
     */
    public void setRawResId(int resId) {
        this.videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resId);
    }

    /**
     * Sets the video to be played from a specific URI.
     *
     * @param videoURI The URI of the video.
     */
    public void setVideoURI(Uri videoURI) {
        this.videoUri = videoURI;
    }

    /**
     * Starts or resumes video playback.
     */
    public void start() {
        // Called before preparation completes, this does nothing; it is not queued.
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.start();
        }
    }

    /**
     * Stops video playback.
     */
    public void stop() {
        if (mediaPlayer != null && isPrepared) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // A stopped player must be prepared again before it can start, so start() stays a
            // no-op until prepare() runs again.
            isPrepared = false;
        }
    }
}
