/*
 * Reports a pairing result for analytics, with the TV client type as target, a hard-coded version
 * string as target version, and the result and from values the caller passes.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

public class EventPairResult implements Serializable
{
	//EVENT_PAIR_RESULT
	@SerializedName("target")
	private String target = ScreenMirrorProto.ClientType.TV.name();
	@SerializedName("target_version")
	private String targetVersion;
	@SerializedName("result")
	private String result;
	/**
	 * Has no getter or setter, so only the constructor sets it.
	 */
	@SerializedName("from")
	private String from;

	/**
	 * result is stored as given, with no mapping to the labels other events use.
	 */
	public EventPairResult(String result, String from)
	{
		this.result = result;
		this.targetVersion =  "2.20.10.11";
		this.from = from;
	}

	public String getResult()
	{
		return result;
	}

	public String getTarget()
	{
		return target;
	}

	public String getTargetVersion()
	{
		return targetVersion;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public void setTargetVersion(String targetVersion)
	{
		this.targetVersion = targetVersion;
	}

	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
