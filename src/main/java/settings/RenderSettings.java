package settings;

import app.mirror.MirrorOptions;

import model.MediaItem;

/**
 * What the mirror screen last asked of the session: the options the service handed over and the
 * mirror size requested from the sender.
 */
public class RenderSettings {

    /**
     * Told when the display asks the sender for another mirror size.
     */
    public interface Listener {
        void onInputEvent(MediaItem item);
    }

    private MirrorOptions options;
    private MediaItem mediaItem;

    public void setOptions(MirrorOptions options) {
        this.options = options;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
