package app.device;

/**
 * Exchanges a refresh token for a new access token at a cloud drive's sign-in service.
 */
public interface CloudTokenRefresher {
    CloudTransferInfo refreshAccessToken(String refreshToken);
}
