package app.audio.player;

public interface AudioFrameListener {
    // callback when data is available.
    void onAudioData(byte[] data);
}
