package app.download.client;

/**
 * Told by WallPaperManager when the list of albums and wallpaper themes has changed (a new
 * theme manifest was downloaded and its thumbnails unpacked).
 */
public interface AlbumChangeListener {
    void onAlbumsChanged();
}
