/*
 * Receives ExoPlayerAdapter's playback events, each carrying the PlaylistItem loaded at that
 * moment, which may be null.
 */
package app.playback;

import app.media.PlaylistItem;

public interface PlaybackListener {

    void onPause3(PlaylistItem mediaItem);

    void onError2(PlaylistItem mediaItem);

    void onStart2(PlaylistItem mediaItem);

    void onStop3(PlaylistItem mediaItem);

    void onPlay(PlaylistItem mediaItem);

    void onComplete(PlaylistItem mediaItem);

    void onPrepared(PlaylistItem mediaItem);
}
