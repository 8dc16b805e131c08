/*
 * Callers may use onSuccess, onError or onFailure, and each forwards unchanged to one of the two
 * abstract methods. An implementer therefore handles only onListSuccess and onListFailed, and
 * onError and onFailure arrive at the same place.
 */
package app.device;

import app.cloud2.CloudItemInfo;

import java.util.List;

/**
 * Result of a cloud folder lookup or listing for one account (cloudKey) and folder.
 */
public interface FileListCallback {
    void onListSuccess(String cloudKey, String folderId, List<CloudItemInfo> list, boolean isFinished);

    void onListFailed(String cloudKey, String folderId, ErrorCode2 errorType, String errorReason);

    default void onSuccess(String cloudKey, String folderId, List<CloudItemInfo> list, boolean isFinished) {
        onListSuccess(cloudKey, folderId, list, isFinished);
    }

    /**
     * Same path as onFailure; both end in onListFailed.
     */
    default void onError(String cloudKey, String folderId, ErrorCode2 errorType, String errorReason) {
        onListFailed(cloudKey, folderId, errorType, errorReason);
    }

    default void onFailure(String cloudKey, String folderId, ErrorCode2 errorType, String errorReason) {
        onListFailed(cloudKey, folderId, errorType, errorReason);
    }
}
