package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

/**
 * A media item that a DLNA control point cast to this receiver (event 9).
 */
public class EventDLNAReceiver
{
	@SerializedName("sender")
	private String sender;
	@SerializedName("file_name")
	private String fileName;
	@SerializedName("file_path")
	private String filePath;

	public EventDLNAReceiver(String sender, String fileName, String filePath)
	{
		this.sender = sender;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
