/*
 * Builds a snapshot of this TV's identity, capabilities and current status. The static factory
 * reads settings and state from the application singleton, the current cloud account, the album
 * device registry and the mirror manager, and maps them into the numeric flags below. It calls
 * MirrorApplication.getInstance(), so it depends on the application's onCreate having already run.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.os.Build;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import app.device.CloudAccount;
import app.device.CloudAccountStorage;

import app.socket.SocketCore;

public class CurrentDeviceInfo {
    public String os_version;
    public int client_type;
    public String app_version;
    public String device_name;
    public String device_Id;
    public int is_busy;
    public int album_port;
    public String[] album_features;
    public int pair_mode;
    public String[] cloud_features;
    public ActiveCloud[] active_cloud;
    public int file_feature;
    public int is_paired;

    /**
     * With no requesting device, is_paired always comes out as 2.
     */
    public static CurrentDeviceInfo getCurrentDeviceInfo(){
        return getCurrentDeviceInfo(null);
    }

    public static CurrentDeviceInfo getCurrentDeviceInfo(String req_device_id){
        CurrentDeviceInfo info = new CurrentDeviceInfo();
        info.os_version = "" + Build.VERSION.SDK_INT;
        info.client_type = ScreenMirrorProto.ClientType.TV.getNumber();
        info.device_Id = MirrorApplication.getInstance().getDeviceIdentity();
        try {
            // If encoding throws, the stack trace is printed and device_name stays null while the
            // other fields are still filled.
            info.device_name = SocketCore.encodeNonAscii(MirrorApplication.getInstance().getDeviceName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.app_version = MirrorApplication.getInstance().getAppVersion();
        info.album_features = new String[]{"photo", "video"};
        info.cloud_features = new String[]{"onedrive"};
        CloudAccount account = CloudAccountStorage.getInstance().getCurrentAccount();
        // Without a current account, active_cloud stays null rather than becoming an empty array.
        if(account!=null) {
            info.active_cloud = new ActiveCloud[1];
            info.active_cloud[0] = new ActiveCloud(account.getEmail(), account.getAccountType());
        }
        info.file_feature = 1;

        int sendPairMode = MirrorApplication.getInstance().getSendPairMode();

        // Maps the stored send pair mode to pair_mode: 4 becomes 3, and 1 and 2 pass through
        // unchanged. Any other value leaves pair_mode at its default of 0. getSendPairMode already
        // reports a stored 3 as 2.
        if(sendPairMode == 4) {
            info.pair_mode = 3;
        } else if(sendPairMode == 1) {
            info.pair_mode = 1;
        } else if(sendPairMode == 2) {
            info.pair_mode = 2;
        }

        // 1 means the requester is a known album device. 2 means it is unknown or no id was given.
        if(TextUtils.isEmpty(req_device_id)) {
            info.is_paired = 2;
        } else {
            if (AlbumDeviceManager.getInstance().hasDevice(req_device_id)) {
                info.is_paired = 1;
            } else {
                info.is_paired = 2;
            }
        }

        // 1 while mirroring and 2 otherwise, so the negative case is 2, not 0.
        if(!MirrorApplication.getInstance().isMirroring()) {
            info.is_busy = 2;
        } else {
            info.is_busy = 1;
        }

        ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        // Falls back to port 6001 when there is no connection info or it is not valid.
        if (connectionInfo != null && connectionInfo.isValid()) {
            info.album_port = connectionInfo.getPort();
        } else {
            info.album_port = 6001;
        }

        return info;
    }

    public static class ActiveCloud{
        public String account_type;
        public String account;

        public ActiveCloud(String account,String account_type){
            this.account_type = account_type;
            this.account = account;
        }

    }

}
