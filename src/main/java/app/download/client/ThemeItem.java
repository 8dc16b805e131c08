/*
 * key, title and the theme-level video flag are fixed at construction. The thumbnail paths, their
 * own video flags and hasFiles can be set later, and WallpaperAdapter reads them each time a card
 * is bound. topVideo and bottomVideo start false and choose the placeholder drawables for each
 * half of the card. The theme-level flag is what the adapter sends as is_video_theme.
 */
package app.download.client;

/**
 * One card of the albums and wallpaper grid: a built-in album (MY_ALBUM_*) or a wallpaper theme
 * (its folder is the key), with the paths of the two files it shows as thumbnails.
 */
public class ThemeItem {
    private final String key;
    private final String title;
    private String topThumbnail;
    private String bottomThumbnail;
    /**
     * This covers the whole theme; topVideo and bottomVideo cover the single thumbnails.
     */
    private final boolean video;
    private boolean topVideo;
    private boolean bottomVideo;
    /**
     * Defaults to true, so a card stays visible unless setHasFiles(false) is called. The adapter
     * only hides MY_ALBUM_FROM_FILE keys whose flag is false.
     */
    private boolean hasFiles = true;

    public ThemeItem(String key, String title, String topThumbnail, String bottomThumbnail, boolean video) {
        this.key = key;
        this.title = title;
        this.topThumbnail = topThumbnail;
        this.bottomThumbnail = bottomThumbnail;
        this.video = video;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVideo() {
        return video;
    }

    public String getTopThumbnail() {
        return topThumbnail;
    }

    public void setTopThumbnail(String topThumbnail) {
        this.topThumbnail = topThumbnail;
    }

    public String getBottomThumbnail() {
        return bottomThumbnail;
    }

    public void setBottomThumbnail(String bottomThumbnail) {
        this.bottomThumbnail = bottomThumbnail;
    }

    public boolean isTopVideo() {
        return topVideo;
    }

    public void setTopVideo(boolean topVideo) {
        this.topVideo = topVideo;
    }

    public boolean isBottomVideo() {
        return bottomVideo;
    }

    public void setBottomVideo(boolean bottomVideo) {
        this.bottomVideo = bottomVideo;
    }

    public boolean hasFiles() {
        return hasFiles;
    }

    public void setHasFiles(boolean hasFiles) {
        this.hasFiles = hasFiles;
    }
}
