/*
 * A frame consumer fed through put, run between start and stop.
 */
package audio;

import android.media.MediaCodec;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;

public interface AudioSink {
    void put(MirrorFrame mirrorFrame);

    void start();

    void stop();

    MediaCodec getDecoder();
}
