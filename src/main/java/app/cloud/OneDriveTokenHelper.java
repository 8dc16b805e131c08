/*
 * Exchanges a refresh token for a new Microsoft identity platform access token by POSTing a
 * form-encoded refresh_token grant, and returns the outcome as a CloudTransferInfo.
 * refreshAccessToken builds the body, sends it through HttpRequester and passes a 200 reply to
 * parseTokenResponse. Its own failure paths return an unsuccessful CloudTransferInfo with the
 * reason in folderId and an ErrorCode2 in errorType.
 */
package app.cloud;

import android.text.TextUtils;

import app.device.CloudEndpoint;
import app.device.CloudTokenRefresher;
import app.device.CloudTransferInfo;
import app.device.ErrorCode2;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.album.http.ContentType;
import app.album.http.HttpRequester;
import app.album.http.Reply;
import app.album.http.StatusCode;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveTokenHelper implements CloudTokenRefresher
{
    private Logger logger = Logger.getLogger("OneDriveTokenHelper");


    /**
     * On success, accessToken carries the new access token, refreshToken the refresh token to
     * keep, and expiresIn expires_in in seconds (3600 when absent). A missing
     * access_token fails with its reason in folderId.
     */
    private CloudTransferInfo parseTokenResponse(String refreshToken, String message)
            throws JSONException
    {
        JSONObject json = new JSONObject(message);

        // The null fallback plus isEmpty treats an absent field and an empty string alike as a
        // missing token.
        String newAccessToken = json.optString("access_token", null);
        if (TextUtils.isEmpty(newAccessToken))
        {
            CloudTransferInfo token = new CloudTransferInfo(false);
            token.folderId = "missing access_token";
            return token;
        }

        CloudTransferInfo token = new CloudTransferInfo(true);

        token.accessToken = newAccessToken;
        token.expiresIn = json.optLong("expires_in", 3600L);

        // Falls back to the caller's refresh token when the reply omits one, so a successful
        // result always carries a refresh token to store.
        String newRefreshToken = json.optString("refresh_token", null);
        if (TextUtils.isEmpty(newRefreshToken)) {
            token.refreshToken = refreshToken;
        } else {
            token.refreshToken = newRefreshToken;
        }

        token.errorType = ErrorCode2.Success;
        return token;
    }


    @Override
    public CloudTransferInfo refreshAccessToken(String refreshToken)
    {
        logger.info("OneDrive refreshAccessToken start");

        String errorMessage = null;
        // Stays TokenError unless the reply is missing or not OK, so a non-200 HTTP code or an
        // unparseable body also reports TokenError.
        ErrorCode2 errorCode = ErrorCode2.TokenError;

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");


        String body;
        try
        {
            String CLIENT_ID = "YOUR_CLIENT_ID";
            String CLIENT_SECRET = "";

            // Every value is URL-encoded; a null refreshToken makes URLEncoder.encode throw
            // NullPointerException, caught below and returned as a TokenError failure. The
            // offline_access scope asks the server to issue a refresh token.
            body = "client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8")
                    + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                    + "&grant_type=refresh_token"
                    + "&scope=" + URLEncoder.encode("https://graph.microsoft.com/.default offline_access", "UTF-8")
                    ;
            if( !TextUtils.isEmpty(CLIENT_SECRET) )
            {
                body += "&client_secret=" + URLEncoder.encode(CLIENT_SECRET, "UTF-8");
            }
        }
        catch( Exception e )
        {
            CloudTransferInfo token = new CloudTransferInfo(false);
            token.folderId = e.getMessage();
            token.errorType = errorCode;
            return token;
        }
        Reply rst = new HttpRequester().postWithRetry(CloudEndpoint.url("https://login.microsoftonline.com/common/oauth2/v2.0/token"),
                headers,
                body,
                ContentType.App_Urlencoded, 1, 10000,
                0);
        logger.info("OneDrive refreshAccessToken end");

        // status says whether a usable reply arrived; code holds the HTTP status, checked only
        // once status is Ok.
        if (rst == null || rst.status != StatusCode.Ok)
        {
            errorCode = ErrorCode2.NetworkError;
            if (rst != null)
            {
                errorMessage = "network error:" + rst.status;
            }
            else
            {
                errorMessage = "HttpRawResult is null";
            }
        }
        else
        {
            if (rst.code == 200)
            {
                try
                {
                    // A reply without access_token comes back unsuccessful with its reason in
                    // folderId, without passing through the logging below.
                    return parseTokenResponse(refreshToken, rst.message);
                }
                catch (Exception e)
                {
                    errorMessage = "parse token response failed:" + e.getMessage();
                }
            }
            else
                {
                errorMessage = "HttpCode=" + rst.code + ", result=" + rst.message;
            }
        }

        logger.error(errorMessage);
        CloudTransferInfo token = new CloudTransferInfo(false);
        token.folderId = errorMessage;
        token.errorType = errorCode;
        return token;
    }
}
