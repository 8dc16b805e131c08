package app.volume;

/**
 * Told by VolumeManager when a storage volume the app used goes away (unmounted, ejected or no
 * longer writable). isUsingVolume is true when it was the volume the app's folders were on.
 */
public interface VolumeListener {
    void onVolumeRemoved(String path, boolean isUsingVolume);
}
