/*
 * Summarizes an album playback event as counts of photos and videos plus the music and album
 * names. There are no setters, so these are fixed at construction, and toJson serializes them.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventPlayAlbum
{
	@SerializedName("photos")
	private int photos;
	@SerializedName("videos")
	private int videos;
	@SerializedName("music")
	private String music;
	@SerializedName("from_album")
	private String fromAlbum;	// album name
	
	public EventPlayAlbum(int photos, int videos, String music, String fromAlbum)
	{
		this.photos = photos;
		this.videos = videos;
		this.music = music;
		this.fromAlbum = fromAlbum;
	}

	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
