/*
 * Handles the provider's answer to a listing of the folder found by Find1001ListCallback. A
 * successful listing, even a null or empty one, goes to updateFilesToDB, which deletes every
 * stored row of the group when the list is empty. On UNAUTHENTICATED it refreshes the token once,
 * counted by listRetryCount, and lists the same folder again. Other failures report a failed load
 * and reset the work state.
 */
package app.device;

import app.cloud2.CloudItemInfo;

import java.util.List;

class ListMediaItemsCallback implements FileListCallback {
    final String volumeUuid;
    final CloudItemManager manager;
    final String folderId;
    ListMediaItemsCallback(CloudItemManager manager, String folderId, String volumeUUID) {
        this.manager = manager; this.folderId = folderId; this.volumeUuid = volumeUUID;
    }
    @Override
    public void onListSuccess(String cloudKey, String parentId, List<CloudItemInfo> list, boolean isFinished) {
        int len = list == null ? 0 : list.size();
        manager.log.info("Success to listMediaItemsIn1001TVsFolder; FolderId = "+folderId+"; size = "+len+"; isFinished = "+isFinished);
        if (Thread.currentThread().isInterrupted()) {
            manager.log.info("listMediaItemsIn1001TVsFolder - onListFileSuccess - quit, currentThread is interrupted");
            return;
        }
        manager.updateFilesToDB(volumeUuid, cloudKey, list);
    }

    @Override
    public void onListFailed(String cloudKey, String folderId, ErrorCode2 errorType, String errorReason) {
        manager.log.info("Failed to listMediaItemsIn1001TVsFolder, cloudKey = "+cloudKey +"; folderId = "+folderId+"; errorType = "+errorType+"; reason = "+errorReason);
        if (Thread.currentThread().isInterrupted()) {
            manager.log.info("listMediaItemsIn1001TVsFolder - onListFileFailed - quit, currentThread is interrupted");
            return;
        }
        boolean reportFailure = true;
        if(errorType == ErrorCode2.UNAUTHENTICATED) {
            // Refresh the token and retry once
            if(manager.listRetryCount < 1){
                ErrorCode2 refreshErr = manager.getCloudAccount().refreshAccessToken();
                if (refreshErr == ErrorCode2.Success) {
                    manager.listRetryCount ++;
                    // this.folderId is the folder given at construction. The parameter with the
                    // same name holds whatever the provider passed back.
                    manager.startListMediaItemsIn1001TVsFolder(volumeUuid, this.folderId);
                    reportFailure = false;
                }else {
                    manager.handleErrorMessage(cloudKey, refreshErr
                            ,"Error on listMediaItemsIn1001TVsFolder - refreshAccessToken",false);
                }
            }
        }
        if(reportFailure){
            manager.notifyDataLoaded(cloudKey, false);
            manager.handleErrorMessage(cloudKey, errorType, errorReason,true);
        }
    }
}
