package app.volume;

/**
 * One storage volume and the app's folders on it. The *Path fields are the folders the app found
 * there; photoRoot, videoRoot, musicRoot and otherRoot are the album folders (pictures, movies,
 * music, documents) under which each paired device has its own folder. Two infos are equal when
 * their volume paths are.
 */
public class VolumeInfo {
    public String name;
    public String description;
    public String path;
    public long totalSpace;
    public long usableSpace;
    public long availableSpace;
    public boolean primary;
    public boolean removable;

    public String photoPath;
    public String moviesPath;
    public String musicPath;
    public String documentsPath;
    public String wallpaperPath;
    public String appPath;
    public String cloudPath;

    public String photoRoot;
    public String videoRoot;
    public String musicRoot;
    public String otherRoot;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VolumeInfo)) return false;
        return path != null && path.equals(((VolumeInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
