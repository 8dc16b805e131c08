/*
 * Reports two counts, photos and videos, fixed by the constructor with no setters, and serialized
 * by toJson.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventCloudItemAutoPlayInfo {

    @SerializedName("photos")
    private int photos;

    @SerializedName("videos")
    private int videos;

    public EventCloudItemAutoPlayInfo(int photos, int videos) {
        this.photos = photos;
        this.videos = videos;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
