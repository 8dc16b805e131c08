/*
 * Settings screen that builds a fixed list of setting rows into a vertical RecyclerView through
 * SettingAdapter, shows device and network details in the header, and offers a cache-clearing
 * action. onCreate binds the views before building the list, because initSettingList uses the
 * recycler, the header views and the shadow view. confirmClearCache runs deletion on a worker
 * thread while the loading layout is shown. The UI thread and the worker share isClearingCache and
 * cancelRequested; while clearing runs, dispatchKeyEvent swallows keys and turns BACK into a
 * cancel request that the worker and deleteRecursively poll between files.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.Manifest;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.MusicSelecterManager;
import com.obtazo.swiftlink.mirror.tv.ui.SettingItem.SettingAdapter;
import com.obtazo.swiftlink.mirror.tv.ui.SettingItem.SettingInfo;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.DialogUtil;

import app.device.CloudItemManager;
import app.download.client.WallPaperManager;
import app.util.AppConstants;
import app.volume.VolumeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SettingActivity extends BaseActivity2 {
    //设置主页Activity

    private Logger logger = Logger.getLogger("SettingActivity");
    protected TextView wifiNameText;
    protected TextView deviceNameText;
    protected ImageView wifiIconView;

    protected RecyclerView settingRecycler;
    /**
     * A fade shown below the list while more rows lie past the visible area; the scroll listener
     * toggles it.
     */
    private ImageView shadowView;

    /**
     * Chosen by language in initSettingList: the _ZH constants for a "zh" default locale, and the
     * _EN ones otherwise.
     */
    private String primaryHelpUrl;
    private String secondaryHelpUrl;

    private SettingAdapter settingAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Visible while a cache clear runs. The confirm click shows it and the worker's final
     * UI-thread post hides it.
     */
    public RelativeLayout loadingLayout;

    /**
     * Builds the settings rows. The setting type is passed to SettingAdapter with each row, and
     * the list order is the order handed to the adapter.
     */
    private void initSettingList() {
        // The row order is feedback, pair mode, then fill mode or multiple display depending on
        // isPortrait(), then angle, codec, adaptive mode, image compression, flip, network, volume
        // path, clear cache and about. That makes twelve rows in either orientation.
        ArrayList<SettingInfo> data = new ArrayList<>();
        SettingInfo settingInfo = new SettingInfo(getResources().getString(R.string.feedback),getResources().getString(R.string.feedback_desc),SettingInfo.SETTING_TYPE_FEEDBACK);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.pair_mode),getResources().getString(R.string.pair_mode_desc),SettingInfo.SETTING_TYPE_PAIR);
        data.add(settingInfo);
        // The else-if condition is always true when it is reached. So exactly one of fill mode
        // or multiple display is added.
        if (MirrorApplication.getInstance().isPortrait()) {
            settingInfo = new SettingInfo(getResources().getString(R.string.fill_mode),getResources().getString(R.string.fill_mode_desc),SettingInfo.SETTING_TYPE_FILL_MODE);
            data.add(settingInfo);
        }else if (!MirrorApplication.getInstance().isPortrait()){
            settingInfo = new SettingInfo(getResources().getString(R.string.multiple_display),getResources().getString(R.string.multiple_display_desc),SettingInfo.SETTING_TYPE_MULTIPLE_DISPLAY);
            data.add(settingInfo);
        }
        settingInfo = new SettingInfo(getResources().getString(R.string.adjust_angle),getResources().getString(R.string.adjust_angle_desc),SettingInfo.SETTING_TYPE_ADJUST_ANGLE);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.change_video_codec),getResources().getString(R.string.change_video_codec_desc),SettingInfo.SETTING_TYPE_VIDEO_DECODER);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.adaptive_mode),getResources().getString(R.string.adaptive_mode_desc),SettingInfo.SETTING_TYPE_ADAPTIVE_MODE);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.setting_compress_image_title),getResources().getString(R.string.setting_compress_image_description),SettingInfo.SETTING_TYPE_COMPRESS_IMAGE);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.flip_screen),getResources().getString(R.string.flip_screen_desc),SettingInfo.SETTING_TYPE_FLIP_SCREEN);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.network_settings),getResources().getString(R.string.network_settings_desc),SettingInfo.SETTING_TYPE_NETWORK);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.change_volume_path),getResources().getString(R.string.change_volume_path_desc), SettingInfo.SETTING_TYPE_CHANGE_VOLUME);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.clear_cache_title),getResources().getString(R.string.clear_cache_tip), SettingInfo.SETTING_TYPE_CLEAR_CACHE);
        data.add(settingInfo);
        settingInfo = new SettingInfo(getResources().getString(R.string.about),getResources().getString(R.string.about_desc),SettingInfo.SETTING_TYPE_ABOUT_US);
        data.add(settingInfo);
        settingAdapter = new SettingAdapter(SettingActivity.this,data);
        settingRecycler.setAdapter(settingAdapter);
        // Kept in a field because the scroll listener asks it for the last visible position.
        layoutManager = new LinearLayoutManager(SettingActivity.this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        settingRecycler.setLayoutManager(layoutManager);
        settingRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The shadow is hidden when the last visible position is the last adapter position
                // and shown otherwise. The visibility checks skip redundant setVisibility calls on
                // every scroll event.
                int lastPositon = layoutManager.findLastVisibleItemPosition();
                // With twelve rows, the shadow hides once position 11 is the last visible one.
                if (lastPositon == settingAdapter.getItemCount() - 1) {
                    if (shadowView.getVisibility() == View.INVISIBLE) {
                        return;
                    }
                    shadowView.setVisibility(View.INVISIBLE);
                }else {
                    if (shadowView.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    shadowView.setVisibility(View.VISIBLE);
                }
            }
        });

        // getLanguage() returns only the language code, so any Chinese region variant of the
        // default locale picks the _ZH URLs.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            primaryHelpUrl = AppConstants.PRIVACY_URL_ZH;
            secondaryHelpUrl = AppConstants.LICENSE_URL_ZH;
        }else {
            primaryHelpUrl = AppConstants.PRIVACY_URL_EN;
            secondaryHelpUrl = AppConstants.LICENSE_URL_EN;
        }
        // BaseActivity2 helpers are given the header views found in bindViews.
        bindDeviceName(deviceNameText);
        bindNetworkIcon(wifiIconView);
        bindNetworkText(wifiNameText);
        // Posted so focus is requested after the recycler has laid out its children; before that,
        // getChildAt(0) would return null.
        settingRecycler.post(SettingActivity.this::focusFirstItem);
    }

    /**
     * If the list still has no child views, the null child throws, and the exception is caught and
     * logged, leaving focus where it is.
     */
    private void focusFirstItem() {
        try {
            settingRecycler.getChildAt(0).requestFocus();
        } catch (Exception e) {
            logger.info("RecyclerView item request focus error , e:"+e.toString());
        }
    }

    private void bindBackButton() {
        findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.this.finish();
            }
        });
    }

    //清除缓存

    boolean isClearingCache = false;
    /**
     * Set by dispatchKeyEvent on the UI thread and read by the worker thread, hence atomic. It is
     * reset at the start of each clear and again when the clear ends.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    public void confirmClearCache() {
        String message = getString(R.string.clear_cache_tip);
        String title = getString(R.string.clear_cache_title);
        DialogUtil.showDialogConfirmAndCancel(title, message, SettingActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The flags and the loading layout are set on the UI thread before the worker
                    // starts, so key events are blocked from the first moment.
                    isClearingCache = true;
                    cancelRequested.set(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Pending music and theme downloads are cancelled and
                                // CloudItemManager.prepareClearCache is called before any deletion
                                // starts. startClearCache follows the deletion, and
                                // finishClearCache runs last, even after a caught exception.
                                MusicSelecterManager.getInstance().cancelMusicDownload();
                                WallPaperManager.getInstance().cancelThemeDownload();
                                CloudItemManager.getInstance().prepareClearCache();
                                long startTime = System.currentTimeMillis();
                                ArrayList<File> list = new ArrayList<>();
                                list.add(VolumeManager.getInstance().getPicturesDir());
                                list.add(VolumeManager.getInstance().getMoviesDir());
                                list.add(VolumeManager.getInstance().getMusicDir());
                                list.add(VolumeManager.getInstance().getDocumentsDir());
                                list.add(VolumeManager.getInstance().getWallpaperDir());

                                // Five VolumeManager directories are emptied in turn. An exception
                                // in one is logged and the next still runs, but a cancel stops the
                                // loop after the current directory.
                                for (File dir : list) {
                                    try {
                                        deleteRecursively(dir);
                                        if(cancelRequested.get()){
                                            logger.info("clearCache Canceled");
                                            break;
                                        }
                                    } catch (Exception ee) {
                                        logger.error("Exception on clearCache, ex = " + ee);
                                    }
                                }

                                // Skipped after a cancel. In the public music directory, every
                                // file whose name does not end in .json (case-insensitive) is
                                // deleted; reloadMusicItems runs only when the directory had at
                                // least one entry.
                                if (!cancelRequested.get()) {
                                    File musicDir = MusicSelecterManager.getInstance().getMusicDirectoryPublic();
                                    File[] files = musicDir.listFiles();
                                    if (files.length > 0) {
                                        for (File f : files) {
                                            if(cancelRequested.get()){
                                                break;
                                            }

                                            if (!f.getName().toLowerCase().endsWith(".json")) {
                                                f.delete();
                                            }
                                        }

                                        MusicSelecterManager.getInstance().reloadMusicItems();
                                    }
                                }


                                // Runs even when the clear was cancelled.
                                CloudItemManager.getInstance().startClearCache();

                                long elapsedTime = System.currentTimeMillis() - startTime;
                                logger.info("clearCache time = " + elapsedTime + ";");

                                // View changes must run on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WallPaperManager.getInstance().refreshAllAfterDelete();
                                    }
                                });
                            } catch (Exception ee) {
                                logger.error("Exception on clearCache-2, ex = " + ee);
                            }

                            // Outside the try, so these run after success and after a caught
                            // exception. cancelRequested is cleared here for the next run.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isClearingCache = false;
                                    loadingLayout.setVisibility(View.GONE);
                                    cancelRequested.set(false);
                                }
                            });
                            // Called on the worker thread, so it may run before the UI-thread
                            // reset posted above has executed.
                            CloudItemManager.getInstance().finishClearCache();
                        }
                    });
                    thread.start();

                } catch (Exception ee) {
                    logger.error("Exception on clearCache, ex = " + ee);
                }
            }
        }, null);
    }

    /**
     * Returns true when dir is null, missing or fully processed. It returns false as soon as a
     * file fails to delete or cancelRequested is seen, which also stops the recursion above it.
     * Only files are removed; directories, including dir itself, are kept. Example: a tree
     * a/{x.jpg, b/{y.mp3}} ends as the empty folders a and a/b.
     */
    public boolean deleteRecursively(File dir) {
        if (dir == null) return true;
        if (!dir.exists()) return true;
        if(cancelRequested.get()){
            return false;
        }

        if (dir.isFile()) {
            return dir.delete();
        }

        // list() returns null for an unreadable directory or on an I/O error, and that case is
        // treated as having nothing to delete.
        final String[] files = dir.list();
        if (files != null) {
            for (final String file : files) {
                if(cancelRequested.get()){
                    return false;
                }

                if (!deleteRecursively(new File(dir, file))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Both layouts returned by getContentLayoutId must contain these ids, because shadowView and
     * loadingLayout are later used without null checks.
     */
    protected void bindViews() {
        settingRecycler = findViewById(R.id.setting_activity_RecyclerView);
        wifiNameText = findViewById(R.id.setting_wifi_name);
        deviceNameText = findViewById(R.id.setting_device_name);
        wifiIconView = findViewById(R.id.setting_activity_wifi_icon);
        shadowView = findViewById(R.id.shadow_view);
        loadingLayout = findViewById(R.id.loadingLayout);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event){
        // While clearing runs, every key event is consumed so the user cannot navigate away. BACK
        // only raises the cancel flag; the screen stays until the worker's final post clears
        // isClearingCache.
        if (isClearingCache){
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){//监听返回键
                cancelRequested.set(true);
            }
            return true;
        }else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initSettingList();
        bindBackButton();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length >= 1 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        }
        else if (permissions.length >= 1 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

        }
    }

    @Override
    protected int getContentLayoutId() {
        // When isPortrait() is true activity_setting is used, otherwise activity_setting_portrait.
        if (MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_setting;
        }else{
            return R.layout.activity_setting_portrait;
        }

    }
}
