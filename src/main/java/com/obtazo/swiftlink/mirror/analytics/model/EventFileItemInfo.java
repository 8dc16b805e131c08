package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

/**
 * A received file the user acted on, by its type and name (event 26, delete).
 */
public class EventFileItemInfo
{
	@SerializedName("mime_type")
	private String mimeType;
	@SerializedName("file_name")
	private String fileName;

	public EventFileItemInfo(String mimeType, String fileName)
	{
		this.mimeType = mimeType;
		this.fileName = fileName;
	}

	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
