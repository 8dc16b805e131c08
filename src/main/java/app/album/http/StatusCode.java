/*
 * Outcome categories for a network call: success, or failure attributed to the server, the client,
 * the input or a timeout.
 */
package app.album.http;

public enum StatusCode {
    Ok,
    Unknown,
    ServerNetworkFailed,
    ClientNetworkFailed,
    InvalidParam,
    ServerClosed,
    NetworkTimeOut
}
