/*
 * Builds the app's standard request headers and uses them to fetch new-version data from a
 * download endpoint, parsing the JSON reply into a NewVersionInfo or returning null.
 */
package com.obtazo.swiftlink.mirror.tv.http;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.util.JsonConvert;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebServer {

    private static final int RETRY_COUNT = 1;
    /**
     * Returns a new mutable map on each call, so callers such as getNewVersionInfo can add headers
     * without affecting other callers.
     */
    public static Map<String, String> getDefaultHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Unique-Id", MirrorApplication.getInstance().getDeviceIdentity());
        headers.put("Client-Version", "1.0.2.9");
        headers.put("Channel", MirrorApplication.getInstance().getUmengChannel());
        headers.put("Package-Name", "com.obtazo.swiftlink.mirror.tv");
        return headers;
    }

    public static NewVersionInfo getNewVersionInfo() {
        String url = String.format("https://downloads.example/api/files/download/client?type=%1d", 11);
        Map<String, String> headers = getDefaultHeader();
        // Joins language and country, so "en" and "US" give "en-US"; an empty country leaves a
        // trailing dash, "en-".
        String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        headers.put("accept-language", language);
        NetRequestResult requestResult = NetRequestUtil.executeGetRequest(url, headers, RETRY_COUNT,
                false, false);
        // The reply is parsed only when the network result is Ok, the server code is 0 and the
        // JSON body is non-null; any other outcome returns null.
        if (requestResult.mNetErrorCode == NetRequestError.Ok &&
                requestResult.mServerResponse != null &&
                requestResult.mServerResponse.mCode == 0 &&
                requestResult.mServerResponse.mJsonResult != null) {
            return JsonConvert.fromJson(requestResult.mServerResponse.mJsonResult, NewVersionInfo.class);
        }
        return null;
    }
}
