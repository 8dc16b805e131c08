/*
 * Receives playback events when the current item or the playback state changes.
 */
package app.listeners;

import java.util.EventListener;

public interface PlayerListener extends EventListener {

    void onItemChanged(PlaybackEvent event);

    void onStateChanged(PlaybackEvent event);
}
