/*
 * Carries the album and music names chosen in a music selection event and serializes them to JSON
 * under the keys album and music.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventMusicSelecter
{
	@SerializedName("album")
	private String album;
	@SerializedName("music")
	private String music;
	public EventMusicSelecter(String album, String music)
	{
		this.album = album;
		this.music = music;
	}
	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
