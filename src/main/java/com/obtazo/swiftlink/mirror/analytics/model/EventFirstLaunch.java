/*
 * Captures a first-launch analytics event. Field initializers read device build properties, the
 * application locale and a formatted current time when the object is created, and the constructor
 * then adds a session id, an empty more value and a fixed channel. Because initializers run before
 * the constructor body, every field is filled by the time toJson serializes it under the annotated
 * keys. Construction calls MirrorApplication.getInstance() several times, so that instance must be
 * reachable before this object is made.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import android.os.Build;
import android.util.Log;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.Serializable;
import java.util.Locale;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;
import app.util.DateUtil;

public class EventFirstLaunch implements  Serializable
{
	/**
	 * In the usual date pattern letters, hh is a 12-hour clock and a is the AM/PM marker; the
	 * English locale passed below keeps that marker in English whatever the device language is.
	 */
	public static final String timeFormat = "yyyy/MM/dd hh:mma";
	@SerializedName("app_version")
	private String appVersion = "2.20.10.11";
	@SerializedName("os_name")
	private String osName = android.os.Build.BRAND;
	@SerializedName("machine_name")
	private String machineName = android.os.Build.DEVICE;
	@SerializedName("user_name")
	private String userName = android.os.Build.USER;
	@SerializedName("manufacturer")
	private String manufacture = android.os.Build.MANUFACTURER;
	@SerializedName("model")
	private String model = android.os.Build.MODEL;
	/**
	 * SDK_INT becomes its decimal text, for example "30".
	 */
	@SerializedName("os_version")
	private String osVersion = Build.VERSION.SDK_INT+"";
	/**
	 * Country and language are read once from the application's locale, so they reflect the locale
	 * at construction time.
	 */
	@SerializedName("os_country")
	private String osCountry = MirrorApplication.getInstance().getLocale().getCountry();
	@SerializedName("os_language")
	private String osLanguage = MirrorApplication.getInstance().getLocale().getLanguage();
	@SerializedName("activity_ts")
	private String activityTs = DateUtil.formatTimeLocale(System.currentTimeMillis(), timeFormat, Locale.ENGLISH);
	@SerializedName("session_id")
	private String sessionId;
	@SerializedName("more")
	private String more;
	@SerializedName("channel")
	private String channel;
	
	/**
	 * Same value as NeroMessage.EVENT_FIRST_START.
	 */
	public static final int TYPE_CODE = 1;

	public EventFirstLaunch()
	{
		// activityTs is already set here because field initializers run before this body.
		Log.d("TAG","EventFirstLaunch: activityTs"+activityTs);
		sessionId = MirrorApplication.getInstance().getRandomDeviceId();
		// more starts as an empty string rather than null.
		more = "";
		channel="shafa";
	}

	public String getActivityTs()
	{
		return activityTs;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public String getChannel()
	{
		return channel;
	}

	public String getMachineName()
	{
		return machineName;
	}

	public String getManufacture()
	{
		return manufacture;
	}

	public String getModel()
	{
		return model;
	}

	public String getMore()
	{
		return more;
	}

	public String getOsCountry()
	{
		return osCountry;
	}

	public String getOsLanguage()
	{
		return osLanguage;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setActivityTs(String activityTs)
	{
		this.activityTs = activityTs;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public void setMachineName(String machineName)
	{
		this.machineName = machineName;
	}

	public void setManufacture(String manufacture)
	{
		this.manufacture = manufacture;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public void setMore(String more)
	{
		this.more = more;
	}

	public void setOsCountry(String osCountry)
	{
		this.osCountry = osCountry;
	}

	public void setOsLanguage(String osLanguage)
	{
		this.osLanguage = osLanguage;
	}

	public void setOsName(String osName)
	{
		this.osName = osName;
	}

	public void setOsVersion(String osVersion)
	{
		this.osVersion = osVersion;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String toJson()
	{
		return JsonUtils.toJson(this);
	}
}
