/*
 * Describes an album show event for one file. Besides type, action, file type and album name, it
 * stores the size in megabytes and a result label built exactly as in EventFileItemMoreInfo. Only
 * size, dimensions and result have accessors; the constructor sets the other fields once.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventShowAlbum
{
	@SerializedName("type")
	private String type;
	@SerializedName("action")
	private String action;
	@SerializedName("file_type")
	private String fileType;
	//MB
	@SerializedName("file_size")
	private double fileSize;
	//pixel
	@SerializedName("width")
	private int width;
	@SerializedName("height")
	private int height;
	@SerializedName("result")
	private String result;// success, fail, unknown, apk_no_permission
	@SerializedName("from_album")
	private String fromAlbum;// album name
	
	public EventShowAlbum(String type, String action, String fileType, long fileSize, int width, int height, int result, String fromAlbum)
	{
		this.type = type;
		this.action = action;
		this.fileType = fileType;
		double mb = (double)fileSize / 1024d / 1024d;
		// Positive sizes under 0.011 MB become 0.01, so 5000 bytes, about 0.0048 MB, is reported
		// as 0.01 instead of rounding to 0.00.
		if (mb > 0.0 && mb < 0.011)
		{
			mb = 0.01;
		}
		BigDecimal bg = new BigDecimal(mb);
		mb = bg.setScale(2, RoundingMode.HALF_UP).doubleValue();
		this.fileSize = mb;
		this.width = width;
		this.height = height;
		// Reuses the shared mapping, so a code outside the known ones is reported as success.
		this.result = EventFileItemMoreInfo.convertToResult(result);
		this.fromAlbum = fromAlbum;
	}

	public double getFileSize()
	{
		return fileSize;
	}

	public int getHeight()
	{
		return height;
	}

	public String getResult()
	{
		return result;
	}

	public int getWidth()
	{
		return width;
	}

	public void setFileSize(double fileSize)
	{
		this.fileSize = fileSize;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setResult(int result)
	{
		this.result = EventFileItemMoreInfo.convertToResult(result);
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
