package mirror.decode;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;

import model.MediaItem;

/**
 * Supplies frames to a renderer and receives its callbacks.
 */
public interface FrameSource {

    /**
     * A null result makes the renderer queue end of stream.
     */
    MirrorFrame pollConfigFrame();

    MirrorFrame takeFrame();

    void onFirstFrameShown();

    /**
     * Takes a frame: from the mirror service, or back from a replaced decoder that did not use it.
     */
    void onFrameData(MirrorFrame frame);

    /**
     * Asks the sender for another mirror size.
     */
    void onInputEvent(MediaItem item);

    /**
     * The decoder's output format changed; the view is sized again.
     */
    void onFormatChanged();

    /**
     * True for a MediaTek decoder, which is not fed SEI units.
     */
    void setMtk(boolean isMtk);
}
