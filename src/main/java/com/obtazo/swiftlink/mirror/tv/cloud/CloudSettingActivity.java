/*
 * Shows a cloud-settings screen as a vertical RecyclerView of SettingInfo rows: auto update, a
 * check-interval row that is present only while cloud auto update is on, and an unlink row whose
 * tip names the current account's email. onCreate binds the views and then builds the list through
 * updateSettingItems. Later calls to updateSettingItems insert or remove the interval row at index
 * 1 and disable the back button until the first row takes focus again. A scroll listener shows a
 * shadow view until the last row is visible, and the back button finishes the activity.
 */
package com.obtazo.swiftlink.mirror.tv.cloud;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.CloudAccount;
import app.device.CloudAccountStorage;

import com.obtazo.swiftlink.mirror.tv.Activity.BaseActivity2;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.SettingItem.SettingAdapter;
import com.obtazo.swiftlink.mirror.tv.ui.SettingItem.SettingInfo;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CloudSettingActivity extends BaseActivity2 {

    private Logger logger = Logger.getLogger("CloudSettingActivity");
    public View backButton;
    protected RecyclerView settingList;
    private ImageView shadowView;

    private LinearLayoutManager layoutManager;
    private SettingAdapter settingAdapter;
    /**
     * Built by the first updateSettingItems call; null means the rows and the adapter have not
     * been created yet.
     */
    ArrayList<SettingInfo> settingItems = null;
    /**
     * Kept even while it is not in settingItems, so a later call can re-insert this same row
     * object at index 1.
     */
    SettingInfo intervalSetting = null;

    public RelativeLayout loadingLayout;

    private ImageView deviceIcon;
    private TextView deviceNameView;
    private ImageView wifiIcon;
    private TextView wifiNameView;

    /**
     * Must run after initViews, because updateSettingItems sets the adapter on settingList and the
     * scroll listener reads shadowView; the adapter is set here before the layout manager.
     */
    private void initRecyclerView() {
        updateSettingItems();
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        settingList.setLayoutManager(layoutManager);

        settingList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // hide the shadow once the last item is reached, show it otherwise
                if (layoutManager.findLastVisibleItemPosition() == settingAdapter.getItemCount() - 1) {
                    if (shadowView.getVisibility() != View.INVISIBLE) {
                        shadowView.setVisibility(View.INVISIBLE);
                    }
                } else if (shadowView.getVisibility() != View.VISIBLE) {
                    shadowView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Runs as a callback posted to settingList so the rows exist; if there is no child yet,
     * getChildAt(0) returns null and the exception is only logged, and the back button keeps its
     * current enabled state.
     */
    private void requestFirstItemFocus() {
        try {
            settingList.getChildAt(0).requestFocus();
            // Re-enables the back button that the toggle branch of updateSettingItems disabled,
            // and only after focus has been placed on the first row.
            backButton.setEnabled(true);
        } catch (Exception e) {
            logger.info("RecyclerView item request focus error , e:" + e.toString());
        }
    }

    /**
     * Looks up setting_back again rather than using the backButton field; both refer to the same
     * view id.
     */
    private void initBackButton() {
        findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The first call builds the rows and the adapter, and every later call only toggles the
     * interval row.
     */
    public void updateSettingItems() {
        try {
            // First call: builds the rows in display order, with auto update at 0, interval at 1
            // when enabled, and unlink last.
            if (settingItems == null) {
                settingItems = new ArrayList<SettingInfo>();

                // auto update
                SettingInfo autoUpdateSetting = new SettingInfo(getResources().getString(R.string.cloud_setting_auto_update), getResources().getString(R.string.cloud_setting_auto_update_tip), SettingInfo.CLOUD_SETTING_TYPE_AUTO_UPDATE);
                settingItems.add(autoUpdateSetting);

                // check interval
                intervalSetting = new SettingInfo(getResources().getString(R.string.cloud_setting_check_interval), getResources().getString(R.string.cloud_setting_check_interval_tip), SettingInfo.CLOUD_SETTING_TYPE_CHECK_INTERVAL);
                // The toggle branch below relies on this order, with the interval row sitting at
                // index 1 right after auto update.
                if (MirrorApplication.getInstance().isCloudAutoUpdate()) {
                    settingItems.add(intervalSetting);
                }

                // account info
                CloudAccount currentAccount = CloudAccountStorage.getInstance().getCurrentAccount();
                // A missing account and a missing email both become an empty string, because
                // String.replace throws on a null replacement; the [ACCOUNT_INFO] placeholder is
                // then replaced with nothing.
                String accountInfo = currentAccount != null ? currentAccount.getEmail() : null;
                if (accountInfo == null) {
                    accountInfo = "";
                }
                SettingInfo accountUnlinkSetting = new SettingInfo(getResources().getString(R.string.cloud_setting_unlink), getResources().getString(R.string.cloud_setting_unlink_tip).replace("[ACCOUNT_INFO]", accountInfo), SettingInfo.CLOUD_SETTING_TYPE_UNLINK);
                settingItems.add(accountUnlinkSetting);

                settingAdapter = new SettingAdapter(this, settingItems);
                settingList.setAdapter(settingAdapter);
            } else {
                // add or remove interval item based on auto update status
                if (MirrorApplication.getInstance().isCloudAutoUpdate()) {
                    // Re-inserts the intervalSetting object created on the first call, so rows
                    // [auto, unlink] become [auto, interval, unlink].
                    settingItems.add(1, intervalSetting);
                } else {
                    // Removes by index rather than by object, so [auto, interval, unlink] becomes
                    // [auto, unlink].
                    settingItems.remove(1);
                }
                // Stays disabled until requestFirstItemFocus succeeds in the callback posted
                // below.
                backButton.setEnabled(false);
            }
            // Runs on both branches; on the first call it notifies the adapter that was just set.
            settingAdapter.notifyDataSetChanged();
            // Posted so that focus is requested after the RecyclerView has laid out the updated
            // rows.
            settingList.post(() -> requestFirstItemFocus());
        } catch (Exception e) {
            // Any exception from building or toggling the rows is logged here and not rethrown.
            logger.info("Exception on updateUI, e:" + e.toString());
        }
    }

    /**
     * Resolves the views from the layout chosen by getContentLayoutId; the wifi and device icon
     * and name views are found but hidden on this screen.
     */
    protected void initViews() {
        backButton = findViewById(R.id.setting_back);
        settingList = findViewById(R.id.setting_activity_RecyclerView);
        shadowView = findViewById(R.id.shadow_view);
        loadingLayout = findViewById(R.id.loadingLayout);

        wifiIcon = findViewById(R.id.setting_activity_wifi_icon);
        deviceIcon = findViewById(R.id.device_icon);
        wifiNameView = findViewById(R.id.setting_wifi_name);
        deviceNameView = findViewById(R.id.setting_device_name);
        wifiIcon.setVisibility(View.INVISIBLE);
        deviceIcon.setVisibility(View.INVISIBLE);
        wifiNameView.setVisibility(View.INVISIBLE);
        deviceNameView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must set settingList and shadowView before initRecyclerView uses them.
        initViews();
        initRecyclerView();
        initBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getContentLayoutId() {
        if (MirrorApplication.getInstance().isLandscape()) {
            return R.layout.activity_setting;
        } else {
            return R.layout.activity_setting_portrait;
        }
    }

}
