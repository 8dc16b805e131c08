/*
 * Backs the settings screens. A list of SettingInfo entries becomes rows of two kinds: plain rows,
 * which open a dialog, an activity or a system screen when clicked, and switch rows, which flip a
 * flag held by MirrorApplication and redraw their switch from the stored value. getItemViewType
 * sorts each entry into one of the two holder types. onCreateViewHolder inflates the layout for
 * that type. onBindViewHolder fills in the text and attaches a click listener chosen by the
 * entry's setting type. The update row can start a background version check, and the unlink row
 * both asks for confirmation and counts rapid clicks to flip a test flag.
 */
package com.obtazo.swiftlink.mirror.tv.ui.SettingItem;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.Activity.AboutActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.Activity.FeedBackActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.Html5Activity;
import com.obtazo.swiftlink.mirror.tv.Activity.SettingActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.SupportActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.cloud.CloudSettingActivity;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.AdjustAngleDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DownloadAndUpdateDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.MultipleSelectionDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.PairModeDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.SelectIntervalTimeDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.SelectVideoCodecDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.SelectVolumePathDialog;

import app.album.http.ApiClient;
import app.album.http.AppUpdateInfo;
import app.device.CloudAccount;
import app.device.CloudAccountStorage;
import app.device.CloudAutoUpdateManager;
import app.device.CloudItemManager;
import app.util.AppConstants;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.NetworkUtil;
import app.util.PermissionUtil;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * RecyclerView adapter with two view types. Each type has its own holder class, so a setting type
 * must be handled in the onBindViewHolder branch that matches the view type getItemViewType gave
 * it.
 */
