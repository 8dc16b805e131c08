/*
 * Wraps an analytics event in a signed envelope and renders it as a multipart form part. A caller
 * creates it with a type code from the constants, attaches the event's JSON text with addContent,
 * and then calls build. build computes the MD5 signature from the device id, the key, the type,
 * the platform and the creation time, and getFormData or getFormDataBytes then embed toJson of the
 * whole envelope. Content is not part of the signature, but changing the type, device id, platform
 * or time after build leaves mD5 stale until build runs again.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.Serializable;
import java.security.MessageDigest;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class NeroMessage implements Serializable
{
	/**
	 * Type codes sent in the type field. The numbers are not contiguous: 7, 15 and 18 to 22, among
	 * others, have no constant here, and button clicks use 100.
	 */
	public static final int EVENT_FIRST_START = 1;
	public static final int EVENT_CRASH = 2;
	public static final int EVENT_SCAN_QRCODE_FAIL = 3;
	public static final int EVENT_CONNECT_TARGET_FAIL = 4;
	public static final int EVENT_TV_FEEDBACK = 5;
	public static final int EVENT_MIRROR_DURATION = 6;
	public static final int EVENT_PLAY_BY_DLNA = 8;
	public static final int EVENT_DLNA_RECEIVER = 9;
	public static final int EVENT_SEND_PHOTO_DIGITAL_ALBUM = 10;
	public static final int EVENT_PLAY_BY_DLNA_YOUTUBE = 11;
	public static final int EVENT_APPLICATION_START = 12;
	public static final int EVENT_APPLICATION_STOP = 13;
	public static final int EVENT_BUY_SUBSCRIPTION = 14;
	public static final int EVENT_ALBUM_PLAY = 16;
	public static final int EVENT_PAIR_RESULT = 17;
	public static final int EVENT_IN_APP_REVIEW = 24;
	public static final int EVENT_DECODER_INFO = 31;
	public static final int EVENT_MUSIC_SELECTER = 30;
	public static final int EVENT_ALBUM_SHOW = 23;
	public static final int EVENT_FILE_ITEM_CLICK = 25;
	public static final int EVENT_FILE_ITEM_LONG_PRESSED_DELETE = 26;
	public static final int EVENT_BUTTON_CLICK = 100;
	public static final int EVENT_ACCOUNT_INFO_IN_DIGITAL_SIGNAGE = 33;
	public static final int EVENT_PLAY_IN_DIGITAL_SIGNAGE = 34;
	public static final int EVENT_CLICK_IN_DIGITAL_SIGNAGE = 35;
	public static final int EVENT_DOWNLOAD_FILE_FOR_DIGITAL_SIGNAGE = 36;
	public static final int EVENT_FAILED_DOWNLOAD_FILE_WITH_NOT_ENOUGH_SPACE = 37;
	// key mixed into the message signature
	private static final String Key = "YOUR_MESSAGE_KEY";
	@SerializedName("type")
	private Integer type;
	@SerializedName("clientDateMS")
	private Long clientDateMS = System.currentTimeMillis();
	@SerializedName("content")
	private String content;
	@SerializedName("mD5")
	private String mD5;
	@SerializedName("subTitle")
	private String subTitle = "1001Tvs";
	@SerializedName("deviceId")
	private String deviceId = MirrorApplication.getInstance().getHardwareId();
	/**
	 * Also part of the signature string.
	 */
	@SerializedName("platform")
	private Integer platform = 1;
	@SerializedName("comment")
	private String comment = "";
	@SerializedName("sessionId")
	private String sessionId = MirrorApplication.getInstance().getRandomDeviceId();
	@SerializedName("appVersion")
	private String appVersion = "2.20.10.11";

	private static final String prefix = "--";
	private static final String endLine = "\r\n";


	public NeroMessage()
	{
	}

	public NeroMessage(int type)
	{
		this.type = type;
	}

	/**
	 * Returns this, so construction, addContent and build can be chained.
	 */
	public NeroMessage addContent(String content)
	{
		this.content = content;
		return this;
	}

	public NeroMessage build()
	{
		String id = deviceId;
		String token = Key;
		// The fields are joined with == in a fixed order. A type left null, as with the
		// no-argument constructor, appears as the text null.
		String param = id + "=="
				+ token + "=="
				+ type + "==" + platform + "=="
				+ clientDateMS;

		mD5 = string2MD5(param);
		return this;
	}

	public Long getClientDateMS()
	{
		return clientDateMS;
	}

	public String getComment()
	{
		return comment;
	}

	public String getContent()
	{
		return content;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getFormData(String boundary)
	{
		// Builds one multipart part: a delimiter line, a JSON content-type header, a form-data
		// disposition named MessageData, a blank line, the JSON, and then the closing delimiter
		// with two trailing dashes, each line ending in CRLF. With boundary b, the first line is
		// --b and the last is --b--.
		String body = prefix + boundary + endLine +
				"Content-Type: " + "application/json" + "; charset=" + "utf-8" + endLine +
				"Content-Disposition: form-data; name=MessageData" + endLine +
				endLine +
				toJson() +
				endLine + prefix + boundary + prefix + endLine;
		return body;
	}

	public byte[] getFormDataBytes(String boundary)
	{
		String body = prefix + boundary + endLine +
				"Content-Type: " + "application/json" + "; charset=" + "utf-8" + endLine +
				"Content-Disposition: form-data; name=MessageData" + endLine +
				endLine +
				toJson() +
				endLine + prefix + boundary + prefix + endLine;
		// Same text as getFormData, encoded by String.getBytes() with the platform default
		// charset.
		return body.getBytes();
	}

	public Integer getPlatform() {
		return platform;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public Integer getType() {
		return type;
	}

	public void setClientDateMS(Long clientDateMS)
	{
		this.clientDateMS = clientDateMS;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setPlatform(Integer platform) {
		this.platform = platform;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSubTitle(String subTitle)
	{
		this.subTitle = subTitle;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}

	public String toJson()
	{
		return JsonUtils.toJson(this);
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the input, or an empty string if the MD5
	 * algorithm cannot be obtained.
	 */
	public static String string2MD5(String inStr)
	{
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
			return "";
		}
		char[] charArray = inStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		// Each char is narrowed to its low 8 bits, so the input is hashed as one byte per
		// character, and characters above U+00FF lose their upper bits.
		for (int i = 0; i < charArray.length; i++)
		{
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md5.digest(byteArray);

		StringBuilder hexValue = new StringBuilder();

		for (byte md5Byte : md5Bytes) {
			int val = ((int) md5Byte) & 0xff;
			// Pads values below 16 so that each byte gives two hex digits; for example, 10 becomes
			// 0a rather than a.
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();

	}

}
