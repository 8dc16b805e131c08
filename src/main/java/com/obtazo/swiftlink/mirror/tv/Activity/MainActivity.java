/*
 * The app's home screen on the TV shows the network name, device name, a connection QR code and
 * cards that open each feature. The first time the window gains focus, it connects the mirror,
 * album and media services, registers the download and Wi-Fi receivers, wires the cards and starts
 * a background update check. Mirror status callbacks can arrive on any thread, so they are passed
 * to a main-looper Handler that remembers the last state. That Handler rebuilds the QR code when
 * the service becomes Prepared and opens a satisfaction screen when mirroring starts. The
 * generated QR text, IP and port are cached in the application so a new instance can show them at
 * once.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.analytics.model.EventButtonClick;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiverService;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumManager;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.InternetSpeedTestService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.NewVersionDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.PermissionRequestDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.QRCodeDialog;

import app.analytics.AnalyticsManager;
import app.download.client.WallPaperManager;
import app.album.http.ApiClient;
import app.album.http.AppUpdateInfo;
import app.logging.LogManager;
import app.media.WifiStateReceiver;

import java.io.File;

import app.mirror.MirrorError;
import app.mirror.MirrorState;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

import app.util.CommonUtils;
import app.util.DensityUtil;
import app.util.FileUtils;
import app.util.NetworkUtil;
import app.util.PermissionUtil;
import app.util.SpanUtil;
import app.util.ToastUtil;
import app.util.TransferEvent;

/**
 * Acts as both the mirror service's status listener, getting onMirrorStatusChanged, and the
 * manager's connection listener, getting onStateChanged; it attaches itself as a status callback
 * only after the connection is reported.
 */
public class MainActivity extends BaseActivity2 implements MirrorService.MirrorStatusListener, MirrorManager.StateListener {

    protected TextView wifiNameText;

    protected TextView deviceNameText;

    protected TextView bannerIpAndPortText;

    protected TextView bannerText;

    protected TextView appVersionText;

    protected ImageView wifiIcon;

    protected ImageView qrCodeImage;

    protected ColorfulStrokeCard wifiNameCard;

    protected ColorfulStrokeCard deviceNameCard;

    protected ColorfulStrokeCard qrCodeCard;

    protected ColorfulStrokeCard mobileMirrorCard;

    protected ColorfulStrokeCard pcMirrorCard;

    protected ColorfulStrokeCard albumCard;

    protected ColorfulStrokeCard remoteCard;

    protected ColorfulStrokeCard dlnaCard;

    protected ColorfulStrokeCard fileCard;

    protected ColorfulStrokeCard digitalSignageCard;

    protected ColorfulStrokeCard settingCard;

    private ImageView remoteIcon;
    private TextView remoteTitle;

    private Logger logger = Logger.getLogger("MainActivity");

    private final String currentItemKey = "key_current_item";

    private NewVersionDialog newVersionDialog;

    /**
     * A single dialog instance is reused for the whole activity lifetime, so the QR bitmap and IP
     * text can be pushed into it even while it is not showing.
     */
    private QRCodeDialog qrCodeDialog = new QRCodeDialog();

    /**
     * Last status handled by statusHandler; it starts at Idle so the first Prepared status counts
     * as an Idle to Prepared transition and triggers QR generation.
     */
    private MirrorState mirrorStatus = MirrorState.Idle;

    private MirrorManager mirrorManager;

    /**
     * True from onStart until onPause; update dialogs are shown right away only while this is set,
     * otherwise they wait for onResume.
     */
    private boolean isResumed = false;

    /**
     * Cleared only after receivers, listeners and the update check are set up in
     * onWindowFocusChanged, so a failure there leaves it set and the setup runs again on the next
     * focus gain.
     */
    private boolean needInit = true;

    private WifiStateReceiver wifiStateReceiver;

    private BroadcastReceiver downloadReceiver;
    /**
     * Download id compared against completed-download broadcasts; it is static and public so other
     * code can store the id of the download it starts.
     */
    public static long downloadId;


