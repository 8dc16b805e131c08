/*
 * Lists the cloud media kept on the attached storage volume for the current account. With no
 * account it shows a setup guide and a connection QR code, and it opens a display activity to play
 * items. Cloud callbacks (account switch, loading, refresh, errors, download state) are posted to
 * the UI thread with runOnUiThread before they touch views. refreshFileList reads the folder list
 * from CloudItemManager, compares it with the cached fileList and passes changes to FileAdapter,
 * whose data observer swaps between the empty layout and the grid. onCreate binds views before
 * initViews2 and registers listeners with the singletons; onDestroy and onStop remove them again.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import base.BaseVideoActivity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.VideoTimeInfo;
import com.obtazo.swiftlink.mirror.tv.cloud.CloudItemDisplayActivity;
import com.obtazo.swiftlink.mirror.tv.cloud.CloudSettingActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView.ExternalScrollbar;
import com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView.FocusVerticalGridView;
import com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView.ScrollbarHelper;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.RateMeDialog;

import app.device.AccountSwitchListener;
import app.device.CloudAccount;
import app.device.CloudAccountStorage;
import app.device.AccessTokenProvider;
import app.device.CloudFileDownloader;
import app.device.CloudFolder;
import app.device.CloudItemListener;
import app.device.CloudItemManager;
import app.device.CloudType;
import app.device.DownloadState;
import app.device.DownloadStateListener;
import app.device.ErrorCode2;
import app.cloud2.CloudItemInfo;
import app.download.client.DownloadListener;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.PermissionUtil;
import app.util.TaskResult;
import app.util.TaskState;
import app.util.ToastUtil;
import app.volume.VolumeListener;
import app.volume.VolumeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import com.bumptech.glide.load.model.GlideUrl;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * Registers itself as volume, account, cloud-item and download-state listener, so all four
 * callback sets below are driven by the shared singletons rather than by this activity.
 */
public class DigitalSignageActivity extends  BaseVideoActivity implements VolumeListener, AccountSwitchListener, CloudItemListener, DownloadStateListener {
    private Logger logger = Logger.getLogger("DigitalSignageActivity");

    protected FocusVerticalGridView fileGrid;
    public RelativeLayout loadingLayout;

    private ConstraintLayout videoCard;

    private ConstraintLayout guideLayout, albumLayout;
    private ScrollView scrollView;

    protected LinearLayout userInfoLayout;

    private TextView step1Title, step2Title, step3Title;
    private ImageView emptyImage;
    private TextView emptyText;
    private ExternalScrollbar scrollbar;
    protected ColorfulStrokeCard playCard, refreshCard, settingCard;
    private ImageView refreshIcon;
    private TextView emailText;
    protected ImageView userIcon;

    RotateAnimation refreshAnimation;
    private FileAdapter adapter;
    private boolean showingGuide = false;
    private TextView deviceNameText;

    CloudAccount currentAccount = null;
    Dialog infoDialog;

    public static boolean pendingAlbumSuccess ;

    /**
     * Cached folder list from the last refresh that changed something; null forces the next
     * refreshFileList to treat the list as changed, because the size comparison is skipped.
     */
    List<CloudFolder> fileList = null;
    protected ImageView qrCodeView;
    boolean hasPendingFiles = false;
    /**
     * Mirrors the last value applied by updateLoadingState; refreshFileList reads this field, not
     * its own parameter of the same name, when choosing the empty-list text.
     */
    boolean isLoading = false;
    /**
     * While true, dispatchKeyEvent swallows every key and only records a Back press in
     * backPressedFlag.
     */
    boolean isBlockingKeys = false;
    private final AtomicBoolean backPressedFlag = new AtomicBoolean(false);
    /**
     * When true, Back from the guide returns to the file list instead of leaving; each call to
     * showGuide in this class passes false.
     */
    boolean canReturnToGuide = false;

    /**
     * Only onChanged is overridden, so the layout switch runs on full data-set notifications such
     * as those sent by submitFiles and initViews2.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // The refresh card is the default target for the up key from the grid; it is replaced
            // by the play card only when the list is non-empty and something is playable.
            int focusId = R.id.album_activity_refresh;

            // An empty adapter shows the empty image, text and user info and hides the grid,
            // keeping the play card's space with INVISIBLE so the buttons don't shift.
            if (adapter.getItemCount() == 0) {
                // 设置布局显示
                emptyText.setVisibility(VISIBLE);
                emptyImage.setVisibility(VISIBLE);
                userInfoLayout.setVisibility(VISIBLE);

                fileGrid.setVisibility(GONE);
                playCard.setVisibility(INVISIBLE);

            } else {
                // 切换到非空状态布局
                emptyText.setVisibility(GONE);
                userInfoLayout.setVisibility(GONE);
                emptyImage.setVisibility(GONE);
                fileGrid.setVisibility(VISIBLE);
                //设置Play按钮是否显示
                if (hasPlayableFiles()) {
                    playCard.setVisibility(VISIBLE);
                    focusId = R.id.album_activity_play;
                } else {
                    playCard.setVisibility(View.INVISIBLE);
                }
            }

            fileGrid.setNextFocusUpId(focusId);

            super.onChanged();
        }
    };

    /**
     * Called on the UI thread after a successful load for the current account, so the grid picks
     * up the newly synced folders.
     */
    private void onSyncFinished() {
        refreshFiles();
    }


