package app.device;

/**
 * Result of a token refresh (CloudTokenRefresher). The constructor sets only success; the
 * refresher fills the rest.
 */
public class CloudTransferInfo {
    public boolean success;
    /** A refresher that fails without naming an error reports a token error. */
    public ErrorCode2 errorType = ErrorCode2.TokenError;
    public String errorReason;
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public String folderId;

    public CloudTransferInfo(boolean success) {
        this.success = success;
    }
}
