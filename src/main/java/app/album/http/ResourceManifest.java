/*
 * Resource manifest parsed by Gson: a version number and the list of folders.
 */
package app.album.http;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ResourceManifest {
    @SerializedName("version")
    public int version;
    @SerializedName("content")
    public List<ResourceFolder> contents;
}
