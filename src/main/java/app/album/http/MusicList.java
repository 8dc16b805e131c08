/*
 * JSON model of a music list: a version number and the entries under "music_files".
 */
package app.album.http;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class MusicList {
    @SerializedName("version")
    public int version;

    @SerializedName("music_files")
    public List<MusicFile> musicFiles;
}
