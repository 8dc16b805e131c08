package app.device;

import android.util.Pair;

import app.cloud.OneDriveTokenHelper;

import cloud.garritia.GoogleDriveTokenHelper;

/**
 * Hands out a usable access token for a cloud account. The phone signs in and sends the tokens
 * (/set_cloud_token); when the access token's lifetime (expire_in seconds from its creation) is
 * over, the account refreshes it through the drive's token refresher first.
 */
public class AccessTokenProvider {
    private static volatile AccessTokenProvider instance;

    public static AccessTokenProvider getInstance() {
        if (instance == null) {
            synchronized (AccessTokenProvider.class) {
                if (instance == null) {
                    instance = new AccessTokenProvider();
                }
            }
        }
        return instance;
    }

    /**
     * first is Success with the token in second, or the error of the refresh (TokenError when
     * there is no account).
     */
    public synchronized Pair<ErrorCode2, String> getValidAccessToken(CloudAccount account) {
        if (account == null) {
            return new Pair<>(ErrorCode2.TokenError, null);
        }
        long expireAt = account.getAccessTokenCreateTime() + account.getExpireIn() * 1000L;
        if (account.getExpireIn() > 0 && System.currentTimeMillis() >= expireAt) {
            ErrorCode2 error = account.refreshAccessToken();
            if (error != ErrorCode2.Success) {
                return new Pair<>(error, null);
            }
        }
        return new Pair<>(ErrorCode2.Success, account.getAccessToken());
    }

    /**
     * The refresher of the account's drive, or null for an unknown drive.
     */
    public CloudTokenRefresher getRefresher(CloudAccount account) {
        switch (account.getCloudType()) {
            case OneDrive:
                return new OneDriveTokenHelper();
            case GoogleDrive:
                return new GoogleDriveTokenHelper();
        }
        return null;
    }
}
