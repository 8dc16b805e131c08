/*
 * Describes one file item for an analytics event. The constructor turns a byte size into megabytes
 * rounded to two places and turns an integer result code into a text label, and toJson serializes
 * the fields under their annotated JSON keys. convertToResult is static and EventShowAlbum also
 * calls it, so both events share the same result labels.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventFileItemMoreInfo implements Serializable
{
	@SerializedName("mime_type")
	private String mimeType;
	@SerializedName("file_name")
	private String fileName;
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



	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	public static final int UNKNOWN = 2;
	public static final int APK_NO_PERMISSION = 3;

	/**
	 * fileSize is in bytes, width and height are stored unchanged, and result is one of the code
	 * constants above.
	 */
	public EventFileItemMoreInfo(String fileType, String fileName, long fileSize, int width, int height, int result)
	{
		this.mimeType = fileType;
		this.fileName = fileName;
		double mb = (double)fileSize / 1024d / 1024d;
		// Any positive size under 0.011 MB is raised to 0.01 so that a tiny file never rounds to
		// 0.00; for example, 2000 bytes is about 0.0019 MB and is reported as 0.01, while 0 bytes
		// stays 0.0.
		if (mb > 0.0 && mb < 0.011)
		{
			mb = 0.01;
		}
		BigDecimal bg = new BigDecimal(mb);
		// Rounds HALF_UP at two places, so 1234567 bytes, about 1.1774 MB, becomes 1.18.
		mb = bg.setScale(2, RoundingMode.HALF_UP).doubleValue();
		this.fileSize = mb;
		this.width = width;
		this.height = height;
		this.result = convertToResult(result);
	}

	public static String convertToResult(int resultInt) {
		switch (resultInt) {
            case UNKNOWN:
                return "unknown";
            case FAIL:
                return "fail";
            case APK_NO_PERMISSION:
                return "apk_no_permission";
            // Any code outside 0 to 3, such as 7, also falls through to "success".
            case SUCCESS:
            default:
                return "success";
        }
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public double getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(double fileSize)
	{
		this.fileSize = fileSize;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getResult()
	{
		return result;
	}

	/**
	 * Takes an integer code and stores its label, so getResult returns a String while this setter
	 * takes an int.
	 */
	public void setResult(int result)
	{
		this.result = convertToResult(result);
	}
	
	public String toJson()
	{
		return JsonUtils.toJson(this);
	}
}
