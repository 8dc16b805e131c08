/*
 * One folder entry of the resource manifest JSON: folder paths, integer flags, translated text and
 * file names.
 */
package app.album.http;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ResourceFolder {
    @SerializedName("folder")
    public String folder;
    @SerializedName("thumbnail_folder")
    public String thumbnailFolder;
    @SerializedName("is_horizonal")
    public int horizontal;
    @SerializedName("is_video")
    public int video;
    @SerializedName("translation")
    public LocalizedText translation;
    @SerializedName("files")
    public List<String> files;

    /**
     * The JSON flags are integers and only 1 means true, so 0, any other value or a missing key
     * reads as false.
     */
    public boolean isHorizontal() {
        return horizontal == 1;
    }

    public boolean isVideo() {
        return video == 1;
    }
}