    /**
     * Callback for a declined storage permission dialog; the screen cannot list local files
     * without it, so it closes.
     */
    private void closeOnPermissionDenied(View v) {
        finish();
    }

    @Override
    public void onAccountSwitched(CloudAccount newAccount) {
        // 账号切换后重新加载文件列表
        runOnUiThread(() -> applyAccountChanged(newAccount));
    }

    /**
     * Runs on the UI thread; updateAccountUI resets the cached list and either shows the guide
     * (null account) or reloads the files.
     */
    private void applyAccountChanged(CloudAccount account) {
        updateAccountUI(account);
    }

    /**
     * Only reached through setLoading, so it always runs on the UI thread. While loading, an
     * existing database list keeps the current empty text; otherwise the text becomes the wait
     * tip. When loading ends, the loading layout is hidden and the text returns to the no-media
     * tip for the account's cloud type.
     */
    private void updateLoadingState(boolean isLoading) {
        this.isLoading = isLoading;

        if (isLoading){
            if (hasCloudFiles()){
                // 如果有文件列表，不更改emptyText
                hasPendingFiles = true;
            } else {
                emptyText.setText(getString(R.string.tip_please_wait));
            }

        } else {
            hasPendingFiles = false;
            loadingLayout.setVisibility(GONE);
            if (currentAccount != null){
                CloudType cloudType = currentAccount.getCloudType();
                emptyText.setText(cloudType == CloudType.OneDrive  ?
                        R.string.tip_one_drive_no_media :
                        R.string.tip_google_drive_no_media);
            }
        }
    }

    /**
     * Receives the token pair already checked for Success in requestOneDriveToken; second holds
     * the access token string.
     */
    private void onOneDriveTokenReady(Pair res) {
        // 获取用户信息
        loadOneDriveUserIcon((String)res.second);
    }

    /**
     * Started on a separate thread by updateAccountUI, so the token lookup stays off the main
     * thread; only the icon load is posted back to the UI thread.
     */
    private void requestOneDriveToken(CloudAccount account) {
        // 获取access token
        Pair<ErrorCode2, String> res = AccessTokenProvider.getInstance().getValidAccessToken(account);
        if (res.first == ErrorCode2.Success) {
            runOnUiThread(() -> onOneDriveTokenReady(res));
        } else {
            logger.info("loadOneDriveUserIcon failed: can't get valid access token");
        }
    }

    /**
     * Download-state callback; it only forwards the state so the view work happens on the UI
     * thread.
     */
    @Override
    public void onStateChanged(DownloadState state) {
          postDownloadState(state);
    }

    /**
     * Every state other than Finished and None counts as activity, so the refresh icon keeps
     * spinning and the wait tip is shown until downloads end.
     */
    private void applyDownloadState(DownloadState state) {
        if (state != DownloadState.Finished && state !=DownloadState.None) {
            startRefreshAnimation();
            emptyText.setText(R.string.tip_please_wait);
        } else {
            stopRefreshAnimation();
        }
    }

    public void postDownloadState(DownloadState state) {
        runOnUiThread(() -> applyDownloadState(state));
    }

