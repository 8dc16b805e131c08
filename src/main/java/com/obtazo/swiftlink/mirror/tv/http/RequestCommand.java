/*
 * Builds the headers shared by requests and fetches the release configuration, turning a code-0
 * reply into a NewVersionInfo.
 */
package com.obtazo.swiftlink.mirror.tv.http;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.util.JsonConvert;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RequestCommand
{
	private static final int RETRY_COUNT = 1;
	/**
	 * Returns a new map on each call, so a caller can add headers such as accept-language without
	 * affecting other requests.
	 */
	public static Map<String, String> getDefaultHeader() {
		Map<String, String> map = new HashMap<>();
		map.put("Unique-Id", MirrorApplication.getInstance().getDeviceIdentity());
		map.put("Client-Version", "2.18.11.10");
		map.put("Channel", MirrorApplication.getInstance().getUmengChannel());
		map.put("Package-Name", "com.obtazo.swiftlink.mirror.tv");
		return map;
	}

	public static NewVersionInfo getNewVersionInfo() {
		Map<String, String> map = getDefaultHeader();
		// Joins language and country with a hyphen, e.g. en-US; a locale with no country gives
		// "en-".
		map.put("accept-language",        Locale.getDefault().getLanguage()
                + "-"
                + Locale.getDefault().getCountry());
		// One attempt, no toast and no encryption; this overload parses the code/msg/result
		// envelope.
		NetRequestResult result = NetRequestUtil.executeGetRequest("https://www.vendor.example/api/release/android-tv/config", map, RETRY_COUNT, false, false);
		// Any result short of a network Ok with code 0 and a non-null result string yields null.
		if (result.mNetErrorCode == NetRequestError.Ok
				&& result.mServerResponse != null
				&& result.mServerResponse.mCode == 0
				&& result.mServerResponse.mJsonResult != null) {
			NewVersionInfo info = JsonConvert.fromJson(result.mServerResponse.mJsonResult, NewVersionInfo.class);
			return info;
		}

		return null;
	}
}
