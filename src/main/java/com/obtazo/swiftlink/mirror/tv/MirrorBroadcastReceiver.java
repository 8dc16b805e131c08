/*
 * Dispatches on the broadcast action. A completed download is looked up by id in the system
 * DownloadManager and its status is checked. A click on a download notification opens the system
 * downloads screen. The pair-device and permission-request actions pass their extras to the
 * matching activity's static starter. Any other action is ignored.
 */
package com.obtazo.swiftlink.mirror.tv;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.obtazo.swiftlink.mirror.tv.Activity.RequestPermissionActivity;
import com.obtazo.swiftlink.mirror.tv.album.PairDeviceActivity;

import app.util.AppConstants;

public class MirrorBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing id extra defaults to 0.
            long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downLoadId);
            Cursor cursor = downloadManager.query(query);
            // Reads only the first matching row, and fetches the local URI only when that row's
            // status is successful.
            if(cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if(DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                }
            }
            // Closes the cursor whether or not a row matched.
            if(cursor!=null) {
                cursor.close();
            }
        } else if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent viewDownLoadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is required because the receiver's context is not an activity.
            viewDownLoadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownLoadIntent);
        } else if(AppConstants.PAIR_DEVICE_ACTION.equals(action)) {
            String deviceName = intent.getStringExtra("key_device_name");
            String deviceKey = intent.getStringExtra("key_device_key");
            // A missing type extra defaults to 0, as does the permission toast extra below.
            int deviceType = intent.getIntExtra("key_device_type", 0);
            PairDeviceActivity.start(context, deviceName, deviceKey, deviceType);
        } else if(AppConstants.REQUEST_PERMISSION_ACTION.equals(action)) {
            String permission = intent.getStringExtra("key_permission");
            int permissionToast = intent.getIntExtra("key_permission_toast", 0);
            RequestPermissionActivity.startPermissionRequest(context,  permission,  permissionToast);
        }
    }
}