public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself, not a copy. Changes the caller makes to it only show on screen
     * after the usual RecyclerView notify calls.
     */
    private ArrayList<SettingInfo> settingItemList = new ArrayList<>();

    /**
     * Host activity. It is used for dialogs, fragment managers, starting activities and posting to
     * the UI thread, and it is checked against SettingActivity or CloudSettingActivity before
     * calling their own methods.
     */
    private BaseActivity2 mActivity;

    private Logger mLogger = Logger.getLogger("SettingAdapter");
    /**
     * Chosen once, in the constructor. Changing the device language later does not update this or
     * mLicenseUrl until a new adapter is built.
     */
    private String mPrivacyUrl;
    private String mLicenseUrl;
    /**
     * Set while the "already latest" dialog is on screen, so that repeated update checks do not
     * stack copies of it. The dialog's dismiss listener clears it.
     */
    boolean isShowLatestVersionDialog = false;

    /**
     * Wall-clock time of the previous unlink click. A value of 0 makes the first click always
     * start a new count.
     */
    long mLastClickUnlinkDateTime = 0;
    /**
     * Number of unlink clicks, each within 2000 ms of the one before it. When it passes 6, the
     * test-data flag is flipped and the count goes back to 0.
     */
    int mClickUnlinkTimes = 0;

    public SettingAdapter(BaseActivity2 activity, ArrayList<SettingInfo> settingItemList) {
        mActivity = activity;
        this.settingItemList = settingItemList;
        // Compares only the language code, so every Chinese locale, whatever its region, gets the
        // _ZH URLs and every other language gets the _EN ones.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            mPrivacyUrl = AppConstants.PRIVACY_URL_ZH;
            mLicenseUrl = AppConstants.LICENSE_URL_ZH;
        } else {
            mPrivacyUrl = AppConstants.PRIVACY_URL_EN;
            mLicenseUrl = AppConstants.LICENSE_URL_EN;
        }
    }

    /**
     * Runs the network fetch on a new plain thread so the UI thread is not blocked. All dialog
     * work is posted back with runOnUiThread, and each posted block checks again that the activity
     * is still alive, since it may be finishing by the time the fetch returns.
     */
    private void checkForUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking call. A null result is treated the same as "no newer version", so a
                // failed fetch also ends in the latest-version dialog.
                final AppUpdateInfo newVersionInfo = ApiClient.fetchAppUpdate(true);
                // The else-branch of this test is the only path to the download dialog: the
                // activity must be alive, the fetch must have returned info, and that info must be
                // newer than the installed app.
                if (mActivity.isDestroyed() || newVersionInfo == null || !newVersionInfo.isNewerThan(mActivity)) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isDestroyed alone is not enough here, because the activity may have
                            // started finishing after the worker thread checked it. Showing a
                            // dialog on a finishing activity can throw.
                            if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                                return;
                            }
                            showLatestVersionDialog();
                        }
                    });
                    return;
                }

                // Reached only when a newer version exists. Old installer files are removed first
                // so the download dialog starts from an empty target file.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                            return;
                        }
                        mLogger.info("newVersionInfo:" + newVersionInfo.getVersion());
                        try {
                            // The local file name comes from the download URL. This is the same
                            // app-specific Downloads directory that the new file will be written
                            // into, so a leftover copy from an earlier attempt would share its
                            // name.
                            String downloadFileName = FileUtils.getFileNameFromUrl(newVersionInfo.getDownloadUrl());
                            File pubPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            File oldFile = new File(pubPath, downloadFileName);
                            if (oldFile.exists()) {
                                boolean deleteResult = oldFile.delete();
                                if (deleteResult) {
                                    mLogger.info("Delete update file success!");
                                } else {
                                    mLogger.error("Delete update file failed!");
                                }
                            }

                            // A second, fixed-name file in the same directory is also removed,
                            // separately from the URL-derived name.
                            File oldFile2 = new File(pubPath, "1001tvs_nero.apk");
                            if (oldFile2.exists()) {
                                boolean deleteResult = oldFile2.delete();
                                if (deleteResult) {
                                    mLogger.info("Delete update file success!");
                                } else {
                                    mLogger.error("Delete update file failed!");
                                }
                            }
                        } catch (Exception ex) {
                            mLogger.error("update file delete error : " + ex);
                        }
                        // Shown even when the deletions above failed or threw, since the catch
                        // only logs. Deletion problems never stop the update offer.
                        DownloadAndUpdateDialog updateDialog = new DownloadAndUpdateDialog();
                        updateDialog.setNewVersionInfo(newVersionInfo);
                        updateDialog.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return settingItemList.size();
    }

    /**
     * View type for switch rows. The default from super.getItemViewType is 0 for every position,
     * so the two values never collide and onCreateViewHolder can tell them apart with a single
     * comparison.
     */
    final private int modeType = Integer.MAX_VALUE;

    /**
     * Six setting types map to the switch layout. Everything else falls through to the default
     * type and gets a plain SettingItem row. A new toggle setting must be added to this list as
     * well as to the switch branch of onBindViewHolder.
     */
    @Override
    public int getItemViewType(final int position) {
        // switch-style items use their own layout
        switch (settingItemList.get(position).getSettingType()) {
            case SettingInfo.SETTING_TYPE_ADAPTIVE_MODE:
            case SettingInfo.SETTING_TYPE_FILL_MODE:
            case SettingInfo.SETTING_TYPE_COMPRESS_IMAGE:
            case SettingInfo.SETTING_TYPE_FLIP_SCREEN:
            case SettingInfo.SETTING_TYPE_DEVELOPER_MODE:
            case SettingInfo.CLOUD_SETTING_TYPE_AUTO_UPDATE: {
                return modeType;
            }
            default: {
                return super.getItemViewType(position);
            }
        }
    }


    /**
     * Fills a recycled holder and replaces its click listener. The holder class settles which
     * switch is used, and each case sets both bindView and onClickListener. A setting type that
     * neither branch knows returns early, before any listener is assigned.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Both stay null until a case matches. Every matching case sets bindView to the row's
        // itemView, so the final setOnClickListener call never sees a null view.
        View bindView = null;
        View.OnClickListener onClickListener = null;
        if (holder instanceof SettingItem) {
            final SettingItem settingItem = (SettingItem) holder;
            // Holders are recycled, so the version text is hidden first. Only the update and
            // adjust-angle rows make it visible again.
            settingItem.version.setVisibility(View.GONE);
            settingItem.title.setText(settingItemList.get(position).getTitle());
            // A null description hides the second text line. An empty string still shows it, as an
            // empty line.
            if (settingItemList.get(position).getDes() != null) {
                settingItem.des.setVisibility(View.VISIBLE);
                settingItem.des.setText(settingItemList.get(position).getDes());
            } else {
                settingItem.des.setVisibility(View.GONE);
            }

            // Maps the setting type to the action run on click. Labels that change with state,
            // such as the angle and the app version, are also written here, because rows are
            // rebound after recycling.
            switch (settingItemList.get(position).getSettingType()) {
                case SettingInfo.SETTING_TYPE_CHANGE_VOLUME: {
                    // storage volume path
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The READ_EXTERNAL_STORAGE check is skipped when
                                // AlbumFileManager.isAndroid13OrLater() is true. Otherwise,
                                // without the permission, the user sees the permission explanation
                                // dialog instead of the volume picker.
                                if (AlbumFileManager.isAndroid13OrLater() || PermissionUtil.checkPermissionGranted(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    new SelectVolumePathDialog().show(mActivity.getSupportFragmentManager(), null);
                                } else {
                                    PermissionUtil.showStoragePermissionDialog(mActivity, mActivity.getSupportFragmentManager());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_MULTIPLE_DISPLAY: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                new MultipleSelectionDialog().show(mActivity.getSupportFragmentManager(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_VIDEO_DECODER: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                new SelectVideoCodecDialog().show(mActivity.getSupportFragmentManager(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_PAIR: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                new PairModeDialog().show(mActivity.getSupportFragmentManager(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.CLOUD_SETTING_TYPE_CHECK_INTERVAL: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                new SelectIntervalTimeDialog().show(mActivity.getSupportFragmentManager(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_FEEDBACK: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent(mActivity, FeedBackActivity.class);
                                mActivity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                // Shows the stored angle next to the title, for example 90 shown as "90 °". The
                // text is built from getSavedAngle each time the row is bound.
                case SettingInfo.SETTING_TYPE_ADJUST_ANGLE: {
                    settingItem.version.setVisibility(View.VISIBLE);
                    settingItem.version.setText(MirrorApplication.getInstance().getSavedAngle() + " °");
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                holder.getAdapterPosition();
                                AdjustAngleDialog angleDialog = new AdjustAngleDialog();
                                // On dismiss, the label is read again from getSavedAngle, so it
                                // matches whatever the dialog stored, whether it was confirmed or
                                // cancelled. A restart notice is shown only when the dialog
                                // reports that the degree changed.
                                angleDialog.setOnDismissListener((dialog, isOk, degreeChanged) -> {
                                    settingItem.version.setText(MirrorApplication.getInstance().getSavedAngle() + " °");
                                    if (degreeChanged) {
                                        DialogUtil.showInfoDialog(R.string.effect_after_restart, mActivity, null);
                                    }
                                });
                                angleDialog.show(mActivity.getSupportFragmentManager(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_ABOUT_US: {
                    onClickListener = view -> {
                        Intent intent = new Intent(mActivity, AboutActivity.class);
                        mActivity.startActivity(intent);
                    };

                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_UPDATE: {
                    // shows the version and opens the store page
                    settingItem.version.setVisibility(View.VISIBLE);
                    // Shows the installed app's version name beside the title, taken from
                    // CommonUtils rather than from the update server.
                    settingItem.version.setText(CommonUtils.getVersionName(mActivity));
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Mainland China has no store app: there the update server's release
                            // is downloaded and installed instead.
                            if (MirrorApplication.getInstance().isChineseLocale()) {
                                checkForUpdate();
                                return;
                            }
                            Uri uri = Uri.parse("market://details?id=" + MirrorApplication.getInstance().getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            // If no installed app can handle market: links, startActivity throws
                            // and the user gets the check-for-update error toast instead.
                            try {
                                mActivity.startActivity(intent);
                            } catch (Exception e) {
                                ToastUtil.getInstance().showLongToast(R.string.error_check_for_update, mActivity);
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_CLEAR_CACHE: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Clearing the cache, including its confirmation step, is handled
                                // by SettingActivity. On any other host activity, clicking this
                                // row does nothing.
                                if (mActivity instanceof SettingActivity) {
                                    ((SettingActivity) mActivity).confirmClearCache();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_PRIVACY_POLICY: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent(mActivity, Html5Activity.class);
                                intent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", mPrivacyUrl);
                                mActivity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = settingItem.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_SUPPORT: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent(mActivity, SupportActivity.class);
                                mActivity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.CLOUD_SETTING_TYPE_CHECK_AND_UPDATE: {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_SERVICE_TERMS: {
                    // license agreement
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent(mActivity, Html5Activity.class);
                                intent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", mLicenseUrl);
                                mActivity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = settingItem.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_NETWORK: {
                    // opens tethering settings when the hotspot is on, else Wi-Fi settings
                    onClickListener = view -> {
                        try {
                            Intent intent;
                            // When the hotspot is on, the tethering screen of the system Settings
                            // app is opened by explicit class name. Devices whose Settings app
                            // lacks that class throw, and the catch below swallows it, so nothing
                            // opens.
                            if (NetworkUtil.getInstance().isHotspotEnabled()) {
                                intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
                                mActivity.startActivity(intent);
                            } else {
                                // NEW_TASK is set on both intents even though they are started
                                // from an activity, so the system screens open in their own task.
                                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.CLOUD_SETTING_TYPE_UNLINK: {
                    // All of the unlink logic, including the hidden click counter, is in
                    // unlinkCloudAccount, which runs on every click.
                    onClickListener = (v) -> {
                        unlinkCloudAccount();
                    };

                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.CLOUD_SETTING_TYPE_CHANGE_FOLDER: {
                    onClickListener = (v) -> {
                    };

                    bindView = holder.itemView;
                    break;
                }
                // Types not listed above get no listener. This also covers any switch-only type
                // that reaches a plain holder.
                default:
                    return;
            }

        } else if (holder instanceof SettingItemSwitch) {
            // Switch rows set the title inside each case rather than before the switch, so an
            // unmatched type returns without touching the title.
            final SettingItemSwitch settingItem = (SettingItemSwitch) holder;
            if (settingItemList.get(position).getDes() != null) {
                settingItem.des.setVisibility(View.VISIBLE);
                settingItem.des.setText(settingItemList.get(position).getDes());
            } else {
                settingItem.des.setVisibility(View.GONE);
            }

            switch (settingItemList.get(position).getSettingType()) {
                case SettingInfo.SETTING_TYPE_DEVELOPER_MODE: {
                    settingItem.title.setText(settingItemList.get(position).getTitle());
                    // Every switch row follows the same pattern: when bound, its checked state is
                    // read from MirrorApplication; when clicked, the stored flag is toggled and
                    // then read again, so the switch always shows the stored value rather than
                    // assuming the toggle worked.
                    settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isToggled());
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The whole row is the click target, so a click anywhere on it
                                // toggles the flag. The switch widget itself gets its state only
                                // through setChecked.
                                MirrorApplication.getInstance().toggleFlag();
                                mLogger.info("updateDeveloperMode to:" + MirrorApplication.getInstance().isToggled());
                                settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isToggled());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_ADAPTIVE_MODE: {
                    settingItem.title.setText(settingItemList.get(position).getTitle());
                    settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isAdaptiveMode());
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                MirrorApplication.getInstance().toggleAdaptiveMode();
                                mLogger.info("updateAdaptiveMode to:" + MirrorApplication.getInstance().isAdaptiveMode());
                                settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isAdaptiveMode());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_FILL_MODE: {
                    settingItem.title.setText(settingItemList.get(position).getTitle());
                    settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isFillMode());
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                MirrorApplication.getInstance().toggleFillMode();
                                mLogger.info("updateFillMode to:" + MirrorApplication.getInstance().isFillMode());
                                settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isFillMode());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.SETTING_TYPE_COMPRESS_IMAGE: {
                    settingItem.title.setText(settingItemList.get(position).getTitle());
                    settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isCompressImage());
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                MirrorApplication.getInstance().toggleCompressImage();
                                mLogger.info("updateCompressImage to:" + MirrorApplication.getInstance().isCompressImage());
                                settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isCompressImage());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                case SettingInfo.CLOUD_SETTING_TYPE_AUTO_UPDATE: {
                    settingItem.title.setText(settingItemList.get(position).getTitle());
                    boolean isAutoUpdateEnable = MirrorApplication.getInstance().isCloudAutoUpdate();
                    settingItem.openSwitch.setChecked(isAutoUpdateEnable);
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                // Reads the stored value again rather than the switch state, so
                                // the new value is always the opposite of what is stored, for
                                // example stored true gives newValue false.
                                boolean newValue = (MirrorApplication.getInstance().isCloudAutoUpdate() == false);

                                MirrorApplication.getInstance().setCloudAutoUpdate(newValue);
                                mLogger.info("set AutoUpdate to:" + newValue);

                                settingItem.openSwitch.setChecked(newValue);

                                // Lets the cloud settings screen rebuild its item list, since
                                // other rows there may depend on whether auto update is on.
                                if (mActivity instanceof CloudSettingActivity) {
                                    ((CloudSettingActivity) mActivity).updateSettingItems();
                                }

                                // Reschedules automatic refresh for the signed-in account so the
                                // new setting takes effect. With no current account, only the flag
                                // is saved.
                                CloudAccount currentAccount = CloudAccountStorage.getInstance().getCurrentAccount();
                                if (currentAccount != null) {
                                    CloudAutoUpdateManager.getInstance().updateAutoRefreshWithDefaultDelay(currentAccount);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;

                    break;
                }
                case SettingInfo.SETTING_TYPE_FLIP_SCREEN: {
                    settingItem.title.setText(settingItemList.get(position).getTitle());
                    settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isFlipScreen());
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                MirrorApplication.getInstance().toggleFlipScreen();
                                mLogger.info("updateFlipScreen to:" + MirrorApplication.getInstance().isFlipScreen());
                                settingItem.openSwitch.setChecked(MirrorApplication.getInstance().isFlipScreen());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    bindView = holder.itemView;
                    break;
                }
                // Unknown types return before the listener assignment, so such a row gets no new
                // listener from this bind.
                default:
                    return;
            }
        } else {
            // A holder of any other class is left untouched. onCreateViewHolder only ever creates
            // the two classes handled above.
            return;
        }

        // Replaces any listener left on the recycled view by a previous binding, so a row always
        // runs the action for its current position.
        bindView.setOnClickListener(onClickListener);
    }

    /**
     * Picks the layout from the view type alone. attachToRoot is false because RecyclerView adds
     * the view itself, while the parent is still passed so that the layout parameters are
     * resolved.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        // Only the exact modeType value selects the switch layout. Any other view type, including
        // 0 from the default, gets the plain row.
        if (viewType == modeType) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.setting_item_switch, viewGroup, false);
            return new SettingItemSwitch(view);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.setting_item, viewGroup, false);
            return new SettingItem(view);
        }
    }

    /**
     * Tells the user there is no newer version. It is also shown when the update fetch failed,
     * because checkForUpdate treats a null result the same way. It must run on the UI thread,
     * which checkForUpdate ensures by posting it.
     */
    public void showLatestVersionDialog() {
        // Guards against stacking: a second check that finishes while this dialog is open returns
        // here, and nothing new is shown.
        if (isShowLatestVersionDialog) {
            return;
        }

        isShowLatestVersionDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Light_Dialog);
        // Inflated without a parent, since the view is put into the dialog window directly further
        // down.
        View parentView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_latest_version, null);
        ColorfulStrokeCard card = parentView.findViewById(R.id.permission_request_confirm);
        // Turns the whole content by the application's angle value, so the dialog matches the
        // rotated screen.
        parentView.setRotation(MirrorApplication.getInstance().getAngle());
        final Dialog dialog = builder.create();
        // show() comes before the window changes below because the window's content is put in
        // place during show. Setting the content view afterwards replaces it with this custom
        // layout.
        dialog.show();
        // The colour literal has no alpha byte, so this background is fully transparent. Only the
        // inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        dialog.getWindow().setContentView(parentView);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Resetting the flag here, and not when the card is clicked, also covers a back-key
        // dismissal, so the dialog can be shown again later.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowLatestVersionDialog = false;
            }
        });
        // The card is the dialog's only button. Clicking it dismisses the dialog, which in turn
        // runs the dismiss listener that clears the flag.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called for every unlink click. Each call first updates the rapid-click counter and then
     * always shows the unlink confirmation dialog, so the counting clicks also bring up the
     * confirmation each time.
     */
    public void unlinkCloudAccount() {
        if (mActivity != null) {
            // more than six clicks in quick succession toggle the test data
            long currentTime = System.currentTimeMillis();
            // A new count starts when more than 2000 ms have passed since the previous click, or
            // when the clock went backwards. Example: clicks at 0, 500, 1000, 1500, 2000, 2500 and
            // 3000 ms count 1 to 7, and the seventh click flips the flag.
            if (currentTime - mLastClickUnlinkDateTime > 2000 || currentTime - mLastClickUnlinkDateTime < 0) {
                mClickUnlinkTimes = 1;
            } else {
                mClickUnlinkTimes++;
                // More than 6 means the seventh click in a row. The flag is read before it is
                // flipped, so the toast text names the action just taken: "Remove" when the flag
                // was on, and "Add" when it was off.
                if (mClickUnlinkTimes > 6) {
                    boolean isCloudUpdateTimeOpen = MirrorApplication.getInstance().isCloudUpdateTimeOpen();
                    MirrorApplication.getInstance().setCloudUpdateTimeOpen(!isCloudUpdateTimeOpen);
                    if (mActivity != null) {
                        String tipMsg = (isCloudUpdateTimeOpen ? "Remove" : "Add") + " test data successfully.";
                        ToastUtil.getInstance().showShortTextToast(tipMsg, mActivity);
                    }

                    // Reset to 0, not 1, so starting again needs seven more quick clicks: the next
                    // quick click only raises the count to 1.
                    mClickUnlinkTimes = 0;

                    CloudItemManager.getInstance().saveTempLog();
                }
            }

            // Stored after the counting, so each gap is measured from the click just before it,
            // not from the first click of the run.
            mLastClickUnlinkDateTime = System.currentTimeMillis();

            CloudAccount currentAccount = CloudAccountStorage.getInstance().getCurrentAccount();
            // With no signed-in account, the placeholder in the title text is replaced by an empty
            // string.
            String tipMessage = currentAccount != null ? currentAccount.getEmail() : "";

            // The title template must contain the literal [ACCOUNT_INFO] marker for the email to
            // show up. The last argument is null, so cancelling has no action attached.
            DialogUtil.showDialogConfirmAndCancel(mActivity.getApplicationContext().getString(R.string.cloud_setting_unlink), mActivity.getApplicationContext().getString(R.string.cloud_setting_unlink_title).replace("[ACCOUNT_INFO]", tipMessage), mActivity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // On confirm, the stored account is cleared and the host activity is
                        // closed, so the user leaves the cloud settings screen after unlinking. An
                        // exception from clearing skips the finish and is only logged.
                        CloudAccountStorage.getInstance().clearCurrentAccountInfo();
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                    } catch (Exception e) {
                        mLogger.error("Exception on unlinkCloudAccount, ex = " + e.getMessage());
                    }
                }
            }, null);
        }

    }


}