    private  void bindClickListeners() {
        // A second sync is refused while CloudItemManager reports it is working; the keyed toast
        // tells the user to wait, and the current work type is logged.
        refreshCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CloudItemManager.getInstance().isWorking()){
                    logger.info("onClick: It is refreshing, the WorkType = " + CloudItemManager.getInstance().getWorkType());
                    ToastUtil.getInstance().showKeyedToast("KEY_CLOUD_IS_REFRESHING", R.string.downloading_please_wait, DigitalSignageActivity.this);
                    return;
                }
                syncFilesFromCloud();
            }
        });

        // A null file with auto-play true makes openItem ignore the file and start the display
        // activity for the whole account.
        playCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(null, true);
            }
        });

        settingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(DigitalSignageActivity.this, CloudSettingActivity.class);
                startActivity(settingIntent);
            }
        });
    }



    /**
     * An empty or null token clears the icon instead of requesting an image. Otherwise the Graph
     * photo request carries a Bearer authorization header. Disk and memory caching are both
     * disabled, so each call fetches the picture again, and the result is cropped to a circle. Any
     * exception is logged and leaves the icon as it was.
     */
    private void loadOneDriveUserIcon(String accessToken) {

        try{
            if (TextUtils.isEmpty(accessToken)) {
                Glide.with(this)
                        .clear(userIcon);
                return;
            }

            String imgUrl = app.device.CloudEndpoint.url("https://graph.microsoft.com/v1.0/me/photos/96x96/$value");
            // 使用Glide加载https图片
            GlideUrl mediaItem = new GlideUrl(imgUrl,
                    new com.bumptech.glide.load.model.LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + accessToken)  // 添加认证头
                            .build());

            Glide.with(DigitalSignageActivity.this)
                    .load(mediaItem)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .circleCrop()
                    .into(userIcon);
        } catch (Exception ex){
            logger.error("Exception on loadOneDriveUserIcon, ex = " + ex.getMessage());
        }
    }

    @Override
    public void onCloudError(String cloudKey, ErrorCode2 errorCode, String errorMsg) {
        logger.error("OnShowErrorMessage cloudKey = " + cloudKey + "; errorType = " + errorCode + "; errorReason = " + errorMsg);
        runOnUiThread(() -> showCloudError(cloudKey, errorCode));
    }

    @Override
    protected void refreshNetworkStatus(){
        super.refreshNetworkStatus();
    }

    private void refreshFiles() {
        refreshFileList(false);
    }

    /**
     * Compares the new folder list with fileList by position, using keys compared
     * case-insensitively. Example: cached [a, b] and new [A, b] count as unchanged, so local files
     * are copied onto the cached entries and nothing is resubmitted; new [a, c] counts as changed.
     * A true argument forces a resubmit. A null list from the manager aborts without touching the
     * grid.
     */
    private void refreshFileList(boolean isLoading) {
        try {
            logger.info("refreshFiles - start");
            // The play card and the grid's up-focus target are updated before the list comparison,
            // so they are correct even when the list turns out unchanged.
            if (hasPlayableFiles()) {
                playCard.setVisibility(VISIBLE);
                fileGrid.setNextFocusUpId(R.id.album_activity_play);
            } else {
                playCard.setVisibility(INVISIBLE);
                fileGrid.setNextFocusUpId(R.id.album_activity_refresh);
            }

            List<CloudFolder> fileItems = CloudItemManager.getInstance().getVolumeFolders();
            if (fileItems == null) return;

            boolean isChanged = true;
            // Cached entries are the same objects the adapter holds, because submitFiles copies
            // references, so updating their local file here reaches the grid on its next bind
            // without a notify.
            if (!isLoading && fileList != null && fileItems.size() == fileList.size()) {
                isChanged = false;
                for (int i = 0; i < fileItems.size(); i++) {
                    String key1 = fileItems.get(i).getKey();
                    if (key1 != null && key1.equalsIgnoreCase(fileList.get(i).getKey())) {
                        if (fileItems.get(i).getLocalFile() != null) {
                            fileList.get(i).setLocalFile(fileItems.get(i).getLocalFile());
                        }
                    } else {
                        isChanged = true;
                        break;
                    }
                }
            }

            logger.info("refreshFiles - check; isChanged = " + isChanged + "; mustRefresh = " + isLoading);
            if (isChanged) {
                fileList = fileItems;
                // A non-empty list also leaves the guide through showFileList. An empty list only
                // changes the empty text: the wait tip while the manager is working or loading is
                // in progress, otherwise the no-media tip for the cloud type.
                if (!fileList.isEmpty()) {
                    albumLayout.setVisibility(View.VISIBLE);
                    showFileList();
                } else {
                    if (this.currentAccount != null) {
                        CloudType cloudType = this.currentAccount.getCloudType();
                        if (!CloudItemManager.getInstance().isWorking() && !this.isLoading) {
                            emptyText.setText(cloudType == CloudType.OneDrive ?
                                    R.string.tip_one_drive_no_media :
                                    R.string.tip_google_drive_no_media);
                        } else {
                            emptyText.setText(R.string.tip_please_wait);
                        }
                    }
                }
                adapter.submitFiles(fileItems);
                // Focus goes to play only when play is visible and the list is non-empty;
                // otherwise it goes to refresh, which is always shown.
                if (playCard.getVisibility() == VISIBLE && !fileItems.isEmpty()) {
                    playCard.requestFocus();
                } else {
                    refreshCard.requestFocus();
                }
            }
        } catch (Exception e) {
            logger.error("Exception on refreshFiles, ex = " + e.getMessage());
        }
    }

    /**
     * Each title is the step label plus content strings, with the [PRODUCT_NAME] placeholder in
     * the first two replaced by the app name.
     */
    private void bindStepTitles() {
        step1Title = findViewById(R.id.album_step1_title);
        step2Title = findViewById(R.id.album_step2_title);
        step3Title = findViewById(R.id.album_step3_title);


        step1Title.setText(getString(R.string.step_1) + " " + getString(R.string.mobile_mirroring_step1_content).replace("[PRODUCT_NAME]", getString(R.string.app_name)) + " " + getString(R.string.digital_signage_step1_2_content));
         step2Title.setText(getString(R.string.step_2) + " " + getString(R.string.digital_signage_step2_1_content).replace("[PRODUCT_NAME]", getString(R.string.app_name)) + " " + getString(R.string.digital_signage_step2_2_content));


        step3Title.setText(getString(R.string.step_3) + " " + getString(R.string.digital_signage_step3_1_content));
    }

    /**
     * Hides the album layout and makes the scroll view non-focusable, so D-pad up and down reach
     * onKeyDown, which scrolls the guide itself.
     */
    private void showGuide(boolean canReturn) {
        canReturnToGuide = canReturn;
        guideLayout.setVisibility(View.VISIBLE);
        albumLayout.setVisibility(GONE);
        showingGuide = true;
        scrollView.setFocusable(false);
    }

    public static void showPlayPhotoError(Context context) {
        DialogUtil.showInfoDialog(R.string.tip_failed_play_photo, context, null);
    }


    /**
     * Clearing fileList makes the following refreshFiles resubmit the list even if it matches the
     * previous account's list in size and keys. OneDrive icons need a token fetched on a new
     * thread; other clouds load the stored icon URL directly. A null account switches to the
     * guide. Exceptions are logged so a failed UI update doesn't crash the activity.
     */
    private void updateAccountUI(CloudAccount newAccount) {
        try {
            this.currentAccount = newAccount;
            if (this.currentAccount != null) {
                fileList = null;

                CloudType cloudType = currentAccount.getCloudType();
                emptyImage.setImageResource(cloudType == CloudType.OneDrive ? R.mipmap.icon_one_drive_empty : R.mipmap.icon_google_drive_empty);
                emptyText.setText(cloudType == CloudType.OneDrive ? R.string.tip_one_drive_no_media : R.string.tip_google_drive_no_media);

                emailText.setText(this.currentAccount.getEmail());
                if (newAccount.getCloudType() == CloudType.OneDrive) {
                    new  Thread(() -> requestOneDriveToken(newAccount)).start();
                } else {
                    String iconUrl = this.currentAccount.getUserIcon();
                    Glide.with(this)
                            .load(iconUrl)
                            .into(userIcon);
                }

                showFileList();

                refreshFiles();
            } else {

                showGuide(false);
            }

        } catch (Exception ex) {
            logger.error("Exception on updateNewAccountUI, ex = " + ex.getMessage());
        }
    }

    /**
     * A sync needs a non-empty volume UUID; without one it only logs, leaving the loading state
     * untouched. The manager state is reset before the folder search starts on that volume.
     */
    private void syncFilesFromCloud() {
        String volumeUuid = VolumeManager.getInstance().getVolumeUuid();
        if (volumeUuid != null && !volumeUuid.isEmpty()) {
            setLoading(true);
            CloudItemManager.getInstance().resetState();
            CloudItemManager.getInstance().startFind1001TVsFolder(volumeUuid);
        } else {
            logger.info("Failed on SyncFilesFromCloud; volumeUUID is empty.");
        }
    }

    /**
     * Dismisses the previous info dialog first, so errors shown this way never stack on screen.
     */
    public void showErrorDialog(String errorMsg) {
        try {
            if (infoDialog != null && infoDialog.isShowing()) {
                infoDialog.dismiss();
            }

            infoDialog = DialogUtil.showInfoDialog(errorMsg, this, null);
        } catch (Exception ex) {
            logger.error("Exception on showErrorMessageDialog, ex = " + ex.getMessage());
        }
    }

    /**
     * Only errors for the current account are shown. Each handled code turns auto-update on before
     * the dialog, and the early return on auto-update suppresses later errors. Example: a
     * NetworkError shows one dialog; a following TokenError returns silently until something turns
     * auto-update off again, as a tap on an undownloaded item does. Unlisted codes show nothing.
     */
    private void  showCloudError(String cloudKey, ErrorCode2 errorCode) {
        String content = "";
        if (this.currentAccount != null && this.currentAccount.getAccountId().equals(cloudKey)) {
            if (CloudItemManager.getInstance().isAutoUpdate()) return;

            switch (errorCode) {
                case NetworkError:
                    CloudItemManager.getInstance().setAutoUpdate(true);
                    content = getString(R.string.cloud_error_on_network);
                    break;
                case TokenError:
                    CloudItemManager.getInstance().setAutoUpdate(true);
                    content = getString(R.string.cloud_error_on_token);
                    break;
                case NetworkErrorInDownload:
                    CloudItemManager.getInstance().setAutoUpdate(true);
                    content = getString(R.string.cloud_download_error_on_network);
                    break;

                case NotEnoughSpace:
                    CloudItemManager.getInstance().setAutoUpdate(true);
                    content = getString(R.string.cloud_download_error_not_enough_space);
                    break;
                case FailedWriteToVolume:
                    CloudItemManager.getInstance().setAutoUpdate(true);
                    content = getString(R.string.cloud_download_error_on_disk);
                    break;

                default:
                    return;
            }

            showErrorDialog(content);
        }
    }

    @Override
    public void onLoadingChanged(String cloudKey, boolean isLoading) {
        if (this.currentAccount != null && this.currentAccount.getAccountId().equals(cloudKey)) {
            setLoading(false);

            // 重新加载文件列表
            if (isLoading) {
                if (cloudKey != null && cloudKey.equalsIgnoreCase(this.currentAccount.getAccountId())) {
                    runOnUiThread(() -> onSyncFinished());
                }
            } else {
                logger.error("OnWorkFinished with failed; cloudKey = " + cloudKey);
            }
        }
    }

    @Override
    public void onRefreshStateChanged(String cloudKey, boolean isRefreshing) {
        if (this.currentAccount != null) {
            if (cloudKey != null && cloudKey.equalsIgnoreCase(this.currentAccount.getAccountId())) {
                runOnUiThread(() -> forceRefreshFiles(isRefreshing));
            }
        }
    }

    private void forceRefreshFiles(boolean isRefreshing) {
        refreshFileList(isRefreshing);
    }

    /**
     * Safe to call from callbacks on any thread, because the state change is posted to the UI
     * thread.
     */
    public void setLoading(boolean isLoading) {
        runOnUiThread(() -> updateLoadingState(isLoading));
    }

    public void startRefreshAnimation() {
        // The animation is only created in initViews2; the null check covers calls that arrive
        // before it exists.
        if (refreshAnimation != null) {
            refreshIcon.startAnimation(refreshAnimation);
        }
    }

    public void stopRefreshAnimation() {
        refreshIcon.clearAnimation();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            loadConnectionQr();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isBlockingKeys) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                backPressedFlag.set(true); // 标记返回键被按下
            }
            return true; // 消耗所有按键事件
        }
        return super.dispatchKeyEvent(event);
    }



    @Override
    public void onBackPressed() {
        if (showingGuide && canReturnToGuide) {
            showFileList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentAccount = CloudAccountStorage.getInstance().getCurrentAccount();
        showingGuide = currentAccount == null;

        bindViews();
        initViews2();

        bindClickListeners();

        CloudAccountStorage.getInstance().addListener(this);

        CloudItemManager.getInstance().addListener(this);
        CloudItemManager.getInstance().addWorkTypeListener(this);

        if (showingGuide) showGuide(false);
        updateAccountUI(currentAccount);

        getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // A null new focus means focus left every view, which would strand a D-pad user.
                // Focus returns to the last focused view. If that throws, for example because
                // nothing was focused yet, focus goes to the back button of whichever layout is
                // showing.
                if (newFocus == null){
                    try {
                        lastFocusedView.requestFocus();
                    } catch (Exception ex){
                        findViewById(showingGuide ? R.id.album_back :
                                R.id.album_activity_back).requestFocus();
                    }
                } else {
                    lastFocusedView = newFocus;
                }
            }
        });
    }

    @Override
    protected ConstraintLayout getVideoContainer(){
        return videoCard;
    }

    @Override
    protected int getCoverImageRes(){
        return R.mipmap.cloud;
    }

    /**
     * Points at the bundled raw video through an android.resource URI built from the application's
     * package name.
     */
    @Override
    protected Uri getVideoUri() {
        return Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.digital_signage_video);
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the singletons so they don't keep calling into a destroyed
        // activity.
        super.onDestroy();

        CloudAccountStorage.getInstance().removeListener(this);

        CloudItemManager.getInstance().removeListener(this);
        CloudItemManager.getInstance().removeWorkTypeListener(this);
        // Exceptions while unregistering the observer are logged rather than thrown, so teardown
        // finishes.
        try {
            adapter.unregisterAdapterDataObserver(dataObserver);
        } catch (Exception ex) {
            logger.info("onDestroy: " + ex.getMessage());
        }
    }

    /**
     * Tracks the most recently focused view so the global focus listener in onCreate can restore
     * it.
     */
    private View lastFocusedView;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In guide mode, up and down jump the guide to its top or bottom; the key is still passed
        // to super afterwards.
        if (showingGuide) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                scrollView.fullScroll(View.FOCUS_UP);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // The volume listener is held only while the activity is started and is removed in onStop.
        VolumeManager.getInstance().addVolumeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolumeManager.getInstance().removeVolumeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkAccountChanged();

        checkRateMe();

        if (MirrorApplication.getInstance().isLandscape()) {
            scheduleVideo();
        }
    }

    @Override
    public void onVolumeRemoved(String devicePath, boolean isStopping) {
        if (isStopping) {
            String stopMsg = CloudFileDownloader.getInstance().checkAndStopDownload(devicePath) ? "\n" + getString(R.string.stop_download_file) : "";
            String msg = getString(R.string.tip_usb_device_removed) + "\n" + getString(R.string.tip_usb_device_removed_path).replace("[DEVICE_PATH]", devicePath);

            msg += stopMsg;

            DialogUtil.showInfoDialog(msg, this, null);
        }
    }

    private void checkAccountChanged() {
        CloudAccount account = CloudAccountStorage.getInstance().getCurrentAccount();
        // The account counts as changed when exactly one of stored and current is null, or both
        // exist with ids differing ignoring case. Example: stored null and current present means
        // changed, so the guide is shown.
        boolean isAccountChanged = (account == null && currentAccount != null || account != null && currentAccount == null || (account != null && currentAccount != null) && !account.getAccountId().equalsIgnoreCase(currentAccount.getAccountId()));
        if (isAccountChanged) {
            logger.info("checkAndReloadIfAccountChanged isAccountChanged = true;");
            currentAccount = account;
            showingGuide = account == null;
            if (showingGuide) showGuide(false);
            updateAccountUI(currentAccount);
        }
    }

       /**
        * Does nothing once rating is done. The static pendingAlbumSuccess flag is counted once and
        * cleared, and the rate dialog appears when the application reports enough album successes.
        */
       private void checkRateMe() {
        if (MirrorApplication.getInstance().isRateMeDone()) return;

        if (pendingAlbumSuccess) {
            MirrorApplication.getInstance().incrementAlbumSuccessCount();
            pendingAlbumSuccess = false;
        }

        if (MirrorApplication.getInstance().hasEnoughAlbumSuccesses()) {
            RateMeDialog.shwoRateMeDialog(this, getSupportFragmentManager());
        } else {
            logger.info("DigitalSignageActivity SuccessCount = " + MirrorApplication.getInstance().getAlbumSuccessCount());
        }
    }

    /**
     * The bitmap is a square 200dp wide converted to pixels; at a density of 2.0 that gives 400 by
     * 400 pixels. It is set on the UI thread because this may be called from any thread.
     */
    private void loadQrCode(String content) {
        if (qrCodeView == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                Bitmap qrBitmap = CommonUtils.createQrCodeBitmap(content, pixel, pixel);

                qrCodeView.setImageBitmap(qrBitmap);

            }
        });
    }

    private void initViews2() {
        // One full turn about the icon's centre every 2000 ms, repeating forever at constant
        // speed, used by startRefreshAnimation.
        refreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        refreshAnimation.setDuration(2000);
        refreshAnimation.setRepeatCount(Animation.INFINITE);
        refreshAnimation.setInterpolator(new LinearInterpolator());

        bindDeviceName(deviceNameText);
        bindStepTitles();

        // Portrait layouts use 2 columns and landscape layouts 5.
        fileGrid.setNumColumns(!MirrorApplication.getInstance().isLandscape() ? 2 : 5);
        fileGrid.setFocusable(false);

        ScrollbarHelper.attach(fileGrid, scrollbar);

        adapter = new FileAdapter();

        fileGrid.setAdapter(adapter);

        // The permission dialog appears only when the album manager lacks storage access and
        // READ_EXTERNAL_STORAGE is not granted; declining finishes the activity through
        // closeOnPermissionDenied.
        if (!AlbumFileManager.hasStorageAccess() && !PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtil.showStoragePermissionDialog(this, getSupportFragmentManager(), this::closeOnPermissionDenied);
        }


        // The observer is registered before the notify so the empty-list layout is applied at once
        // for the initially empty adapter.
        adapter.registerAdapterDataObserver(dataObserver);
        adapter.notifyDataSetChanged();
    }

    /**
     * Nothing opens without a current account. Auto-play passes only the account key and ignores
     * the file. A single item must exist on disk, otherwise the tap does nothing. Images that
     * FileUtils reports as unsupported show the error dialog instead of opening.
     */
    private void openItem(File fileItem, boolean isAutoPlayNext) {
        if (this.currentAccount == null) {
            this.logger.warn("Failed to displayMediaItem, the CurrentCloudAccountInfo is null");
            return;
        }
        if (isAutoPlayNext){
            Intent intent = new Intent(this, CloudItemDisplayActivity.class);
            intent.putExtra("cloud_account_key", this.currentAccount.getAccountId());
            intent.putExtra("isAutoPlayNext", isAutoPlayNext);
            startActivity(intent);
        } else {
            if ((fileItem != null) && fileItem.exists()) {
                String fileMime = FileUtils.getMimeType(fileItem.getAbsolutePath());
                if (fileMime.startsWith("image")){
                    if (FileUtils.isUnsupportedImage(fileItem)){
                        showPlayPhotoError(this);
                        return;
                    }
                }

                Intent intent = new Intent(this, CloudItemDisplayActivity.class);
                intent.putExtra("item_path", fileItem.getAbsolutePath());
                intent.putExtra("cloud_account_key", this.currentAccount.getAccountId());
                intent.putExtra("isAutoPlayNext", isAutoPlayNext);
                startActivity(intent);
            }
        }
    }

    private void loadConnectionQr() {
        ConnectionInfo connInfo = MirrorManager.getInstance().getConnectionInfo();
        // A QR code is made only for a valid connection whose IP is not a link-local address.
        if (connInfo != null && connInfo.isValid() && !connInfo.getIp().startsWith("169.254")) {
            String qrContent = connInfo.getQRCodeDownloadString();
            loadQrCode(qrContent);

        }
    }

    private void showFileList() {
        // Only acts when the guide is visible, so repeated calls don't move focus. Focus goes to
        // play when it is visible, otherwise to refresh.
        if (showingGuide) {
            showingGuide = false;
            guideLayout.setVisibility(GONE);
            albumLayout.setVisibility(View.VISIBLE);
            ColorfulStrokeCard focusedCard = playCard.getVisibility() == View.VISIBLE ? playCard : refreshCard;
            focusedCard.requestFocus();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return MirrorApplication.getInstance().isLandscape() ? R.layout.activity_digital_signage : R.layout.activity_digital_signage_portrait;
    }

    /**
     * Counts entries stored in the database for the current volume, not the in-memory folder list.
     */
    private boolean hasCloudFiles(){
        List<CloudItemInfo> dbItems = CloudItemManager.getInstance().getDbItems(VolumeManager.getInstance().getVolumeUuid());
        return dbItems != null && !dbItems.isEmpty();
    }

    /**
     * Any exception, including a null folder list, is logged and reported as false, so callers
     * simply hide the play card.
     */
    public boolean hasPlayableFiles() {
        try {
            List<CloudFolder> items = CloudItemManager.getInstance().getVolumeFolders();

            if (items.size() > 0) {
                for (CloudFolder file : items) {
                    if (file != null && file.getLocalFile() != null && file.getLocalFile().exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error on checkIfCanSlideShow, ex = " + e);
        }
        return false;
    }



    /**
     * Binding happens before initViews2 and bindClickListeners, which dereference these fields.
     * The initial focus goes to the play card.
     */
    protected void bindViews() {


        qrCodeView = findViewById(R.id.family_album_download_qrcode);
        deviceNameText = findViewById(R.id.album_device_name);
        guideLayout = findViewById(R.id.album_guide);
        albumLayout = findViewById(R.id.layout_show_album);
        playCard = findViewById(R.id.album_activity_play);
        refreshCard = findViewById(R.id.album_activity_refresh);
        refreshIcon = findViewById(R.id.imgRefresh);
        settingCard = findViewById(R.id.album_activity_setting);
        fileGrid = findViewById(R.id.album_activity_recyclerView);
        scrollbar = findViewById(R.id.external_scrollbar);
        userInfoLayout = findViewById(R.id.user_info);
        emptyImage = findViewById(R.id.album_empty_image);
        emptyText = findViewById(R.id.album_empty_text);

        videoCard = findViewById(R.id.album_video_card);
        loadingLayout = findViewById(R.id.loadingLayout);
        scrollView = findViewById(R.id.album_scroll);
        emailText = findViewById(R.id.txt_email);
        userIcon = findViewById(R.id.img_user_icon);

        playCard.requestFocus();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Both back buttons call onBackPressed so the guide-return rule is applied in one place.
        findViewById(R.id.album_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.album_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Holds its own list; submitFiles replaces its contents wholesale and notifies on the UI
     * thread, which also runs the activity's data observer.
     */
    protected class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        private List<CloudFolder> files = new ArrayList<>();

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
            FileViewHolder holder = new FileViewHolder(view);
            // Downloaded items open their local file. Undownloaded items turn auto-update off, so
            // the next cloud error can show a dialog again, then retry the download and toast the
            // result.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloudFolder fileItem = holder.getFileItem();

                    if (fileItem != null) {
                        if (fileItem.isDownloaded()){
                            CloudItemManager.getInstance().addTempLog("Log_A1_4149 onClick fileItemInfo: " + fileItem.getName() + "; key = " + fileItem.getKey() + "; size = " + fileItem.getFileSize() + "; Mime = " + fileItem.getMimeType());
                            openItem(fileItem.getLocalFile(), false);
                        } else {
                            CloudItemManager.getInstance().setAutoUpdate(false);
                            TaskResult taskResult = CloudFileDownloader.getInstance().retryDownload(fileItem.getKey(), fileItem.getItemInfo());
                            CloudFileDownloader.getInstance().showRetryToast(DigitalSignageActivity.this, taskResult);
                        }
                    }
                }
            });
            if (view instanceof ColorfulStrokeCard) {
                ((ColorfulStrokeCard) view).setSupportLongClick(true);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            // Binding first attaches this holder as the item's download listener and sets its key,
            // so the updateProgress call below matches.
            CloudFolder fileItemInfo = files.get(position);

            holder.bindFileItem(fileItemInfo);

            String mimeType = fileItemInfo.getMimeType().toLowerCase();
            String thumbnailUrl = fileItemInfo.getThumbnailUrl();

            // Progress comes from the file state. If the file doesn't exist, the item's progress
            // is used only for pending, running or paused downloads; an existing file counts as 1;
            // anything else stays 0, which shows the full overlay.
            float progress = 0;
            app.util.DownloadState state = fileItemInfo.getFileState();
            TaskState downloadState = TaskState.None;
            if (state == app.util.DownloadState.NotExist) {
                downloadState = fileItemInfo.getDownloadState();
                if (downloadState == TaskState.Pending ||
                        downloadState == TaskState.Running ||
                        downloadState == TaskState.Paused) {
                    progress = fileItemInfo.getProgress();
                }
            } else if (state == app.util.DownloadState.Exist) {
                progress = 1;
            }

            CloudItemManager.getInstance().addTempLog("Log_A1_4149 onBindViewHolder; position = " + position + "; val = " + progress + "; state = " + state + "; key = " + fileItemInfo.getKey() + "; downloadState = " + downloadState);
            holder.updateProgress(fileItemInfo.getKey(), progress);

            // Video icon and duration show only once a video is downloaded; thumbnails fall back
            // to no-thumbnail images when the URL is empty or loading fails.
            if (mimeType.startsWith("video")) {
                holder.videoIcon.setVisibility(fileItemInfo.isDownloaded() ? VISIBLE : GONE);
                holder.timeText.setVisibility(fileItemInfo.isDownloaded() ? VISIBLE : GONE);

                int fallbackRes = R.drawable.video_no_thumbnail;
                if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                    Glide.with(DigitalSignageActivity.this)
                            .load(thumbnailUrl)
                            .placeholder(R.drawable.video_loading_thumbnail)
                            .error(fallbackRes)
                            .into(holder.thumbnail);
                } else {
                    holder.thumbnail.setImageResource(fallbackRes);
                }
            } else {
                holder.videoIcon.setVisibility(GONE);
                holder.timeText.setVisibility(GONE);

                int fallbackRes = R.drawable.image_no_thumbnail;
                if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                    Glide.with(DigitalSignageActivity.this)
                            .load(thumbnailUrl)
                            .placeholder(R.drawable.image_loading_thumbnail)
                            .error(fallbackRes)
                            .into(holder.thumbnail);
                } else {
                    holder.thumbnail.setImageResource(fallbackRes);
                }
            }
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Null data leaves the adapter empty, which the data observer shows as the empty layout.
         */
        void submitFiles(List<CloudFolder> data) {
            DigitalSignageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    files.clear();
                    if (data != null) {
                        files.addAll(data);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Receives download progress for the one item bound to it and updates the progress overlay;
     * fileKey starts empty, so updates before binding are ignored.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder implements DownloadListener {
        TextView nameText;
        TextView dateText;
        ImageView thumbnail;
        TextView timeText;
        View progressView;
        TextView progressText;
        ImageView downloadIcon;
        ImageView videoIcon;

        CloudFolder fileItem;
        String fileKey = "";


        public FileViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.album_item_name);
            dateText = itemView.findViewById(R.id.album_item_date);
            thumbnail = itemView.findViewById(R.id.album_item_image);
            timeText = itemView.findViewById(R.id.textTime);
            progressView = itemView.findViewById(R.id.download_progress);
            downloadIcon = itemView.findViewById(R.id.download_icon);
            progressText = itemView.findViewById(R.id.txtDownloadProgress);
            videoIcon = itemView.findViewById(R.id.img_video_icon);

            nameText.setVisibility(GONE);
            dateText.setVisibility(GONE);
            timeText.setVisibility(GONE);
            progressView.setVisibility(GONE);
            downloadIcon.setVisibility(GONE);
            progressText.setVisibility(GONE);
        }

        private void onProgressUpdated(String fileKey, float progress) {
            updateProgress(fileKey, progress);
        }

        /**
         * Download callbacks are posted to the UI thread before touching views.
         */
        @Override
        public void onProgress(String fileKey, float progress) {
            runOnUiThread(() -> onProgressUpdated(fileKey, progress));
        }

        /**
         * Success maps to full progress and hides the overlay; failure maps to 0, so the overlay
         * covers the whole thumbnail again.
         */
        private void onDownloadFinished(boolean success, String fileKey) {
            float progress = 0;
            if (success) {
                progress = 1;
                CloudItemManager.getInstance().addTempLog("Log_A1_4149 onFinished - success; fileKey = " + fileKey);
            }

            updateProgress(fileKey, progress);
        }

        @Override
        public void onFinished(String fileKey, boolean success) {
            runOnUiThread(() -> onDownloadFinished(success, fileKey));
        }

        public CloudFolder getFileItem() {
            return fileItem;
        }

        /**
         * The listener is removed from the previously bound item first, so a recycled holder stops
         * receiving progress for the item it used to show.
         */
        public void bindFileItem(CloudFolder fileItem) {
            if (this.fileItem != null) {
                this.fileItem.setListener(null);
            }

            this.fileItem = fileItem;
            if (fileItem != null) {
                fileKey = fileItem.getKey();
                fileItem.setListener(this);
            }
        }

        /**
         * Updates whose key doesn't match this holder's key (ignoring case) are only logged, since
         * the holder may have been rebound. Progress 1 hides the overlay and, for videos, shows
         * the formatted duration.
         */
        public void updateProgress(String fileKey, float progress) {
            if (fileKey != null && fileKey.equalsIgnoreCase(this.fileKey)) {
                if (progress == 1) {
                    // 下载完成
                    progressView.setVisibility(GONE);
                    downloadIcon.setVisibility(GONE);
                    progressText.setVisibility(GONE);

                    if (fileItem.isVideo()) {
                        videoIcon.setVisibility(VISIBLE);
                        timeText.setVisibility(VISIBLE);
                        timeText.setText(VideoTimeInfo.formatDuration(fileItem.getDuration()));
                    } else {
                        videoIcon.setVisibility(GONE);
                        timeText.setVisibility(GONE);
                    }
                } else {
                    // 下载中
                    CloudItemManager.getInstance().addTempLog("Log_A1_4149 updateProgress; fileKey = " + fileKey + "; progress = " + progress);

                    progressView.setVisibility(VISIBLE);
                    downloadIcon.setVisibility(VISIBLE);
                    progressText.setVisibility(progress > 0 ? VISIBLE : GONE);
                    // Example: progress 0.25 shows 25.00% in the default locale's number format
                    // and sets the overlay width to 75% of the card; progress 0 hides the text and
                    // leaves the overlay at full width.
                    progressText.setText(String.format(Locale.getDefault(),"%.2f", progress * 100) + "%");
                    // 修改ConstraintLayout中进度条的百分比
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressView.getLayoutParams();
                    params.matchConstraintPercentWidth = 1 - progress;
                    progressView.setLayoutParams(params);
                }
            } else {
                CloudItemManager.getInstance().addTempLog("Log_A1_4149 updateProgress - failed; fileKey = " + fileKey + "; mCurrentFileKey = " + this.fileKey);
            }
        }

    }
}
