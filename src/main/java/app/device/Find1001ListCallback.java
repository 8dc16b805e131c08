/*
 * Handles the provider's answer to the folder lookup started by CloudItemManager. A result with
 * exactly one entry that has a non-null identifier is taken as the folder. Its ID is stored on the
 * account as the device ID, and a listing of that folder is queued for the same volume. On failure
 * it retries once after a token refresh, or empties the stored items when the folder does not
 * exist, or else reports a failed load.
 */
package app.device;

import app.cloud2.CloudItemInfo;

import java.util.List;

class Find1001ListCallback implements FileListCallback {

    final String volumeUuid;
    final CloudItemManager manager;
    Find1001ListCallback(CloudItemManager manager, String volumeUUID) {
        this.manager = manager; this.volumeUuid = volumeUUID;
    }
    @Override
    public void onListSuccess(String cloudKey, String folderId, List<CloudItemInfo> list, boolean isFinished) {
        if (Thread.currentThread().isInterrupted()) {
            manager.log.info("find1001TVsFolder - onListFileSuccess - quit, currentThread is interrupted");
            return;
        }
        final CloudAccount account = manager.getCloudAccount();
        // isSameAccount drops a result that arrives for an account other than the current one.
        if(account.isSameAccount(cloudKey) && list.size() == 1 && list.get(0).getIdentifier() != null) {
            String deviceId = list.get(0).getIdentifier();
            manager.log.info("Success to find1001TVsFolder, The 1001TVs folder Id = " + deviceId);
            account.setDeviceId(deviceId);
            manager.startListMediaItemsIn1001TVsFolder(volumeUuid, deviceId);
        }else{
            manager.log.info("Success to find1001TVsFolder, but ignore; cloudKey = "+cloudKey+"; list.size() = "+list.size());
        }
    }

    @Override
    public void onListFailed(String cloudKey, String folderId, ErrorCode2 errorType, String errorReason) {
        manager.log.info("Failed to find1001TVsFolder, cloudKey = "+cloudKey +"; folderId = "+folderId+"; errorType = "+errorType+"; reason = "+errorReason);
        if (Thread.currentThread().isInterrupted()) {
            manager.log.info("find1001TVsFolder - onListFileFailed - quit, currentThread is interrupted");
            return;
        }
        boolean reportFailure = true;
        // A retry happens only while the counter is 0 and the refresh succeeds. If the refresh
        // fails, its code is handled without stopping, and the original error is then reported
        // with a stop. Once the counter is 1, the error is reported directly.
        if(errorType == ErrorCode2.UNAUTHENTICATED) {
            // Refresh the token and retry once
            if (manager.find1001RetryCount < 1){
                ErrorCode2 refreshErr = manager.getCloudAccount().refreshAccessToken();
                if (refreshErr == ErrorCode2.Success) {
                    manager.find1001RetryCount ++;
                    manager.startFind1001TVsFolder(volumeUuid);
                    reportFailure = false;
                }else {
                    manager.handleErrorMessage(cloudKey, refreshErr
                            ,"Error on find1001TVsFolder - refreshAccessToken",false);
                }
            }
        }else if(errorType == ErrorCode2.Failed_1001_TVS_FOLDER_NOT_EXIST) {
            manager.log.info("Failed_1001_TVS_FOLDER_NOT_EXIST: start to delete all files(use updateFilesToDB function to delete)");
            // A null list makes the reconciliation pass delete every stored row of the group, so
            // no failure is reported.
            manager.updateFilesToDB(volumeUuid, cloudKey, null);
            reportFailure = false;
        }
        if(reportFailure){
            manager.notifyDataLoaded(cloudKey, false);
            manager.handleErrorMessage(cloudKey, errorType, errorReason,true);
        }
    }
}
