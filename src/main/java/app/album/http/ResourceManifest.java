package app.album.http;

import java.util.List;

import n5.c_2;

public class ResourceManifest {
    @c_2("version")
    public int version;
    @c_2("content")
    public List<ResourceFolder> contents;
}
