package app.audio.player;

/**
 * Where a RawDataPlayer's audio comes from: started with the player's playback and stopped with it.
 */
public interface PlaybackController {
    void start();

    void stop();
}
