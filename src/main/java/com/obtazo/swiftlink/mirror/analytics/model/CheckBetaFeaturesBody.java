package com.obtazo.swiftlink.mirror.analytics.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.BuildConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The beta-feature query: the device's fields and a one-time MD5, which the server uses as the
 * AES key of its answer.
 */
public class CheckBetaFeaturesBody
{
	@SerializedName("brand")
	private String brand = Build.BRAND;
	@SerializedName("model")
	private String model = Build.MODEL;
	@SerializedName("board")
	private String board = Build.BOARD;
	@SerializedName("device")
	private String device = Build.DEVICE;
	@SerializedName("version")
	private String version = BuildConfig.VERSION_NAME;
	@SerializedName("timestamp")
	private long timestamp = System.currentTimeMillis();
	@SerializedName("mD5")
	private String mD5;

	public CheckBetaFeaturesBody()
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((UUID.randomUUID() + "==" + timestamp).getBytes());
			mD5 = String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			mD5 = "";
		}
	}

	public String getMD5()
	{
		return mD5;
	}
}
