package com.obtazo.swiftlink.mirror.analytics.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.BuildConfig;

/**
 * The outcome of beta features on this device (for example a decoder that crashed), with the
 * device's brand, model, board and device name.
 */
public class FeaturesResultBody
{
	@SerializedName("features")
	private FeatureResultItemBody[] features;
	@SerializedName("brand")
	private String brand = Build.BRAND;
	@SerializedName("model")
	private String model = Build.MODEL;
	@SerializedName("board")
	private String board = Build.BOARD;
	@SerializedName("device")
	private String device = Build.DEVICE;

	public FeaturesResultBody(FeatureResultItemBody[] features)
	{
		this.features = features;
	}

	public static class FeatureResultItemBody
	{
		@SerializedName("key")
		private String key;
		@SerializedName("value")
		private String value;
		@SerializedName("memo")
		private String memo;
		@SerializedName("version")
		private String version = BuildConfig.VERSION_NAME;

		public FeatureResultItemBody(String key, String value, String memo)
		{
			this.key = key;
			this.value = value;
			this.memo = memo;
		}
	}
}
