package mirror.decode;

import android.view.Surface;
import android.view.View;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

/**
 * Renders mirror frames onto a surface between start and stop.
 */
public interface FrameRenderer {

    /**
     * deviceId is the sender's id; a decoder blacklisted for it is not used again.
     */
    void start(View view, Surface surface, ScreenMirrorProto.MirrorInfoEntity mirrorInfo, FrameSource source, String deviceId);

    void stop();

    /**
     * True once the renderer has had a key frame (or, for images, a frame) to show.
     */
    boolean isKeyFrameReady();

    /**
     * Set while the activity is paused; a released renderer shows no output.
     */
    void setReleased(boolean released);

    /**
     * Name of the decoder in use, "" when there is none.
     */
    String getCodecName();
}
