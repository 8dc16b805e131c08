/*
 * Operations a playback backend offers: load a PlaylistItem, play, pause, stop, seek, query state,
 * position and duration, and attach listeners. Error, seek and buffering listeners use
 * android.media.MediaPlayer types, while ExoPlayerAdapter implements it on top of ExoPlayer.
 */
package app.playback;

import android.media.MediaPlayer;

import androidx.media3.ui.PlayerView;

import app.media.PlaylistItem;

public interface PlayerControl {

    public void setDataSource(PlaylistItem item);

    public void play();

    public void release();

    public void stop();

    public void pause();

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    public boolean isPaused();

    public int getDuration();

    public void createPlayer();

    public void setPlayerView(PlayerView playerView) ;

    public void setPlaybackListener(PlaybackListener listener);

    public int getState();

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener);

    public void seekTo(int timeMs);

    public int getPosition();

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener);

    public void resetState();

    public void reset();

    public void updateVideoSize();
}
