/*
 * Fetches JSON data from the server over HTTP GET and turns it into typed objects: a music list,
 * an app-update record or a resource manifest. Each fetch starts from buildHeaders and adds an
 * accept-language header. It then makes up to three attempts through HttpRequester, with no JSON
 * code check, no decryption and no pause between attempts, and converts the response's result
 * string with JsonUtils. A fetch yields null unless the request finished Ok with a parsed body
 * whose code is 0 and whose result is non-null.
 */
package app.album.http;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.JsonUtils;

public class ApiClient {

    /**
     * Returns a new mutable map on each call, so a caller can add headers without affecting other
     * requests; the Channel header carries the device's local IP.
     */
    public static Map<String, String> buildHeaders() {
        Map<String,String> headers = new HashMap<>();
        headers.put("Unique-Id",MirrorApplication.getInstance().getDeviceIdentity());
        headers.put("Client-Version","2.20.10.11");
        headers.put("Channel",MirrorApplication.getInstance().getLocalIp());
        headers.put("Package-Name", "com.obtazo.swiftlink.mirror.tv");

        return headers;
    }

    public static MusicList fetchData(String url) {
        MusicList musicList = null;

        Map<String, String> headers = buildHeaders();
        // Builds a tag such as "en-US" from language "en" and country "US"; with no country set it
        // becomes "en-".
        headers.put("accept-language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        HttpRequester requester = new HttpRequester();
        Outcome outcome = requester.get(url,headers,3,false,false,0);

        if (outcome.status == StatusCode.Ok && outcome.data != null && outcome.data.code == 0 && outcome.data.result != null) {
            musicList = JsonUtils.fromJson(outcome.data.result, MusicList.class);
        }

        return musicList;
    }

    /** The update server: the setting "update.base.url" (a system property) when set, else the code's server. */
    static String updateBaseUrl(String codeUrl) {
        return System.getProperty("update.base.url", codeUrl);
    }

    public static AppUpdateInfo fetchAppUpdate(boolean chinaMainland) {
        AppUpdateInfo updateInfo = null;

        Map<String, String> headers = buildHeaders();
        headers.put("accept-language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        HttpRequester requester = new HttpRequester();
        // The two servers use different paths, "androidtv" and "android-tv", and the
        // update.base.url property replaces whichever host is chosen.
        String url = chinaMainland?updateBaseUrl("https://www.updates-cn.example")+"/api/release/androidtv/config":updateBaseUrl("https://www.updates.example")+"/api/release/android-tv/config";
        Outcome outcome = requester.get(url,headers,3,false,false,0);

        if (outcome.status == StatusCode.Ok && outcome.data != null && outcome.data.code == 0 && outcome.data.result != null) {
            updateInfo = JsonUtils.fromJson(outcome.data.result, AppUpdateInfo.class);
        }

        return updateInfo;
    }

    public static ResourceManifest fetchResourceManifest(String url, String url2) {
        ResourceManifest manifest = null;

        Map<String, String> headers = buildHeaders();
        headers.put("accept-language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        HttpRequester requester = new HttpRequester();
        Outcome outcome = requester.get(url,headers,3,false,false,0);

        if (outcome.status == StatusCode.Ok && outcome.data != null && outcome.data.code == 0 && outcome.data.result != null) {
            manifest = JsonUtils.fromJson(outcome.data.result, ResourceManifest.class);
        }

        return manifest;
    }
}
