package app.album.http;

import java.util.List;

import annotations.JsonName;

/**
 * The fields map to the JSON keys "version" and "music_files".
 */
public class MusicList {
    @JsonName("version")
    public int version;

    @JsonName("music_files")
    public List<MusicFile> musicFiles;
}
