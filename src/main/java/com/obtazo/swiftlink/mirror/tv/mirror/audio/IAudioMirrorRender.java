package com.obtazo.swiftlink.mirror.tv.mirror.audio;

import android.media.MediaCodec;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;

public interface IAudioMirrorRender {
    void put(MirrorFrame mirrorFrame);

    void start();

    void stop();

    MediaCodec getDecoder();
}
