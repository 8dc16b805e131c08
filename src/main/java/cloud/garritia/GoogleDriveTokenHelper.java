/*
 * Refreshes a Google OAuth access token by posting the refresh token to the token endpoint and
 * turning the JSON reply into a CloudTransferInfo. refreshAccessToken handles the transport result
 * and HTTP status, and parseTokenResponse reads the body. The failures handled here are returned
 * as an unsuccessful CloudTransferInfo carrying errorReason, not thrown.
 */
package cloud.garritia;

import android.text.TextUtils;

import app.device.CloudEndpoint;
import app.device.CloudTransferInfo;
import app.device.CloudTokenRefresher;

import app.album.http.ContentType;
import app.album.http.Reply;
import app.album.http.StatusCode;
import app.album.http.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveTokenHelper implements CloudTokenRefresher{
    private Logger log = Logger.getLogger("GoogleDriveTokenHelper");

    /**
     * A reply without access_token counts as a failure. expires_in defaults to 3600 seconds. When
     * the reply has no refresh_token, the token that was sent is kept, so the caller can store the
     * result as it is.
     */
    private CloudTransferInfo parseTokenResponse(String nativeRefreshToken, String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);

        String newAccessToken = jobj.optString("access_token", null);
        if (TextUtils.isEmpty(newAccessToken)) {
            CloudTransferInfo information = new CloudTransferInfo(false);
            information.errorReason = "missing access token";
            return information;
        }

        CloudTransferInfo information = new CloudTransferInfo(true);
        information.accessToken = newAccessToken;
        long expiresIn = jobj.optLong("expires_in", 3600);
        information.expiresIn = expiresIn;
        String newRefreshToken = jobj.optString("refresh_token", null);
        if (TextUtils.isEmpty(newRefreshToken)) {
            information.refreshToken = nativeRefreshToken;
        } else {
            information.refreshToken = newRefreshToken;
        }
        return information;
    }

    @Override
    public CloudTransferInfo refreshAccessToken(String nativeRefreshToken) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        // Form-encoded refresh_token grant body that includes the client id and secret.
        String post = "client_id=YOUR_CLIENT_ID" +
                "&refresh_token=" + nativeRefreshToken + "&grant_type=refresh_token" +
                "&client_secret=YOUR_CLIENT_SECRET";
        String url = CloudEndpoint.url("https://oauth2.googleapis.com/token");
        log.info("GoogleDriveTokenHelper - refreshAccessToken: start");
        HttpRequester httpRequester = new HttpRequester();
        Reply result = httpRequester.postWithRetry(url, header, post, ContentType.App_Urlencoded, 1, 10000 * 1, 0);
        log.info("GoogleDriveTokenHelper - refreshAccessToken: end");
        String errorReason;
        // Three failure cases are handled: a transport status other than Ok, an HTTP code other
        // than 200, or a body that fails to parse. Each builds errorReason, logs it and returns an
        // unsuccessful result.
        if (result.status == StatusCode.Ok) {
            if (result.code == 200) {
                try {
                    return parseTokenResponse(nativeRefreshToken, result.message);
                } catch (Exception e) {
                    errorReason = "Exception on refreshAccessToken, ex = " + e.getMessage();
                }
            } else {
                errorReason = "Failed on refreshAccessToken, HttpCode = " + result.code + "; Result = " + result.message;
            }

        } else {
            errorReason = "Failed on refreshAccessToken, result.mError = " + result.status;
        }
        log.error(errorReason);
        CloudTransferInfo information = new CloudTransferInfo(false);
        information.errorReason = errorReason;
        return information;
    }
}
