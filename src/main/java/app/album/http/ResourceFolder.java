package app.album.http;

import java.util.List;

import n5.c_2;

public class ResourceFolder {
    @c_2("folder")
    public String folder;
    @c_2("thumbnail_folder")
    public String thumbnailFolder;
    @c_2("is_horizonal")
    public int horizontal;
    @c_2("is_video")
    public int video;
    @c_2("translation")
    public LocalizedText translation;
    @c_2("files")
    public List<String> files;

    public boolean isHorizontal() {
        return horizontal == 1;
    }

    public boolean isVideo() {
        return video == 1;
    }
}
