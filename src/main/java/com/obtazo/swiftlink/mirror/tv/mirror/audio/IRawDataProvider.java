package com.obtazo.swiftlink.mirror.tv.mirror.audio;

public interface IRawDataProvider {
    // callback when data is available.
    void onAudioDataReceived(byte[] data);
}