    /**
     * Bundles a status and its error into one object so both fit in Message.obj for statusHandler.
     */
    public class MirrorStatusMessage {
        public MirrorState status;
        public MirrorError info;

        public MirrorStatusMessage(MirrorState state, MirrorError err) {
            status = state;
            info = err;
        }
    }

    /**
     * Fetches update info on a new thread because the call runs synchronously, then moves to the
     * UI thread to delete stale download files and create the dialog. If the activity is destroyed
     * while the fetch is running, the result is dropped.
     */
    private void checkNewVersion() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppUpdateInfo newVersionInfo = ApiClient.fetchAppUpdate(false);
                if (isDestroyed())
                    return;
                if (newVersionInfo != null && newVersionInfo.shouldUpdate(MainActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logger.info("newVersionInfo:" + newVersionInfo.getVersion());
                            try {
                                // Any file left by an earlier download, named after the last
                                // segment of the update URL, is removed before the new dialog can
                                // start a new download into the same folder.
                                File downloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                String filePath = FileUtils.getFileNameFromUrl(newVersionInfo.getDownloadUrl());
                                File oldFile = new File(downloadPath, filePath);
                                if (oldFile.exists()) {
                                    if (oldFile.delete()) {
                                        logger.info("Delete update file success!");
                                    } else {
                                        logger.error("Delete update file failed!");
                                    }
                                }
                                File oldApkFile = new File(downloadPath, "1001tvs.apk");
                                if (oldApkFile.exists()) {
                                    if (oldApkFile.delete()) {
                                        logger.info("Delete update file success!");
                                    } else {
                                        logger.error("Delete update file failed!");
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("update file delete error : " + e);
                            }

                            // When the activity is not resumed, the dialog stays in the field and
                            // onResume shows it and clears the field, so it is shown only once.
                            newVersionDialog = new NewVersionDialog();
                            newVersionDialog.setNewVersionInfo(newVersionInfo);
                            // Otherwise the dialog is shown on the next onResume
                            if (isResumed) {
                                newVersionDialog.show(getSupportFragmentManager(), null);
                                newVersionDialog = null;
                            }
                        }
                    });
                }

            }
        });
        thread.start();
    }


    @Override
    protected int getContentLayoutId() {
        // The layout follows the application's orientation flag, and every view id looked up in
        // initData must exist in both layouts.
        if (MirrorApplication.getInstance().isLandscape())
            return R.layout.activity_main;
        else
            return R.layout.activity_main_portrait;
    }

    @Override
    protected void bindNetworkText(TextView nameView) {
        Log.d("MainActivity", "setWifiName");
        logger.info("setWifiName");
        if (wifiNameText == null)
            return;
        boolean needRefreshQR = false;
        if (networkManager.isHotspotEnabled()) {
            Log.d("MainActivity", "set isApEnabled");
            String wifiName = networkManager.getHotspotSsid();
            Log.d("wifi name test ", "setWifiName: " + wifiName);
            // An SSID equal to either "unknown" string means the real name cannot be read, so the
            // label and icon are hidden rather than showing a placeholder.
            if ((wifiName != null && TextUtils.equals(wifiName, getString(R.string.unknown_wifi))) || (wifiName != null && TextUtils.equals(wifiName, getString(R.string.unknown_hotspot)))) {
                wifiNameText.setVisibility(View.INVISIBLE);
                wifiIcon.setVisibility(View.INVISIBLE);
            } else {
                // Once a real name is shown the card stops taking focus, so the D-pad no longer
                // lands on the location-permission prompt behind it.
                wifiNameCard.setFocusable(false);
                wifiNameText.setText(wifiName);
                wifiNameText.setVisibility(View.VISIBLE);
                wifiIcon.setVisibility(View.VISIBLE);
            }
            if (mirrorManager == null)
                mirrorManager = MirrorManager.getInstance();
            if (mirrorManager == null || mirrorManager.getServiceState() == MirrorState.Idle) {

            } else {
                needRefreshQR = true;
            }
        } else if (!networkManager.isConnectedToLan()) {
            Log.d("MainActivity", "set no_usable_network");
            wifiNameText.setText(getString(R.string.no_usable_network));
            qrCodeImage.setImageResource(R.mipmap.qrcode_no_wifi);
            qrCodeDialog.showErrorPage();
        } else {
            Log.d("MainActivity", "set isLAN");
            if (networkManager.isConnectedToWifi()) {
                String wifiName = networkManager.getConnectionSsid();
                wifiNameText.setText(wifiName);
                // An unreadable SSID here is replaced with a prompt text and the card stays
                // focusable, so the user can open the location-permission request from it.
                if ((wifiName != null && TextUtils.equals(wifiName, getString(R.string.unknown_wifi))) || (wifiName != null && TextUtils.equals(wifiName, getString(R.string.unknown_hotspot)))) {
                    wifiNameText.setText(getResources().getText(R.string.get_wifi_name));
                } else {
                    wifiNameCard.setFocusable(false);
                    wifiNameText.setText(wifiName);
                }
            } else {
                if(TextUtils.equals("",getString(R.string.unknown_wifi))){
                    wifiNameText.setVisibility(View.INVISIBLE);
                    wifiIcon.setVisibility(View.INVISIBLE);
                }
                wifiNameText.setText(getString(R.string.wired_network));
                wifiNameCard.setFocusable(false);
            }
            // Unlike the hotspot branch, this branch does not fetch the MirrorManager instance, so
            // before the first focus-gain setup a null manager leaves needRefreshQR false.
            if (mirrorManager == null || mirrorManager.getServiceState() == MirrorState.Idle) {
            } else {
                needRefreshQR = true;
            }
        }
        if (needRefreshQR)
            generateQRCode();
    }

    private void showQRCode(String text) {
        // Returns early when the layout has no QR image view.
        if (qrCodeImage == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bitmap is 200dp square in pixels; for example, at a density of 2.0 it is 400
                // by 400. The same bitmap goes to the on-screen image and to the dialog, and the
                // dialog switches to its code page only while it is attached.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        200, getResources().getDisplayMetrics());
                Bitmap bitmap = CommonUtils.createQrCodeBitmap(text, size, size);
                qrCodeImage.setImageBitmap(bitmap);
                qrCodeDialog.setQRCode(bitmap);
                if (qrCodeDialog.isAdded()) {
                    qrCodeDialog.showCodePage();
                }
            }
        });
    }

     /**
      * Network callbacks may arrive off the main thread, so the label refresh is posted to the UI
      * thread.
      */
     @Override
    public void onConnectivityChanged(boolean hasNetwork, int errorCode, String ip, String wifiSSID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindNetworkText(wifiNameText);
            }
        });
    }

    @Override
    public void onHotspotChanged(boolean enabled, String ip, String message) {
        refreshNetworkStatus();
    }

    private String getExtraVersionText() {
        String baseText = "";
        return baseText;
    }

    /**
     * Builds everything from the mirror service's current ConnectionInfo on the UI thread. For an
     * invalid or missing connection the dialog shows its error page. For a valid one it fills the
     * IP/port text, renders the QR code and caches the QR string, IP and port in the application
     * for showLocalQRCode.
     */
    private void generateQRCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.info("generateQRCode");
                ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
                if (connectionInfo != null && connectionInfo.isValid()) {
                    String ip = connectionInfo.getIp();
                    String port = String.valueOf(connectionInfo.getPort());
                    // Link-local addresses are not reachable from the phone
                    if (ip.startsWith("169.254")) {

                    } else {
                        qrCodeDialog.setIpAndPort(getString(R.string.ip_and_port).replace("[_IP_]",ip + " ").replace("[_PORT_]",port));
                        if (bannerIpAndPortText != null)
                            bannerIpAndPortText.setText(qrCodeDialog.getIpAndPort());
                        String qrContent = connectionInfo.getQRCodeDownloadString();
                        logger.info("generateQRCode: get" + qrContent);
                        showQRCode(qrContent);
                        // These cached values are what showLocalQRCode reads when the screen is
                        // built again, before the service reports a connection.
                        MirrorApplication.getInstance().setQrCodeString(qrContent);
                        MirrorApplication.getInstance().setIp(ip);
                        MirrorApplication.getInstance().setPort(port);
                    }
                } else {
                    qrCodeDialog.showErrorPage();
                }
                logger.info("generateQRCode END");
            }
        });
    }

    private void openMobileMirror(View v) {
        AnalyticsManager.getInstance().queueEvent(new EventButtonClick("video_app_casting").toJson(), NeroMessage.EVENT_BUTTON_CLICK);
        // Opens the mobile mirror screen with mode 3, while the mobile mirror card passes 1 to the
        // same factory.
        startActivity(MobileMirrorActivity.createIntent(this, 3));
    }


    private void openFileManager(View v) {
        // The guide flag sent is the negation of hasOtherFiles, so it is true only when
        // AlbumFileManager reports no other files.
        boolean hasOtherFile = !AlbumFileManager.getInstance().hasOtherFiles();
        Intent intent = new Intent(this, FileActivity.class);
        intent.putExtra("key_isShowGuide", hasOtherFile);
        startActivity(intent);
    }

    private void openDigitalSignage(View v) {
        boolean hasOtherFile = !AlbumFileManager.getInstance().hasOtherFiles();
        Intent intent = new Intent(this, DigitalSignageActivity.class);
        intent.putExtra("key_isShowGuide", hasOtherFile);
        startActivity(intent);
    }

    /**
     * Runs once from onWindowFocusChanged after MirrorManager has been fetched, because its first
     * line needs a non-null mirrorManager. Card clicks either start a screen, often after queuing
     * an analytics click event, or handle a permission or QR dialog. The method also registers the
     * Wi-Fi state receiver on the activity context.
     */
    private void initCardListeners() {
        mirrorManager.addListener(this);

        wifiNameCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location permission is what lets the Wi-Fi name be read. Without it the
                // explanatory dialog requests it; with it the user just gets a toast.
                if (!PermissionUtil.checkPermissionGranted(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionRequestDialog dialog = new PermissionRequestDialog();
                    dialog.showDialog(getString(R.string.location_permission_title),
                            getString(R.string.location_permission_content).replace("[app_name]",getString(R.string.app_name)),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, getSupportFragmentManager(), null);
                } else {
                    ToastUtil.getInstance().showToast(getString(R.string.already_get_permission), MainActivity.this);
                }
            }
        });

        deviceNameCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, NameChangeActivity.class));
            }
        });


        qrCodeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR dialog is useful only with a hotspot or LAN connection. The
                // isAdding/isAdded guard stops a second show of the same fragment instance while
                // the first is still being attached or is visible.
                if (networkManager.isHotspotEnabled() || networkManager.isConnectedToLan()) {
                    if (qrCodeDialog.isAdding() || qrCodeDialog.isAdded())
                        return;
                    logger.info("show dialog for qrCode");
                    // The network status is refreshed before the dialog opens, so the dialog can
                    // receive current QR or error content.
                    refreshNetworkStatus();
                    qrCodeDialog.show(getSupportFragmentManager(), null);
                } else {
                    ToastUtil.getInstance().showToastById(R.string.error_qr_code, MainActivity.this);
                }
            }
        });

        mobileMirrorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().queueEvent(new EventButtonClick("mobile_mirror").toJson(), NeroMessage.EVENT_BUTTON_CLICK);
                startActivity(MobileMirrorActivity.createIntent(MainActivity.this, 1));
            }
        });
        pcMirrorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().queueEvent(new EventButtonClick("computer_mirror").toJson(), NeroMessage.EVENT_BUTTON_CLICK);
                startActivity(new Intent(MainActivity.this, PCMirroringActivity.class));
            }
        });

        albumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().queueEvent(new EventButtonClick("family_album").toJson(), NeroMessage.EVENT_BUTTON_CLICK);
                AlbumFileManager.getInstance().hasAnyPhotoOrVideo();
                Intent intent = new Intent(MainActivity.this, AlbumsAndWallpaperActivity.class);
                startActivity(intent);
            }
        });

        remoteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().queueEvent(new EventButtonClick("support_page").toJson(), NeroMessage.EVENT_BUTTON_CLICK);
                startActivity(new Intent(MainActivity.this, SupportActivity.class));
            }
        });

        settingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        dlnaCard.setOnClickListener(v -> openMobileMirror(v));
        fileCard.setOnClickListener(v -> openFileManager(v));
        digitalSignageCard.setOnClickListener(v -> openDigitalSignage(v));
        wifiStateReceiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Receiver registration failures are logged and swallowed, so the cards stay usable
        // without Wi-Fi broadcasts.
        try {
            registerReceiver(wifiStateReceiver, filter);
        } catch (Exception e) {
            logger.error("listenerInit registerReceiver error ， e:" + e.toString());
        }
    }

    /**
     * Points an edge card's D-pad direction at itself, or the Wi-Fi card's at the QR container, so
     * focus cannot leave the grid at that edge. Left and right are swapped for right-to-left
     * layouts. For example, in a left-to-right landscape layout, pressing left on the mobile
     * mirror card keeps focus on that card. This must run after initData has bound every card.
     */
    private void setFocusOrder() {
        if (MirrorApplication.getInstance().isLandscape()) {
            if (SpanUtil.isRtl()) {
                wifiNameCard.setNextFocusRightId(R.id.main_activity_qrcode_container);
                deviceNameCard.setNextFocusLeftId(R.id.main_activity_device_name_layout);
                mobileMirrorCard.setNextFocusRightId(R.id.main_activity_mobile_mirroring);
                settingCard.setNextFocusLeftId(R.id.main_activity_setting);
                remoteCard.setNextFocusLeftId(R.id.main_activity_remote);
            } else {
                wifiNameCard.setNextFocusLeftId(R.id.main_activity_qrcode_container);
                deviceNameCard.setNextFocusRightId(R.id.main_activity_device_name_layout);
                mobileMirrorCard.setNextFocusLeftId(R.id.main_activity_mobile_mirroring);
                settingCard.setNextFocusRightId(R.id.main_activity_setting);
                remoteCard.setNextFocusRightId(R.id.main_activity_remote);
            }
            mobileMirrorCard.setNextFocusDownId(R.id.main_activity_mobile_mirroring);
        } else {
            if (SpanUtil.isRtl()) {
                albumCard.setNextFocusRightId(R.id.main_activity_album);
                fileCard.setNextFocusLeftId(R.id.main_activity_file);
                remoteCard.setNextFocusRightId(R.id.main_activity_remote);
                settingCard.setNextFocusLeftId(R.id.main_activity_setting);
            } else {
                albumCard.setNextFocusLeftId(R.id.main_activity_album);
                fileCard.setNextFocusRightId(R.id.main_activity_file);
                remoteCard.setNextFocusLeftId(R.id.main_activity_remote);
                settingCard.setNextFocusRightId(R.id.main_activity_setting);
            }
        }
    }

    /**
     * Restores the last QR code from the application cache, so the screen shows it before the
     * mirror service connects. It does nothing when any of the three cached values is missing, and
     * link-local addresses are skipped as in generateQRCode.
     */
    private void showLocalQRCode() {
        String ip = MirrorApplication.getInstance().getIp();
        String port = MirrorApplication.getInstance().getPort();
        String QRCodeStr = MirrorApplication.getInstance().getQrCodeString();
        if (ip == null || port == null || QRCodeStr == null)
            return;
        logger.info("generateQRCode");
        if (ip.startsWith("169.254")) {
        } else {
            // Unlike generateQRCode, no space is appended after the IP here.
            qrCodeDialog.setIpAndPort(getString(R.string.ip_and_port).replace("[_IP_]",ip).replace("[_PORT_]", String.valueOf(port)));
            if (bannerIpAndPortText != null)
                bannerIpAndPortText.setText(qrCodeDialog.getIpAndPort());
            String qrContent = QRCodeStr;
            logger.info("generateQRCode: local" + qrContent);
            showQRCode(qrContent);
        }
        logger.info("generateQRCode END");
    }

    @Override
    public void onStateChanged(boolean connectStatus) {
        if (connectStatus) {
            mirrorManager.attachCallback(MainActivity.this);
        }
    }

    @Override
    public void onMirrorStatusChanged(MirrorState state, MirrorError error) {
        logger.debug("onMirrorStatusChanged:" + state + " " + error);
        MirrorStatusMessage msg = new MirrorStatusMessage(state, error);
        Message m = statusHandler.obtainMessage();
        m.obj = msg;
        statusHandler.sendMessage(m);
    }

    @Override
    public void onBackPressed() {
        // Before the first focus gain mirrorManager is still null; the resulting exception is
        // caught so the album and media services are still disconnected.
        try {
            mirrorManager.detachCallback(this);
            mirrorManager.removeListener(this);
            mirrorManager.disconnectService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlbumManager.getInstance().disconnect();
        DLNAManager.getInstance().disconnectService();
        super.onBackPressed();
    }

    /**
     * Compares each new status with the previous one in mirrorStatus, then stores the new status.
     * Mirroring that follows Prepared posts TransferEvent.Start and opens the satisfaction screen.
     * Prepared that follows Idle rebuilds the QR code when a LAN or hotspot is up; for example,
     * Idle then Prepared on Wi-Fi calls generateQRCode once. A repeated Prepared does not call it
     * again.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            MirrorStatusMessage statusMessage = (MirrorStatusMessage) msg.obj;
            MirrorState status = statusMessage.status;
            if (status == MirrorState.Mirroring) {
                if (mirrorStatus == MirrorState.Prepared) {
                    EventBus.getDefault().post(TransferEvent.Start);
                    // A player screen on top is finished first, and the satisfaction screen is
                    // opened 500 ms later through this Handler so the finish can take effect.
                    if (MirrorApplication.getInstance().getCurrentActivity() != null && MirrorApplication.getInstance().getCurrentActivity() instanceof PlayerActivity) {
                        try {
                            MirrorApplication.getInstance().getCurrentActivity().finish();
                        } catch (Exception e) {
                            logger.info("finish topActivity fail , ex:" + e);
                        }
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this, SatisfactionActivity.class);
                                startActivity(intent);
                            }
                        }, 500);
                    } else {
                        Intent intent = new Intent(MainActivity.this, SatisfactionActivity.class);
                        startActivity(intent);
                    }
                }
            }
            switch (status) {
                case Idle:
                    qrCodeDialog.showErrorPage();
                    break;
                case Prepared:
                    boolean isLAN = NetworkUtil.getInstance().isConnectedToLan();
                    boolean isAPEnable = NetworkUtil.getInstance().isHotspotEnabled();
                    logger.info("mLastStatus:" + mirrorStatus + " isLAN:" + isLAN + " isAPEnable:" + isAPEnable);
                    if (mirrorStatus == MirrorState.Idle && (isLAN || isAPEnable))
                        generateQRCode();
                    break;
            }
            logger.info("set mLastStatus to:" + status);
            mirrorStatus = status;
        }
    };

    @Override
    protected void onDestroy() {
        Log.d("MainActivity","onDestroy");
        logger.info("onDestroy :");
        super.onDestroy();
        try {
            mirrorManager.detachCallback(this);
            mirrorManager.removeListener(this);
            stopService(new Intent(this, InternetSpeedTestService.class));
            getApplicationContext().unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            logger.error("onDestroy :" + e.toString());
        }
        NetworkUtil.getInstance().release();
        MirrorManager.getInstance().closeAudioTrack();
        // Terminates the whole process after cleanup, so static and singleton state does not carry
        // over to the next launch.
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When CommonUtils.isEnabled reports false, any key press while resumed closes the
        // activity, and the key is still passed to the base class.
        if (!CommonUtils.isEnabled()) {
            if (isResumed) {
                logger.info("keyDown finish");
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.d("MainActivity","onPause");
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length >= 1) {
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                networkManager.updateNetwork(getApplicationContext());
            }
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                MirrorApplication.getInstance().initStorage();
                MirrorApplication.getInstance().onStoragePermissionGranted();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("MainActivity","onResume");
        logger.info("onResume :");
        super.onResume();
        // WallPaperManager.retryInit is called on every resume.
        WallPaperManager.getInstance().retryInit();
        isResumed = true;
        // Shows an update dialog that arrived while the activity was not resumed, then clears it
        // so it is not shown twice.
        if (newVersionDialog != null) {
            newVersionDialog.show(getSupportFragmentManager(), null);
            newVersionDialog = null;
        }
        // With location already granted, the Wi-Fi card has no action left to offer, so it stops
        // taking focus.
        if (PermissionUtil.checkPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION))
            wifiNameCard.setFocusable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Log.d("MainActivity","onStart");
        logger.info("onStart :");
        try {
            // The explicit package keeps the service intent inside this app; start failures are
            // only printed.
            Intent intent = new Intent(MediaHomeReceiverService.ACTION);
            intent.setPackage(getPackageName());
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set before onResume, so an update result posted between onStart and onResume is shown
        // immediately rather than deferred.
        isResumed = true;
        super.onStart();
        MirrorApplication app = (MirrorApplication) getApplication();
        app.currentActivityName = MainActivity.class.getName();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("MainActivity","onWindowFocusChanged:" + hasFocus + " needInit: " + needInit);
        super.onWindowFocusChanged(hasFocus);
        logger.info(" MainActivity onWindowFocusChanged needInit:" + needInit +
                " hasFocus:" + hasFocus);
        if (!hasFocus)
            return;
        CommonUtils.isEnabled();
        // Services and receivers are set up only once, on the first focus gain
        if (needInit) {
            mirrorManager = MirrorManager.getInstance();
            mirrorManager.addListener(this);
            logger.info("MirrorManager connectService");
            mirrorManager.connectService();
            logger.info("AlbumManager connectService");
            AlbumManager.getInstance().connect();
            logger.info("END connectService");
            DLNAManager.getInstance().connectService();
            logger.info("DLNAManager connectService");
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            mirrorManager.setDisplayMetrics(displayMetrics);
            logger.info("onCreate middle");

            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    // Broadcasts without the extra give -1; only a match with downloadId clears
                    // the dialog's downloading flag.
                    if (receivedDownloadId == downloadId) {
                        NewVersionDialog.isDownloading = false;
                        logger.info("NewVersionDialog: download successful");
                    }
                }
            };

            try {
                // From Android 13 a dynamically registered receiver must declare an export flag,
                // and it is registered as exported here because the download manager sends this
                // broadcast from another process.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getApplicationContext().registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    getApplicationContext().registerReceiver(downloadReceiver, intentFilter);
                }
                initCardListeners();
                checkNewVersion();
                // needInit is cleared only after registration, listener wiring and the update
                // check succeed; an exception before this line leaves it set so the whole block,
                // including service connects, runs again on the next focus gain.
                needInit = false;
                LogManager.uploadPendingCrashLogs(this);
                bindNetworkText(wifiNameText);
                bindDeviceName(deviceNameText);
            } catch (Exception e) {
                logger.info("onWindowFocusChanged registerReceiver error, e:" + e.toString());
            }
        }
    }

    @Override
    protected void initListeners() {

        if (qrCodeCard != null)
            qrCodeCard.requestFocus();
        // The banner string contains an [app_name] placeholder, which is replaced with the app
        // name resource.
        bannerText.setText(getString(R.string.scan_the_QR_code_on_your_phone_to_connect).replace("[app_name]",getString(R.string.app_name)));

        appVersionText.setText(CommonUtils.getVersionName(this) + getExtraVersionText());

        showLocalQRCode();

        // On certain brands, manufacturers, models and device names the Wi-Fi card is hidden but
        // still takes up its layout space.
        if ("HONOR".equals(android.os.Build.BRAND)) {
            wifiNameCard.setVisibility(View.INVISIBLE);
        }

        if ("HONOR".equals(android.os.Build.BRAND)
                || Build.MANUFACTURER.toUpperCase().contains("PHILIPS")
                || Build.MODEL.toUpperCase().contains("PHILIPS")
                || Build.DEVICE.toUpperCase().contains("WHALE")) {
            wifiNameCard.setVisibility(View.INVISIBLE);
        }

        // Below Android 13 the storage read permission is requested through a dialog when it is
        // missing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                PermissionUtil.showStoragePermissionDialog(this, getSupportFragmentManager());
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        mobileMirrorCard = findViewById(R.id.main_activity_mobile_mirroring);
        pcMirrorCard = findViewById(R.id.main_activity_pc_mirroring);
        albumCard = findViewById(R.id.main_activity_album);
        remoteCard = findViewById(R.id.main_activity_remote);
        dlnaCard = findViewById(R.id.main_activity_dlna);
        fileCard = findViewById(R.id.main_activity_file);
        digitalSignageCard = findViewById(R.id.main_activity_digital_signage);
        settingCard = findViewById(R.id.main_activity_setting);
        wifiNameText = findViewById(R.id.mainActivity_wifi_name);
        wifiIcon = findViewById(R.id.main_activity_wifi_icon);
        deviceNameText = findViewById(R.id.main_activity_device_name);
        qrCodeImage = findViewById(R.id.main_activity_qrcode);
        bannerIpAndPortText = findViewById(R.id.banner_ip_and_port);
        appVersionText = findViewById(R.id.main_activity_app_version);
        wifiNameCard = findViewById(R.id.main_activity_wifi_name_layout);
        deviceNameCard = findViewById(R.id.main_activity_device_name_layout);
        qrCodeCard = findViewById(R.id.main_activity_qrcode_container);
        bannerText = findViewById(R.id.banner_text_2);
        bannerLayout = findViewById(R.id.main_activity_banner);
        remoteIcon = findViewById(R.id.icon_remote);
        remoteTitle = findViewById(R.id.title_remote);
        // Posted so the banner is measured before its outline is set; the outline clips the banner
        // to a rounded rectangle with a 16dp corner radius.
        bannerLayout.post(() -> {
            bannerLayout.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DensityUtil.dpToPx(MainActivity.this, 16));
                }
            });
            bannerLayout.setClipToOutline(true);
        });
        // The remote card slot is reused as a support entry, with a new icon and title, and its
        // click opens SupportActivity.
        remoteIcon.setImageResource(R.drawable.icon_support);
        remoteTitle.setText(R.string.support_icon_title);
        dlnaCard.setVisibility(View.GONE);
        digitalSignageCard.setVisibility(View.VISIBLE);

        // Posted to the decor view, so the application learns the main layout is ready only after
        // this pass has finished.
        getWindow().getDecorView().post(() -> {
            {
                MirrorApplication.getInstance().onMainLayoutReady();
            }
        });
        setFocusOrder();
    }

    /**
     * Rounded-corner banner container bound in initData.
     */
    private ConstraintLayout bannerLayout;
}
