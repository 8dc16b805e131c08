/*
 * Callbacks for per-key loading and refresh changes and for cloud errors.
 */
package app.device;

public interface CloudItemListener {
    void onLoadingChanged(String key, boolean isLoading);
    void onRefreshStateChanged(String key, boolean isRefreshing);
    void onCloudError(String key, ErrorCode2 errorCode, String errorMessage);
}
