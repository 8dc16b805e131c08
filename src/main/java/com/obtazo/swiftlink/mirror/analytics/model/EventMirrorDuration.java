/*
 * Records one screen-mirroring session as an analytics event. It holds formatted start and end
 * times, the sender, the TV client type as receiver, the duration in whole seconds and per-second
 * averages derived from the two frame arguments. The two ClientInfo constructors take the sender
 * type and id from the protocol object and the local device identity. The longer of them also
 * gathers network addresses, SSID, app version and mode flags, while the String constructor leaves
 * ids, sound, network and mode fields unset. toJson serializes whatever has been filled.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;
import app.util.NetworkUtil;
import app.util.DateUtil;

public class EventMirrorDuration implements Serializable
{
	public static final String VALUE_AUDIO_YES = "Yes";
	public static final String VALUE_AUDIO_NO = "No";
	/**
	 * A 24-hour clock with seconds, unlike the 12-hour pattern of EventFirstLaunch.
	 */
	public static final String timeFormat = "yyyy/MM/dd HH:mm:ss";
	//EVENT_MIRROR_DURATION
	@SerializedName("start_time")
	private String startTime;
	@SerializedName("end_time")
	private String endTime;
	@SerializedName("from")
	private String from;
	@SerializedName("from_device_id")
	private String fromDeviceId;
	@SerializedName("to")
	private String to;
	@SerializedName("by")
	private String by;
	@SerializedName("to_device_id")
	private String toDeviceId;
	//second
	@SerializedName("duration")
	private long duration;
	//Yes, No,NotSupport
	@SerializedName("sound")
	private String sound;
	/**
	 * The initializer sets this for every constructor from the application's random device id.
	 */
	@SerializedName("session_id")
	private String sessionId = MirrorApplication.getInstance().getRandomDeviceId();
	@SerializedName("receiver_avg_receive_fps")
	private long receiverFps;
	@SerializedName("receiver_avg_decode_fps")
	private long decodeFps;
	@SerializedName("receiver_decoder_name")
	private String decoderName;
	@SerializedName("self_ip")
	private String selfIp;
	@SerializedName("target_ip")
	private String targetIp;
	@SerializedName("to_ssid")
	private String toSsid;
	@SerializedName("to_app_version")
	private String toAppVersion;
	/**
	 * Defaults to empty, and no constructor changes it; only setFromSsid does.
	 */
	@SerializedName("from_ssid")
	private String fromSsid = "";
	@SerializedName("capture_mode")
	private String captureMode;
	@SerializedName("high_performance_mode")
	private boolean isHeightPerformanceMode;
	@SerializedName("auto_image_quality")
	private boolean isAutoImageQuality;

	/**
	 * startTime and endTime are epoch milliseconds and are unboxed for the subtraction, so neither
	 * may be null. sound is fixed to "NotSupport", and the network and mode fields stay unset.
	 */
	public EventMirrorDuration(Long startTime, Long endTime, ScreenMirrorProto.ClientInfo clientInfo, String by, int receiverFps,int decodeFps, String decoderName)
	{
		this.startTime = DateUtil.formatTime(startTime, timeFormat);
		this.endTime = DateUtil.formatTime(endTime, timeFormat);
		this.from = clientInfo.getType().name();
		this.fromDeviceId = clientInfo.getId();
		this.to = ScreenMirrorProto.ClientType.TV.name();
		this.by = by;
		this.toDeviceId = MirrorApplication.getInstance().getDeviceIdentity();
		// Whole seconds, truncated: a span of 4500 ms gives 4, and any span under 1000 ms gives 0.
		this.duration = (endTime - startTime)/1000l;
		this.sound = "NotSupport";
		// Zero seconds would divide by zero, so -1 marks both averages as unavailable. Otherwise
		// each frame argument is divided by the seconds with integer division; for example, 240
		// over 4 seconds gives 60.
		if (duration != 0)
		{
			this.receiverFps = receiverFps/duration;
			this.decodeFps = decodeFps/duration;
		}
		else
		{
			this.receiverFps = -1;
			this.decodeFps = -1;
		}
		this.decoderName = decoderName;
	}

	public EventMirrorDuration(Long startTime, Long endTime, ScreenMirrorProto.ClientInfo clientInfo, String by, String sound, String selfIp, String mode,boolean highPerformance,boolean autoQuality, long receiverFps,long decodeFps,String decoderName)   {
		this.startTime = DateUtil.formatTime(startTime, timeFormat);
		this.endTime = DateUtil.formatTime(endTime, timeFormat);
		this.from = clientInfo.getType().name();
		this.fromDeviceId = clientInfo.getId();
		this.to = ScreenMirrorProto.ClientType.TV.name();
		this.by = by;
		this.toDeviceId = MirrorApplication.getInstance().getDeviceIdentity();
		this.duration = (endTime - startTime)/1000l;
		this.sound = sound;
		this.selfIp = selfIp;
		// Uses the connection address and falls back to the hotspot address only when the
		// connection address is null; the SSID on the next line follows the same rule.
		this.targetIp = NetworkUtil.getInstance().getConnectionIp() == null ? NetworkUtil.getInstance().getHotspotIp() : NetworkUtil.getInstance().getConnectionIp();
		this.toSsid = NetworkUtil.getInstance().getConnectionSsid() == null ? NetworkUtil.getInstance().getHotspotSsid() : NetworkUtil.getInstance().getConnectionSsid();
		// A hard-coded application version string, the same literal that EventFirstLaunch,
		// EventPairResult and NeroMessage use.
		this.toAppVersion =  "2.20.10.11";
		this.captureMode = mode;
		this.isHeightPerformanceMode = highPerformance;
		this.isAutoImageQuality = autoQuality;
		if (duration != 0)
		{
			this.receiverFps = receiverFps/duration;
			this.decodeFps = decodeFps/duration;
		}
		else
		{
			this.receiverFps = -1;
			this.decodeFps = -1;
		}
		this.decoderName = decoderName;
	}

	/**
	 * The sender is given as plain text. fromDeviceId, toDeviceId, sound, the IP, SSID, version
	 * and capture mode fields are left null, and both mode flags stay false.
	 */
	public EventMirrorDuration(Long startTime, Long endTime, String from, String by, int receiverFps,int decodeFps, String decoderName)
	{
		this.startTime = DateUtil.formatTime(startTime, timeFormat);
		this.endTime = DateUtil.formatTime(endTime, timeFormat);
		this.from = from;
		this.to = ScreenMirrorProto.ClientType.TV.name();
		this.by = by;
		this.duration = (endTime - startTime)/1000l;
		if (duration != 0)
		{
			this.receiverFps = receiverFps/duration;
			this.decodeFps = decodeFps/duration;
		}
		else
		{
			this.receiverFps = -1;
			this.decodeFps = -1;
		}
		this.decoderName = decoderName;
	}

	public String getBy()
	{
		return by;
	}

	public String getCaptureMode()
	{
		return captureMode;
	}

	public long getDuration()
	{
		return duration;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public String getFrom()
	{
		return from;
	}

	public String getFromDeviceId()
	{
		return fromDeviceId;
	}

	public String getFromSsid() {
		return fromSsid;
	}

	public String getSelfIp()
	{
		return selfIp;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getSound()
	{
		return sound;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public String getTargetIp()
	{
		return targetIp;
	}

	public String getTo()
	{
		return to;
	}

	public String getToAppVersion()
	{
		return toAppVersion;
	}

	public String getToDeviceId()
	{
		return toDeviceId;
	}

	public String getToSsid()
	{
		return toSsid;
	}

	public boolean isAutoImageQuality()
	{
		return isAutoImageQuality;
	}

	public boolean isHeightPerformanceMode()
	{
		return isHeightPerformanceMode;
	}

	public void setAutoImageQuality(boolean isAutoImageQuality)
	{
		this.isAutoImageQuality = isAutoImageQuality;
	}

	public void setBy(String by)
	{
		this.by = by;
	}

	public void setCaptureMode(String captureMode)
	{
		this.captureMode = captureMode;
	}

	/**
	 * Replaces the seconds value only; receiverFps and decodeFps keep the averages computed in the
	 * constructor.
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public void setFromDeviceId(String fromDeviceId)
	{
		this.fromDeviceId = fromDeviceId;
	}

	public void setFromSsid(String fromSsid) {
		this.fromSsid = fromSsid;
	}

	public void setHeightPerformanceMode(boolean isHeightPerformanceMode)
	{
		this.isHeightPerformanceMode = isHeightPerformanceMode;
	}

	public void setSelfIp(String selfIp)
	{
		this.selfIp = selfIp;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setSound(String sound)
	{
		this.sound = sound;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public void setTargetIp(String targetIp)
	{
		this.targetIp = targetIp;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public void setToAppVersion(String toAppVersion)
	{
		this.toAppVersion = toAppVersion;
	}

	public void setToDeviceId(String toDeviceId)
	{
		this.toDeviceId = toDeviceId;
	}

	public void setToSsid(String toSsid)
	{
		this.toSsid = toSsid;
	}

	public String toJson()
	{
		return JsonUtils.toJson(this);
	}
}
